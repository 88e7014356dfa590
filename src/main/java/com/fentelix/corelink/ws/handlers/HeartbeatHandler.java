/*
 * Keeps a WebSocket connection alive and closes silent ones. When the channel becomes active, it
 * schedules a check on the channel's event loop. The check closes the channel if the session's
 * last pong is older than the timeout; otherwise it sends a ping and schedules itself again. The
 * session comes from the channel attribute that WebSocketFrameHandler sets, whose pong time it
 * refreshes.
 */
package com.fentelix.corelink.ws.handlers;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.config.ConfigManager;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import com.fentelix.corelink.ws.WebSocketServer;
import com.fentelix.corelink.ws.WebSocketSession;

import java.util.concurrent.TimeUnit;

public class HeartbeatHandler extends ChannelInboundHandlerAdapter {

    private final long pingIntervalSec;
    private final long disconnectTimeoutMs;

    public HeartbeatHandler() {
        ConfigManager config = CoreLinkPlugin.getInstance().getConfigManager();
        this.pingIntervalSec = config.getWsHeartbeatSeconds();
        // The timeout is multiplied as a long, so 30 seconds becomes 30000 ms for comparison with
        // millisecond clock differences.
        this.disconnectTimeoutMs = config.getWsDisconnectSeconds() * 1000L;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        schedulePing(ctx);
        super.channelActive(ctx);
    }

    private void schedulePing(final ChannelHandlerContext ctx) {
        ctx.executor().schedule(() -> {
            // This is where the self-rescheduling chain ends once the channel is closed.
            if (!ctx.channel().isActive()) {
                return;
            }

            WebSocketSession session = ctx.channel().attr(WebSocketServer.SESSION_KEY).get();
            // Before a session is attached there is no timeout check, and pings continue.
            if (session != null) {
                long timeSinceLast = System.currentTimeMillis() - session.lastPong;
                if (timeSinceLast > disconnectTimeoutMs) {
                    ctx.close();
                    return;
                }
            }

            // Enviar ping al cliente
            ctx.writeAndFlush(new PingWebSocketFrame());

            // Re-programar la siguiente verificación
            schedulePing(ctx);
        }, pingIntervalSec, TimeUnit.SECONDS);
    }
}
