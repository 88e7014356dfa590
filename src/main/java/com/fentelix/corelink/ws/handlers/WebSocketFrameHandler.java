/*
 * Handles the frames of one client connection after the HTTP upgrade. When it joins the pipeline,
 * it creates a session, registers it and stores it on the channel; when the channel goes inactive,
 * it unregisters it. Both events are logged and queue a webhook notice. Ping and pong frames
 * refresh the session's pong time, and close frames close the channel. Text frames must be JSON
 * and may carry JWTs that add scopes to the session. Chat and console actions are routed only when
 * the session holds the matching scope, and scopes persist across later frames.
 */
package com.fentelix.corelink.ws.handlers;

import com.google.gson.JsonObject;
import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.config.ConfigManager;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import com.fentelix.corelink.model.JwtPayload;
import com.fentelix.corelink.model.PermissionScope;
import com.fentelix.corelink.security.TokenValidator;
import com.fentelix.corelink.util.JsonUtil;
import com.fentelix.corelink.webhook.WebhookManager;
import com.fentelix.corelink.ws.WebSocketRegistry;
import com.fentelix.corelink.ws.WebSocketServer;
import com.fentelix.corelink.ws.WebSocketSession;

import java.util.logging.Logger;

public class WebSocketFrameHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

    private final TokenValidator tokenValidator;
    /**
     * The client address is used for logs, webhook notices, token validation and the console audit
     * actor.
     */
    private final String clientIp;

    /**
     * This is resolved once when the class initialises, so the plugin instance must exist before
     * the first handler is created.
     */
    private static final Logger LOG = CoreLinkPlugin.getInstance().getLogger();

    public WebSocketFrameHandler(TokenValidator tokenValidator, String clientIp) {
        this.tokenValidator = tokenValidator;
        this.clientIp = clientIp;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // The session is created when the handler is added, so it exists before any frame reaches
        // channelRead0.
        WebSocketSession session = new WebSocketSession(ctx.channel(), clientIp);
        WebSocketRegistry.get().register(session);
        
        // HeartbeatHandler and channelRead0 both read this same session object from the channel
        // attribute.
        ctx.channel().attr(WebSocketServer.SESSION_KEY).set(session);
        CoreLinkPlugin.getInstance().getLoggerService()
                .info("§b[WebSocket] §fPipeline upgraded for: §e" + clientIp);
        
        WebhookManager webhook = CoreLinkPlugin.getInstance().getWebhookManager();
        if (webhook != null) {
            webhook.queueWsEmbed("console", "WebSocket Connected", "A new connection was established.\nIP: `" + clientIp + "`", "#00FFAA");
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Removal is keyed by the channel, so it does not depend on the session attribute.
        WebSocketRegistry.get().unregisterByChannel(ctx.channel());
        CoreLinkPlugin.getInstance().getLoggerService()
                .warn("§b[WebSocket] §fClient disconnected: §e" + clientIp);
        
        WebhookManager webhook = CoreLinkPlugin.getInstance().getWebhookManager();
        if (webhook != null) {
            webhook.queueWsEmbed("console", "WebSocket Disconnected", "A connection was closed.\nIP: `" + clientIp + "`", "#FFAA00");
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
        WebSocketSession session = ctx.channel().attr(WebSocketServer.SESSION_KEY).get();
        // Frames that arrive without a session are dropped silently.
        if (session == null) return;

        if (frame instanceof PingWebSocketFrame) {
            // retain() is needed because SimpleChannelInboundHandler releases the incoming frame
            // after channelRead0 returns, while the pong reuses its payload buffer.
            ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
            // An inbound ping from the client also counts as liveness for the heartbeat timeout.
            session.updatePong();
            return;
        }

        if (frame instanceof PongWebSocketFrame) {
            session.updatePong();
            return;
        }

        if (frame instanceof CloseWebSocketFrame) {
            // Closing the channel leads to channelInactive, which unregisters the session.
            ctx.close();
            return;
        }

        // Frame types other than text fall through here and are ignored.
        if (frame instanceof TextWebSocketFrame) {
            TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
            String text = textFrame.text();
            handleText(ctx, session, text);
        }
    }

    private void handleText(ChannelHandlerContext ctx, WebSocketSession session, String text) {
        // El contenido no se registra porque puede incluir tokens JWT.
        CoreLinkPlugin.getInstance().getLoggerService().info("§8[WS] §7Processing frame from " + clientIp);
        
        // Invalid JSON is logged and dropped, but the connection stays open.
        if (!JsonUtil.isValidJson(text)) {
            CoreLinkPlugin.getInstance().getLoggerService().warn("§8[WS] §cInvalid JSON received from " + clientIp);
            return;
        }

        JsonObject json = JsonUtil.parseObject(text);

        // El navegador DEBE autenticarse mandando JSON: {"chat_ws_jwt": "..."} o {"console_ws_jwt": "..."} como handshake.
        // A scope whose group is off in security.yml (ws.<group>.enabled) is not granted.
        ConfigManager config = CoreLinkPlugin.getInstance().getConfigManager();
        // This flag lets a single success reply be sent even when several tokens in one frame are
        // accepted.
        boolean anyAuth = false;

        if (json.has("chat_ws_jwt") && config.isWsGroupEnabled("chat")) {
            String token = json.get("chat_ws_jwt").getAsString();
            // A scope is granted only when the token validates for this client IP and contains
            // that scope. A failure is not reported to the client.
            JwtPayload payload = tokenValidator.validateRaw(token, clientIp);
            if (payload != null && tokenValidator.hasScope(payload, PermissionScope.CHAT_WS)) {
                session.addScope(PermissionScope.CHAT_WS);
                CoreLinkPlugin.getInstance().getLoggerService().success("§d[Auth] §fWebSocket session authenticated for §bCHAT §f(IP: " + clientIp + ")");
                anyAuth = true;
            }
        }

        if (json.has("console_ws_jwt") && config.isWsGroupEnabled("console")) {
            String token = json.get("console_ws_jwt").getAsString();
            JwtPayload payload = tokenValidator.validateRaw(token, clientIp);
            if (payload != null && tokenValidator.hasScope(payload, PermissionScope.CONSOLE_WS)) {
                session.addScope(PermissionScope.CONSOLE_WS);
                CoreLinkPlugin.getInstance().getLoggerService().success("§d[Auth] §fWebSocket session authenticated for §bCONSOLE §f(IP: " + clientIp + ")");
                anyAuth = true;
            }
        }
        // Both stats tokens depend on the same "stats" group switch, so disabling it blocks the
        // public and private scopes together.
        if (json.has("stats_public_ws_jwt") && config.isWsGroupEnabled("stats")) {
            String token = json.get("stats_public_ws_jwt").getAsString();
            JwtPayload payload = tokenValidator.validateRaw(token, clientIp);
            if (payload != null && tokenValidator.hasScope(payload, PermissionScope.STATS_PUBLIC_WS)) {
                session.addScope(PermissionScope.STATS_PUBLIC_WS);
                CoreLinkPlugin.getInstance().getLoggerService().success("§d[Auth] §fWebSocket session authenticated for §bSTATS_PUBLIC §f(IP: " + clientIp + ")");
                anyAuth = true;
            }
        }
        if (json.has("stats_private_ws_jwt") && config.isWsGroupEnabled("stats")) {
            String token = json.get("stats_private_ws_jwt").getAsString();
            JwtPayload payload = tokenValidator.validateRaw(token, clientIp);
            if (payload != null && tokenValidator.hasScope(payload, PermissionScope.STATS_PRIVATE_WS)) {
                session.addScope(PermissionScope.STATS_PRIVATE_WS);
                CoreLinkPlugin.getInstance().getLoggerService().success("§d[Auth] §fWebSocket session authenticated for §bSTATS_PRIVATE §f(IP: " + clientIp + ")");
                anyAuth = true;
            }
        }

        if (anyAuth) {
            // No reply is sent when every token fails or no token field is present.
            session.send("{\"channel\":\"auth\", \"status\":\"success\", \"message\":\"Handshake complete\"}");
        }

        // Cada acción solo se procesa si la sesión tiene el scope correspondiente.
        if (json.has("action") && "chat".equals(json.get("action").getAsString()) && session.hasScope(PermissionScope.CHAT_WS)) {
            ChatSocketHandler.handleOutbound(json);
        }
        // These are independent checks, but one action string can match only one of them.
        if (json.has("action") && "console".equals(json.get("action").getAsString()) && session.hasScope(PermissionScope.CONSOLE_WS)) {
            ConsoleSocketHandler.handleCommand(json, clientIp);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only the exception message is logged, and any error closes the connection.
        LOG.warning("[CoreLink WS] Error: " + cause.getMessage());
        ctx.close();
    }
}
