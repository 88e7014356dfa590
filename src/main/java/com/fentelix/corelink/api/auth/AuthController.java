/*
 * Exchanges API keys posted as JSON for signed token pairs. handle rejects anything but POST and
 * bodies that do not parse, gathers one or more key strings from the "key" field, resolves each
 * through KeyManager to a PermissionScope, and asks JWTManager for a pair limited to that one
 * scope. Each key that fails to resolve is recorded as a failure against the caller's IP in the
 * supplied RateLimiter, and a request that yields any pair is recorded as one success. The reply
 * is a lone object when exactly one pair was issued and a list when several were.
 */
package com.fentelix.corelink.api.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.api.ApiRouter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import com.fentelix.corelink.model.ApiResponse;
import com.fentelix.corelink.model.PermissionScope;
import com.fentelix.corelink.security.JWTManager;
import com.fentelix.corelink.security.KeyManager;
import com.fentelix.corelink.security.RateLimiter;
import com.fentelix.corelink.util.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AuthController
 * --------------
 * Validates one or more API keys and issues a JWT token pair per valid key.
 *
 * Expects JSON body with a single key or an array of keys:
 *   { "key": "secret-string" }
 *   { "key": ["secret-a", "secret-b"] }
 *
 * Returns a single entry, or a list of entries when several keys are valid:
 *   { "type": "...", "access_token": "...", "refresh_token": "...", "expires_in": ... }
 */
public class AuthController {

    /**
     * Maps a raw key string to the scope it grants; a null result is treated as an invalid key.
     */
    private final KeyManager   keyManager;
    private final JWTManager   jwtManager;

    public AuthController(KeyManager keyManager, JWTManager jwtManager) {
        this.keyManager = keyManager;
        this.jwtManager = jwtManager;
    }

    /**
     * Every path ends in exactly one sendJson call; the limiter is owned by the caller and only
     * read and updated here for clientIp.
     */
    public void handle(ChannelHandlerContext ctx, FullHttpRequest req, String clientIp, RateLimiter rateLimiter) {
        if (!req.method().name().equals("POST")) {
            ApiRouter.sendJson(ctx, 405, ApiResponse.error("Method not allowed"));
            return;
        }

        String body = req.content().toString(StandardCharsets.UTF_8);
        if (!JsonUtil.isValidJson(body)) {
            ApiRouter.sendJson(ctx, 400, ApiResponse.error("Invalid JSON body"));
            return;
        }

        JsonObject json = JsonUtil.parseObject(body);
        List<String> rawKeys = new ArrayList<>();

        // Only primitive values count: in an array, objects, arrays and nulls are dropped, so
        // ["a", {}, 5] yields the keys "a" and "5", and a "key" that is an object or null yields
        // none.
        if (json.has("key")) {
            JsonElement keyEl = json.get("key");
            if (keyEl.isJsonArray()) {
                JsonArray arr = keyEl.getAsJsonArray();
                for (JsonElement e : arr) if (e.isJsonPrimitive()) rawKeys.add(e.getAsString());
            } else if (keyEl.isJsonPrimitive()) {
                rawKeys.add(keyEl.getAsString());
            }
        }

        // Covers a missing field, an empty array and an array with no primitive entries alike.
        if (rawKeys.isEmpty()) {
            ApiRouter.sendJson(ctx, 400, ApiResponse.error("Missing 'key' field"));
            return;
        }

        List<Map<String, Object>> tokens = new ArrayList<>();
        boolean anyValid = false;

        // A block reached after a valid key still ends in 200 with only the pairs issued so far,
        // followed by recordSuccess.
        for (String rawKey : rawKeys) {
            // Once the failures block the IP, the rest of the list is not tried.
            if (rateLimiter.isBlocked(clientIp)) break;
            PermissionScope scope = keyManager.resolveScope(rawKey);
            if (scope == null) {
                rateLimiter.recordFailure(clientIp);
                continue;
            }
            try {
                // Each pair carries a single scope, so three valid keys give three independent
                // pairs rather than one combined token.
                JWTManager.TokenPair pair = jwtManager.issue(
                        Collections.singletonList(scope), null);
                Map<String, Object> entry = new HashMap<>();
                entry.put("type",          scope.getKey());
                entry.put("access_token",  pair.accessToken());
                entry.put("refresh_token", pair.refreshToken());
                entry.put("expires_in",    pair.expiresIn());
                tokens.add(entry);
                anyValid = true;
            } catch (Exception e) {
                CoreLinkPlugin.getInstance().getLogger().severe(
                        "[CoreLink] JWT issue error: " + e.getMessage());
                ApiRouter.sendJson(ctx, 500, ApiResponse.error("Failed to issue token"));
                return;
            }
        }

        // Reached when every key failed to resolve, or when the IP was already blocked before any
        // key resolved.
        if (!anyValid) {
            ApiRouter.sendJson(ctx, 401, ApiResponse.error("Invalid key(s)"));
            return;
        }

        // Recorded once per request however many keys resolved, and after any failures from
        // invalid keys in the same list.
        rateLimiter.recordSuccess(clientIp);
        // Clients must accept both shapes: one valid key out of three still returns an object, not
        // a one-element list.
        Object response = tokens.size() == 1 ? tokens.get(0) : tokens;
        ApiRouter.sendJson(ctx, 200, ApiResponse.ok(response));
    }
}
