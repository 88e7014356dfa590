package com.fentelix.corelink.ws;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.api.ApiRouter;
import com.fentelix.corelink.security.TokenValidator;
import com.fentelix.corelink.ws.handlers.HeartbeatHandler;
import com.fentelix.corelink.ws.handlers.WebSocketFrameHandler;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.logging.Logger;

/**
 * Serves the REST API and the WebSocket endpoint (/ws) on one port. HTTP requests go to the
 * ApiRouter; an upgrade on /ws gets the heartbeat and frame handlers.
 */
public class WebSocketServer {

    /**
     * Holds a connection's session; WebSocketFrameHandler sets it when it is added after the upgrade.
     */
    public static final AttributeKey<WebSocketSession> SESSION_KEY = AttributeKey.valueOf("corelink_ws_session");

    private final int port;
    private final TokenValidator tokenValidator;
    private final ApiRouter apiRouter;
    private final Logger logger;

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;

    public WebSocketServer(int port, TokenValidator tokenValidator, ApiRouter apiRouter, Logger logger) {
        this.port = port;
        this.tokenValidator = tokenValidator;
        this.apiRouter = apiRouter;
        this.logger = logger;
    }

    /**
     * Binds the port and returns; new event loops are made on each call, so start works again
     * after stop.
     */
    public void start() throws InterruptedException {
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536), new HttpHandler());
                    }
                });
        serverChannel = bootstrap.bind(port).sync().channel();
        logger.info("API and WebSocket server listening on port " + port);
    }

    /**
     * Unbinds the port, then shuts the event loops down, which closes every open connection.
     */
    public void stop() {
        if (serverChannel != null) serverChannel.close().syncUninterruptibly();
        if (bossGroup != null) bossGroup.shutdownGracefully();
        if (workerGroup != null) workerGroup.shutdownGracefully();
    }

    public ApiRouter getApiRouter() {
        return apiRouter;
    }

    /**
     * Stays in the pipeline after an upgrade; WebSocket frames are not FullHttpRequests, so they
     * pass through it to the frame handler.
     */
    private class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
            String clientIp = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
            boolean upgrade = req.uri().split("\\?")[0].equals("/ws")
                    && req.headers().containsValue(HttpHeaderNames.UPGRADE, HttpHeaderValues.WEBSOCKET, true);

            // While isolated the upgrade is refused: the router answers the request with its 503.
            if (!upgrade || CoreLinkPlugin.getInstance().getRemoteManager().isIsolated()) {
                apiRouter.handle(ctx, req, clientIp);
                return;
            }

            WebSocketServerHandshaker handshaker = new WebSocketServerHandshakerFactory(
                    "ws://" + req.headers().get(HttpHeaderNames.HOST) + "/ws", null, false).newHandshaker(req);
            if (handshaker == null) {
                WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
                return;
            }
            // The handshaker swaps the HTTP codec for the frame codec and leaves ping and pong
            // frames to the handlers below.
            handshaker.handshake(ctx.channel(), req);
            ctx.pipeline().addLast(new HeartbeatHandler(), new WebSocketFrameHandler(tokenValidator, clientIp));
            // The channel was already active when these were added, so channelActive is fired
            // again for them; it starts the heartbeat's ping schedule.
            ctx.fireChannelActive();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            logger.warning("[CoreLink] HTTP error: " + cause.getMessage());
            ctx.close();
        }
    }
}
