package com.fentelix.corelink.api;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.api.action.ActionController;
import com.fentelix.corelink.api.auth.AuthController;
import com.fentelix.corelink.api.auth.RefreshController;
import com.fentelix.corelink.api.console.ConsoleController;
import com.fentelix.corelink.api.players.PlayerController;
import com.fentelix.corelink.api.server.ServerController;
import com.fentelix.corelink.config.ConfigManager;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import com.fentelix.corelink.model.ApiResponse;
import com.fentelix.corelink.model.JwtPayload;
import com.fentelix.corelink.model.PermissionScope;
import com.fentelix.corelink.security.ApiRateLimiter;
import com.fentelix.corelink.security.IPWhitelistManager;
import com.fentelix.corelink.security.RateLimiter;
import com.fentelix.corelink.security.TokenValidator;
import com.fentelix.corelink.util.JsonUtil;
import com.fentelix.corelink.webhook.WebhookManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Routes incoming HTTP requests to the appropriate API controller.
 * Performs rate-limiting and token validation before forwarding.
 *
 * <p>
 * Public auth endpoints ({@code /api/getjwt}, {@code /api/refreshjwt}) require
 * no JWT.
 * All other {@code /api/} endpoints require a valid JWT with the correct scope
 * (or a globally whitelisted IP).
 * Rate limits are checked before any auth logic executes.
 * </p>
 */
public class ApiRouter {

    /** Controller for /api/getjwt (no JWT required). */
    private final AuthController auth;
    /** Controller for /api/refreshjwt. */
    private final RefreshController refresh;
    private final ServerController server;
    private final ActionController action;
    private final ConsoleController console;
    private final PlayerController players;
    /** Validates the Bearer JWT on all protected routes. */
    private final TokenValidator tokenValidator;
    /** Per-IP lockout manager — checked before JWT validation. */
    private final RateLimiter rateLimiter;
    /** API request rate limiter. */
    private final ApiRateLimiter apiRateLimiter;
    /**
     * IPs on the global list pass every scope check in handle, but they still need a valid JWT.
     */
    private final IPWhitelistManager whitelist;
    private final ConfigManager config;
    private final Logger log;
    private final WebhookManager webhook;
    /**
     * Newest entry sits at index 0, capped at MAX_HISTORY. All access synchronizes on this list.
     */
    private final List<String> lastRequests = new ArrayList<>();
    private static final int MAX_HISTORY = 10;

    /**
     * Constructs an {@code ApiRouter} with all required dependencies.
     *
     * @param auth         controller handling unauthenticated JWT bootstrap
     * @param refresh      controller handling JWT refresh
     * @param server       controller for server info endpoints
     * @param action       controller for moderation action endpoints
     * @param console      controller for console command endpoints
     * @param players      controller for player info endpoints
     * @param tokenValidator validates Bearer JWTs on protected routes
     * @param rateLimiter  per-IP failure-based lockout
     * @param apiRateLimiter API request rate limiter
     * @param whitelist    IP whitelist for scope-free access
     * @param config       live configuration manager
     * @param log          plugin logger
     * @param webhook      webhook manager for notifications
     */
    public ApiRouter(AuthController auth, RefreshController refresh,
            ServerController server, ActionController action,
            ConsoleController console, PlayerController players,
            TokenValidator tokenValidator, RateLimiter rateLimiter,
            ApiRateLimiter apiRateLimiter,
            IPWhitelistManager whitelist, ConfigManager config, Logger log,
            WebhookManager webhook) {
        this.auth = auth;
        this.refresh = refresh;
        this.server = server;
        this.action = action;
        this.console = console;
        this.players = players;
        this.tokenValidator = tokenValidator;
        this.rateLimiter = rateLimiter;
        this.apiRateLimiter = apiRateLimiter;
        this.whitelist = whitelist;
        this.config = config;
        this.log = log;
        this.webhook = webhook;
    }

    /**
     * Records one formatted line with § colour codes. Once the eleventh entry is added, the oldest
     * is dropped, so the list never exceeds 10.
     */
    private void logRequest(String uri, String ip, int status) {
        synchronized (lastRequests) {
            // %tT on epoch millis renders the local time as HH:MM:SS, e.g. "14:03:07".
            String entry = String.format("§8[%tT] §b%s §7(§f%s§7) §r→ §a%d",
                    System.currentTimeMillis(), uri, ip, status);
            lastRequests.add(0, entry);
            if (lastRequests.size() > MAX_HISTORY)
                lastRequests.remove(lastRequests.size() - 1);
        }
    }

    /**
     * Returns a copy taken under the lock, so callers may iterate it without synchronizing.
     */
    public List<String> getRecentRequests() {
        synchronized (lastRequests) {
            return new ArrayList<>(lastRequests);
        }
    }

    /**
     * Dispatches an HTTP request to the correct controller.
     *
     * <p>
     * Pipeline per request:
     * </p>
     * <ol>
     * <li>Fail-safe isolation check — return 503 if plugin is isolated.</li>
     * <li>API rate limit check — return 429 if exceeded.</li>
     * <li>Per-IP brute-force check — return 429 if block active.</li>
     * <li>Public auth routes ({@code /api/getjwt}, {@code /api/refreshjwt}) —
     * forwarded to their controller directly (no JWT needed).</li>
     * <li>JWT validation via {@link TokenValidator} — return 401 on failure.</li>
     * <li>Group + scope checks per namespace — return 403 on failure.</li>
     * </ol>
     *
     * @param ctx      the Netty channel context to write the response into
     * @param req      the full HTTP request
     * @param clientIp the client IP address
     */
    public void handle(ChannelHandlerContext ctx, FullHttpRequest req, String clientIp) {
        // Drops any query string so matching sees only the path; "/api/getjwt?x=1" routes as
        // "/api/getjwt".
        String uri = req.uri().split("\\?")[0];
        CoreLinkPlugin.getInstance().getLoggerService()
                .debug(req.method() + " " + uri + " from " + clientIp);

        // Fail-safe: if isolated, reject all API requests
        if (CoreLinkPlugin.getInstance().getRemoteManager().isIsolated()) {
            logRequest(uri, clientIp, 503);
            sendJson(ctx, HttpResponseStatus.SERVICE_UNAVAILABLE.code(),
                    ApiResponse.error("CRITICAL UPDATE REQUIRED: API and WebSockets are disabled for your safety. Please update."));
            return;
        }

        // API rate limit — applies to ALL requests
        if (!apiRateLimiter.tryAcquire(clientIp)) {
            logRequest(uri, clientIp, 429);
            sendJson(ctx, HttpResponseStatus.TOO_MANY_REQUESTS.code(),
                    ApiResponse.error("Too Many Requests: API rate limit exceeded."));
            return;
        }

        // Per-IP brute-force check
        if (rateLimiter.isBlocked(clientIp)) {
            logRequest(uri, clientIp, 429);
            sendJson(ctx, HttpResponseStatus.TOO_MANY_REQUESTS.code(),
                    ApiResponse.error("Too many failed attempts. Try again in "
                            + rateLimiter.blockRemainingSeconds(clientIp) + "s."));
            return;
        }

        // ── Public auth routes — JWT not yet issued ───────────────────────────
        if (uri.equals("/api/getjwt")) {
            // A disabled group answers 403 through sendDisabled and is not recorded in the
            // recent-request history.
            if (!config.isEndpointGroupEnabled("getjwt")) {
                sendDisabled(ctx);
                return;
            }
            CoreLinkPlugin.getInstance().getLoggerService()
                    .info("§e[Auth] §fJWT Requested by §b" + clientIp);
            webhook.queueApiEmbed("getjwt", null, "JWT Requested",
                    "A new JWT was requested.\nIP: `" + clientIp + "`", "#FFFF55");
            // The 200 is recorded when routing succeeds, before the controller runs; it does not
            // reflect the controller's own reply.
            logRequest(uri, clientIp, 200);
            // The auth controller is handed the same RateLimiter instance that was checked above.
            auth.handle(ctx, req, clientIp, rateLimiter);
            return;
        }
        if (uri.equals("/api/refreshjwt")) {
            if (!config.isEndpointGroupEnabled("refreshjwt")) {
                sendDisabled(ctx);
                return;
            }
            CoreLinkPlugin.getInstance().getLoggerService()
                    .info("§d[Auth] §fJWT Refreshed by §b" + clientIp);
            webhook.queueApiEmbed("refreshjwt", null, "JWT Refreshed",
                    "A JWT was refreshed.\nIP: `" + clientIp + "`", "#FF55FF");
            logRequest(uri, clientIp, 200);
            refresh.handle(ctx, req, clientIp);
            return;
        }

        // ── Protected routes — require valid JWT ──────────────────────────────
        String authHeader = req.headers().get(HttpHeaderNames.AUTHORIZATION);
        // The header may be absent; any null result is treated as 401 before group or scope checks
        // run.
        JwtPayload jwt = tokenValidator.validateBearer(authHeader, clientIp);
        if (jwt == null) {
            logRequest(uri, clientIp, 401);
            sendJson(ctx, HttpResponseStatus.UNAUTHORIZED.code(),
                    ApiResponse.error("Unauthorized: invalid or expired token"));
            return;
        }

        // Server endpoints
        if (uri.startsWith("/api/server")) {
            if (!config.isEndpointGroupEnabled("server")) {
                sendDisabled(ctx);
                return;
            }
            // Either the scope or a globally whitelisted IP is enough. The whitelist never removes
            // the JWT requirement, since an invalid token was already rejected with 401.
            if (!tokenValidator.hasScope(jwt, PermissionScope.API_SERVER) &&
                    !whitelist.isAllowedGlobal(clientIp)) {
                logRequest(uri, clientIp, 403);
                sendJson(ctx, HttpResponseStatus.FORBIDDEN.code(),
                        ApiResponse.error("Forbidden: insufficient scope"));
                return;
            }
            // Math.min keeps the bare prefix from throwing: "/api/server" (11 chars) gives "", and
            // "/api/server/info" gives "info".
            String route = uri.substring(Math.min(uri.length(), "/api/server/".length()));
            webhook.queueApiEmbed("server", route, "API Accessed",
                    "Endpoint: **" + uri + "**\nIP: `" + clientIp + "`\nType: **SERVER**", "#00FFAA");
            CoreLinkPlugin.getInstance().getLoggerService()
                    .info("§a[API] §fServer request to §b" + uri + " §ffrom §e" + clientIp);
            logRequest(uri, clientIp, 200);
            server.handle(ctx, req, uri, clientIp, config);
            return;
        }

        // Action endpoints
        if (uri.startsWith("/api/action")) {
            if (!config.isEndpointGroupEnabled("action")) {
                sendDisabled(ctx);
                return;
            }
            if (!tokenValidator.hasScope(jwt, PermissionScope.API_ACTION) &&
                    !whitelist.isAllowedGlobal(clientIp)) {
                logRequest(uri, clientIp, 403);
                sendJson(ctx, HttpResponseStatus.FORBIDDEN.code(),
                        ApiResponse.error("Forbidden: insufficient scope"));
                return;
            }
            String route = uri.substring(Math.min(uri.length(), "/api/action/".length()));
            webhook.queueApiEmbed("action", route, "API Accessed",
                    "Endpoint: **" + uri + "**\nIP: `" + clientIp + "`\nType: **ACTION**", "#FFAA00");
            CoreLinkPlugin.getInstance().getLoggerService()
                    .info("§6[API] §fAction request to §b" + uri + " §ffrom §e" + clientIp);
            logRequest(uri, clientIp, 200);
            action.handle(ctx, req, uri, clientIp, config);
            return;
        }

        // Console endpoints
        if (uri.startsWith("/api/console")) {
            if (!config.isEndpointGroupEnabled("console")) {
                sendDisabled(ctx);
                return;
            }
            if (!tokenValidator.hasScope(jwt, PermissionScope.API_CONSOLE) &&
                    !whitelist.isAllowedGlobal(clientIp)) {
                logRequest(uri, clientIp, 403);
                sendJson(ctx, HttpResponseStatus.FORBIDDEN.code(),
                        ApiResponse.error("Forbidden: insufficient scope"));
                return;
            }
            String route = uri.substring(Math.min(uri.length(), "/api/console/".length()));
            webhook.queueApiEmbed("console", route, "API Accessed",
                    "Endpoint: **" + uri + "**\nIP: `" + clientIp + "`\nType: **CONSOLE**", "#FF5555");
            CoreLinkPlugin.getInstance().getLoggerService()
                    .info("§c[API] §fConsole request to §b" + uri + " §ffrom §e" + clientIp);
            logRequest(uri, clientIp, 200);
            console.handle(ctx, req, uri, clientIp, config);
            return;
        }

        // Player endpoints
        if (uri.startsWith("/api/players")) {
            if (!config.isEndpointGroupEnabled("players")) {
                sendDisabled(ctx);
                return;
            }
            if (!tokenValidator.hasScope(jwt, PermissionScope.API_PLAYERS) &&
                    !whitelist.isAllowedGlobal(clientIp)) {
                logRequest(uri, clientIp, 403);
                sendJson(ctx, HttpResponseStatus.FORBIDDEN.code(),
                        ApiResponse.error("Forbidden: insufficient scope"));
                return;
            }
            String route = uri.substring(Math.min(uri.length(), "/api/players/".length()));
            webhook.queueApiEmbed("players", route, "API Accessed",
                    "Endpoint: **" + uri + "**\nIP: `" + clientIp + "`\nType: **PLAYERS**", "#5555FF");
            CoreLinkPlugin.getInstance().getLoggerService()
                    .info("§9[API] §fPlayer request to §b" + uri + " §ffrom §e" + clientIp);
            logRequest(uri, clientIp, 200);
            players.handle(ctx, req, uri, clientIp, config);
            return;
        }

        // Reached only by a validated JWT whose path matches none of the four prefixes.
        logRequest(uri, clientIp, 404);
        sendJson(ctx, HttpResponseStatus.NOT_FOUND.code(), ApiResponse.error("Not found"));
    }

    /**
     * Shared 403 reply for any disabled endpoint group.
     */
    private void sendDisabled(ChannelHandlerContext ctx) {
        sendJson(ctx, HttpResponseStatus.FORBIDDEN.code(), ApiResponse.error("Endpoint disabled"));
    }

    /**
     * Serializes {@code body} to JSON and writes a complete HTTP response.
     * Includes {@code Access-Control-Allow-Origin: *}.
     *
     * @param ctx    the Netty channel context to write into
     * @param status HTTP status code
     * @param body   the response payload to serialize as JSON
     */
    public static void sendJson(ChannelHandlerContext ctx, int status, Object body) {
        String json = JsonUtil.toJson(body);
        // Content-Length below must count UTF-8 bytes, not chars; "é" is one char but two bytes.
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        FullHttpResponse resp = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status),
                Unpooled.wrappedBuffer(bytes));
        resp.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        resp.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
        resp.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
        // The connection is not closed here; keep-alive handling is left to the pipeline.
        ctx.writeAndFlush(resp);
    }
}
