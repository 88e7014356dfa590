/*
 * Trades a refresh token for a new token pair. handle checks for POST, parses the body, reads
 * "refresh_token" and passes it with the caller's IP to JWTManager.refresh, then returns the new
 * pair in the same field layout AuthController uses, without "type". Any exception from refresh
 * becomes one fixed 401.
 */
package com.fentelix.corelink.api.auth;

import com.google.gson.JsonObject;
import com.fentelix.corelink.api.ApiRouter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import com.fentelix.corelink.model.ApiResponse;
import com.fentelix.corelink.security.JWTManager;
import com.fentelix.corelink.util.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * RefreshController
 * -----------------
 * Validates a refresh token and issues a new access token pair.
 *
 * Request:  POST
 * Body:     { "refresh_token": "<jwt>" }
 * Response: { "access_token": "...", "refresh_token": "...", "expires_in": ... }
 */
public class RefreshController {

    private final JWTManager jwtManager;

    public RefreshController(JWTManager jwtManager) {
        this.jwtManager = jwtManager;
    }

    /**
     * clientIp is only forwarded to JWTManager.refresh; this handler keeps no rate-limit state of
     * its own.
     */
    public void handle(ChannelHandlerContext ctx, FullHttpRequest req, String clientIp) {
        if (!req.method().name().equals("POST")) {
            ApiRouter.sendJson(ctx, 405, ApiResponse.error("Method not allowed"));
            return;
        }

        String body = req.content().toString(StandardCharsets.UTF_8);
        if (!JsonUtil.isValidJson(body)) {
            ApiRouter.sendJson(ctx, 400, ApiResponse.error("Invalid JSON"));
            return;
        }

        JsonObject json = JsonUtil.parseObject(body);

        if (!json.has("refresh_token")) {
            ApiRouter.sendJson(ctx, 400, ApiResponse.error("Missing refresh_token"));
            return;
        }

        // A numeric JSON value is read as its text, so it reaches refresh as a string.
        String refreshToken = json.get("refresh_token").getAsString();

        try {
            JWTManager.TokenPair pair = jwtManager.refresh(refreshToken, clientIp);
            Map<String, Object> resp = new HashMap<>();
            resp.put("access_token",  pair.accessToken());
            resp.put("refresh_token", pair.refreshToken());
            resp.put("expires_in",    pair.expiresIn());
            ApiRouter.sendJson(ctx, 200, ApiResponse.ok(resp));
        } catch (Exception e) {
            // The exception is neither logged nor echoed, so an expired token and a malformed one
            // get the same reply.
            ApiRouter.sendJson(ctx, 401, ApiResponse.error("Invalid or expired refresh token"));
        }
    }
}
