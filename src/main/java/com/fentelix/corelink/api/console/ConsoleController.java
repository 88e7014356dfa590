/*
 * Runs a console command sent over the API. handle derives the sub-route from the URI and checks
 * the config switch for it, requires a non-blank "command" field, writes an audit line naming the
 * client IP, then hands the command to ThreadUtil.sync for the console sender and replies at once.
 */
package com.fentelix.corelink.api.console;

import com.google.gson.JsonObject;
import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.api.ApiRouter;
import com.fentelix.corelink.config.ConfigManager;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import com.fentelix.corelink.model.ApiResponse;
import com.fentelix.corelink.util.JsonUtil;
import com.fentelix.corelink.util.ThreadUtil;

import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;

/**
 * ConsoleController
 * -----------------
 * Executes arbitrary commands as the Bukkit console sender.
 * All actions are logged and the route must be enabled in the config.
 *
 * Route: /api/console/send (default route)
 * Body:  { "command": "say hello world" }
 */
public class ConsoleController {

    public void handle(ChannelHandlerContext ctx, FullHttpRequest req, String uri,
            String clientIp, ConfigManager config) {
        // Removing the prefix and then every slash flattens the path: "/api/console/send" gives
        // "send", "/api/console" gives "" (checked as "send"), and "/api/console/a/b" gives "ab".
        String route = uri.replace("/api/console", "").replace("/", "");
        if (!config.isEndpointRouteEnabled("console", route.isEmpty() ? "send" : route)) {
            ApiRouter.sendJson(ctx, 403, ApiResponse.error("Route disabled"));
            return;
        }

        String body = req.content().toString(StandardCharsets.UTF_8);
        if (!JsonUtil.isValidJson(body)) {
            ApiRouter.sendJson(ctx, 400, ApiResponse.error("Invalid JSON"));
            return;
        }

        JsonObject j = JsonUtil.parseObject(body);
        if (!j.has("command")) {
            ApiRouter.sendJson(ctx, 400, ApiResponse.error("Missing 'command' field"));
            return;
        }

        // Trimming makes an all-space command empty so it is rejected below, and no surrounding
        // spaces reach the dispatcher.
        String command = j.get("command").getAsString().trim();
        if (command.isEmpty()) {
            ApiRouter.sendJson(ctx, 400, ApiResponse.error("Command cannot be empty"));
            return;
        }

        // The audit line is written before dispatch, so it is logged even if the command later
        // fails; the § sequences are Minecraft colour codes.
        String actor = "API (" + clientIp + ")";
        CoreLinkPlugin.getInstance().getLoggerService()
                .info("§c[Audit] §f" + actor + " dispatched console command: §e" + command);

        // Dispatch from main thread
        ThreadUtil.sync(()
                -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));

        // The reply echoes the command text only; the boolean result of dispatchCommand is
        // discarded and never reported.
        ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Command dispatched: " + command));
    }
}
