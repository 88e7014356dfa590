/*
 * Serves server-administration routes under /api/server. handle flattens the URI into a route
 * name, treats an empty one as "info", checks it against the config's per-route switch and then
 * switches on it. Read-only routes answer directly; routes that change game state parse an
 * optional JSON body on the calling thread and pass the change to ThreadUtil.sync, and most reply
 * right after scheduling instead of waiting. The pvp and maintenance toggles reply from inside
 * their scheduled task. Managers for PvP, maintenance, broadcasts, server properties and storage
 * all come from the plugin singleton.
 */
package com.fentelix.corelink.api.server;

import com.google.gson.JsonObject;
import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.api.ApiRouter;
import com.fentelix.corelink.config.ConfigManager;
import com.fentelix.corelink.manager.BroadcastManager;
import com.fentelix.corelink.manager.MaintenanceManager;
import com.fentelix.corelink.manager.PvpManager;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import com.fentelix.corelink.metrics.ResourceMonitor;
import com.fentelix.corelink.model.ApiResponse;
import com.fentelix.corelink.util.JsonUtil;
import com.fentelix.corelink.util.ThreadUtil;
import com.fentelix.corelink.ws.WebSocketRegistry;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;

/**
 * ServerController
 * ----------------
 * Handles all /api/server/* routes.
 *
 * Routes include:
 *   server/health, server/info, server/pvp-on, server/pvp-off, server/restart
 *   server/broadcast  → { message, tag?, title? }
 *   server/maintenance-on / maintenance-off / maintenance-whitelist
 *   server/difficulty → { difficulty: "EASY|NORMAL|HARD|PEACEFUL" }
 *   server/view-distance → { distance: int }
 *   server/simulation-distance → { distance: int }
 *   server/weather → { type: "clear|rain|thunder" }
 */
public class ServerController {

    private final ResourceMonitor monitor;

    public ServerController(ResourceMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * The empty-route default is applied both to the config check and to the switch, so the two
     * always agree on "info".
     */
    public void handle(ChannelHandlerContext ctx, FullHttpRequest req, String uri, String clientIp,
            ConfigManager config) {
        // "/api/server/pvp-on" becomes "pvp-on"; slashes deeper in the path are dropped too, so
        // config route names must use this flattened form.
        String route = uri.replace("/api/server", "").replace("/", "");
        if (!config.isEndpointRouteEnabled("server", route.isEmpty() ? "info" : route)) {
            ApiRouter.sendJson(ctx, 403, ApiResponse.error("Route disabled"));
            return;
        }
        switch (route.isEmpty() ? "info" : route) {

            // The only route that sends a bare map instead of wrapping it with ApiResponse.ok.
            case "health" -> {
                Map<String, String> status = new HashMap<>();
                status.put("status", "ok");
                ApiRouter.sendJson(ctx, 200, status);
            }

            case "info" -> {
                Map<String, Object> info = new HashMap<>();
                info.put("version", Bukkit.getVersion());
                // Milliseconds since the plugin's recorded start, e.g. start 1,000 and now 61,000
                // gives 60,000.
                info.put("uptime_ms",
                        System.currentTimeMillis() - CoreLinkPlugin.getInstance().getStartTime());
                info.put("ws_connections", WebSocketRegistry.get().count());
                info.put("online_players", Bukkit.getOnlinePlayers().size());
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok(info));
            }

            // The body is optional here: an empty or unparsable body is treated as {} so delay is
            // 0 and the reason is the default text.
            case "restart" -> {
                String body = req.content().toString(StandardCharsets.UTF_8);
                JsonObject j = JsonUtil.isValidJson(body)
                        ? JsonUtil.parseObject(body)
                        : new JsonObject();
                // delay is in seconds and converted to ticks at 20 per second below, e.g. 30
                // becomes 600; the 20L keeps the product a long.
                int delay = j.has("delay") ? j.get("delay").getAsInt() : 0;
                String reason = j.has("reason") ? j.get("reason").getAsString() : "Server restarting";
                if (delay > 0) {
                    ThreadUtil.sync(() -> Bukkit.broadcastMessage(
                            "§cServer restarting in " + delay + " seconds: " + reason));
                    // The announcement and the delayed restart command are scheduled
                    // independently; only the command waits for the delay.
                    Bukkit.getScheduler().runTaskLater(
                            CoreLinkPlugin.getInstance(),
                            () -> Bukkit.dispatchCommand(
                                    Bukkit.getConsoleSender(), "restart"),
                            delay * 20L);
                } else {
                    // A zero or negative delay runs the broadcast and the restart back to back in
                    // one main-thread task.
                    ThreadUtil.sync(() -> {
                        Bukkit.broadcastMessage("§c" + reason);
                        Bukkit.dispatchCommand(
                                Bukkit.getConsoleSender(), "restart");
                    });
                }
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Server restart initiated"));
            }

            // Bukkit.shutdown is scheduled onto the main thread from an async task, and the reply
            // goes out without waiting for it.
            case "stop" -> {
                ThreadUtil.async(() -> ThreadUtil.sync(Bukkit::shutdown));
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Server stopping"));
            }

            // The reply is written first; Runtime.halt then ends the JVM without running shutdown
            // hooks or any plugin disable logic.
            case "kill" -> {
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Server killed"));
                ThreadUtil.async(() -> Runtime.getRuntime().halt(0));
            }

            // The three save routes dispatch the same console commands an operator would type, so
            // their effect is whatever those commands do.
            case "save-all" -> {
                ThreadUtil.sync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all"));
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Saved all"));
            }

            case "save-off" -> {
                ThreadUtil.sync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-off"));
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Auto-save disabled"));
            }

            case "save-on" -> {
                ThreadUtil.sync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-on"));
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Auto-save enabled"));
            }

            case "pvp-on" -> {
                ThreadUtil.sync(() -> CoreLinkPlugin.getInstance().getPvpManager().setEnabled(true));
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("PVP enabled"));
            }

            case "pvp-off" -> {
                ThreadUtil.sync(() -> CoreLinkPlugin.getInstance().getPvpManager().setEnabled(false));
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("PVP disabled"));
            }

            // Reads and flips the state on the main thread and replies from there with the new
            // value.
            case "pvp" -> {
                ThreadUtil.sync(() -> {
                    PvpManager pm = CoreLinkPlugin.getInstance().getPvpManager();
                    pm.setEnabled(!pm.isEnabled());
                    ApiRouter.sendJson(ctx, 200, ApiResponse.ok("PVP toggled to " + (pm.isEnabled() ? "ON" : "OFF")));
                });
            }

            // — broadcast via BroadcastManager ------------------------------------
            case "broadcast" -> {
                String body = req.content().toString(StandardCharsets.UTF_8);
                if (!JsonUtil.isValidJson(body)) {
                    ApiRouter.sendJson(ctx, 400, ApiResponse.error("Bad JSON"));
                    return;
                }
                JsonObject j = JsonUtil.parseObject(body);
                // Each field defaults to "", so an empty body object still broadcasts an empty
                // message.
                String msg = j.has("message") ? j.get("message").getAsString() : "";
                String tag = j.has("tag") ? j.get("tag").getAsString() : "";
                String title = j.has("title") ? j.get("title").getAsString() : "";

                ThreadUtil.sync(() -> {
                    BroadcastManager bm = CoreLinkPlugin.getInstance()
                            .getBroadcastManager();
                    // tag wins over title and both go through broadcastWithTag, so
                    // {"tag":"A","title":"B"} uses "A" and title is only a fallback tag.
                    if (!tag.isEmpty())
                        bm.broadcastWithTag(tag, msg);
                    else if (!title.isEmpty())
                        bm.broadcastWithTag(title, msg);
                    else
                        bm.broadcast(msg);
                });
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Broadcasted"));
            }

            // — maintenance -------------------------------------------------------
            case "maintenance-on" -> {
                ThreadUtil.sync(() -> CoreLinkPlugin.getInstance().getMaintenanceManager().setEnabled(true));
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Maintenance mode enabled"));
            }

            case "maintenance-off" -> {
                ThreadUtil.sync(() -> CoreLinkPlugin.getInstance().getMaintenanceManager().setEnabled(false));
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Maintenance mode disabled"));
            }

            case "maintenance" -> {
                ThreadUtil.sync(() -> {
                    MaintenanceManager mm = CoreLinkPlugin.getInstance().getMaintenanceManager();
                    mm.setEnabled(!mm.isEnabled());
                    ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Maintenance toggled to " + (mm.isEnabled() ? "ON" : "OFF")));
                });
            }

            // Unlike the other mutating routes, this one calls the maintenance manager directly on
            // the calling thread.
            case "maintenance-whitelist" -> {
                String body = req.content().toString(StandardCharsets.UTF_8);
                if (!JsonUtil.isValidJson(body)) {
                    ApiRouter.sendJson(ctx, 400, ApiResponse.error("Bad JSON"));
                    return;
                }
                JsonObject j = JsonUtil.parseObject(body);
                // Any action other than exactly "remove", including a missing or misspelt one,
                // adds the player.
                String action = j.has("action") ? j.get("action").getAsString() : "add";
                String playerName = j.has("player") ? j.get("player").getAsString() : "";
                if (playerName.isEmpty()) {
                    ApiRouter.sendJson(ctx, 400, ApiResponse.error("Missing player"));
                    return;
                }
                OfflinePlayer op = Bukkit.getOfflinePlayer(playerName);
                if (op == null) {
                    ApiRouter.sendJson(ctx, 404, ApiResponse.error("Player not found"));
                    return;
                }
                MaintenanceManager mm = CoreLinkPlugin.getInstance().getMaintenanceManager();
                if (action.equals("remove")) {
                    // The whitelist is keyed by UUID, resolved from the name given in the request.
                    mm.removeWhitelist(op.getUniqueId());
                    ApiRouter.sendJson(ctx, 200, ApiResponse.ok(playerName + " removed from maintenance whitelist"));
                } else {
                    mm.addWhitelist(op.getUniqueId());
                    ApiRouter.sendJson(ctx, 200, ApiResponse.ok(playerName + " added to maintenance whitelist"));
                }
            }

            // — world settings ----------------------------------------------------
            case "difficulty" -> {
                String body = req.content().toString(StandardCharsets.UTF_8);
                if (!JsonUtil.isValidJson(body)) {
                    ApiRouter.sendJson(ctx, 400, ApiResponse.error("Bad JSON"));
                    return;
                }
                JsonObject j = JsonUtil.parseObject(body);
                // Upper-casing lets "hard" match HARD, and a missing field means NORMAL; checking
                // against the enum names here keeps valueOf in the task from failing on user
                // input.
                String diff = j.has("difficulty") ? j.get("difficulty").getAsString().toUpperCase() : "NORMAL";
                if (Arrays.stream(Difficulty.values()).noneMatch(d -> d.name().equals(diff))) {
                    ApiRouter.sendJson(ctx, 400, ApiResponse.error("Unknown difficulty: " + diff));
                    return;
                }
                // Applies to every loaded world, then the properties manager, then storage; a
                // failure is only logged, since the 200 reply does not wait for the task.
                ThreadUtil.sync(() -> {
                    try {
                        Difficulty d = Difficulty.valueOf(diff);
                        for (World w : Bukkit.getWorlds()) w.setDifficulty(d);
                        CoreLinkPlugin.getInstance().getServerPropertiesManager().setDifficulty(diff);
                        CoreLinkPlugin.getInstance().getStorageManager().getStorage().saveSetting("difficulty", diff);
                    } catch (Exception e) {
                        CoreLinkPlugin.getInstance().getLoggerService().error("Failed to save difficulty: " + e.getMessage());
                    }
                });
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Difficulty set to " + diff));
            }

            case "view-distance" -> {
                String body = req.content().toString(StandardCharsets.UTF_8);
                if (!JsonUtil.isValidJson(body)) {
                    ApiRouter.sendJson(ctx, 400, ApiResponse.error("Bad JSON"));
                    return;
                }
                JsonObject j = JsonUtil.parseObject(body);
                // A missing distance means 10; the value goes unchanged to every world, the
                // properties manager and storage.
                int dist = j.has("distance") ? j.get("distance").getAsInt() : 10;
                ThreadUtil.sync(() -> {
                    for (World w : Bukkit.getWorlds()) w.setViewDistance(dist);
                    // Only the storage write sits inside the try; the world and property updates
                    // come first.
                    CoreLinkPlugin.getInstance().getServerPropertiesManager().updateProperty("view-distance", String.valueOf(dist));
                    try {
                        CoreLinkPlugin.getInstance().getStorageManager().getStorage().saveSetting("view-distance", String.valueOf(dist));
                    } catch (Exception e) {
                        CoreLinkPlugin.getInstance().getLoggerService().error("Failed to save view-distance: " + e.getMessage());
                    }
                });
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("View distance set to " + dist));
            }

            case "simulation-distance" -> {
                String body = req.content().toString(StandardCharsets.UTF_8);
                if (!JsonUtil.isValidJson(body)) {
                    ApiRouter.sendJson(ctx, 400, ApiResponse.error("Bad JSON"));
                    return;
                }
                JsonObject j = JsonUtil.parseObject(body);
                // Same flow as view-distance: default 10, applied to every loaded world, then the
                // properties manager, then storage.
                int dist = j.has("distance") ? j.get("distance").getAsInt() : 10;
                ThreadUtil.sync(() -> {
                    for (World w : Bukkit.getWorlds()) w.setSimulationDistance(dist);
                    CoreLinkPlugin.getInstance().getServerPropertiesManager().updateProperty("simulation-distance", String.valueOf(dist));
                    try {
                        CoreLinkPlugin.getInstance().getStorageManager().getStorage().saveSetting("simulation-distance", String.valueOf(dist));
                    } catch (Exception e) {
                        CoreLinkPlugin.getInstance().getLoggerService().error("Failed to save simulation-distance: " + e.getMessage());
                    }
                });
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Simulation distance set to " + dist));
            }

            case "weather" -> {
                String body = req.content().toString(StandardCharsets.UTF_8);
                if (!JsonUtil.isValidJson(body)) {
                    ApiRouter.sendJson(ctx, 400, ApiResponse.error("Bad JSON"));
                    return;
                }
                JsonObject j = JsonUtil.parseObject(body);
                // Lower-casing lets "RAIN" match; a missing type means clear, and only the three
                // names below pass.
                String type = j.has("type") ? j.get("type").getAsString().toLowerCase() : "clear";
                if (!type.equals("clear") && !type.equals("rain") && !type.equals("thunder")) {
                    ApiRouter.sendJson(ctx, 400, ApiResponse.error("Unknown weather type: " + type));
                    return;
                }
                ThreadUtil.sync(() -> {
                    // Mapping per world: clear sets storm and thunder off, rain sets storm on and
                    // thunder off, thunder sets both on.
                    for (World w : Bukkit.getWorlds()) {
                        if (type.equals("clear")) {
                            w.setStorm(false);
                            w.setThundering(false);
                        } else if (type.equals("rain")) {
                            w.setStorm(true);
                            w.setThundering(false);
                        } else if (type.equals("thunder")) {
                            w.setStorm(true);
                            w.setThundering(true);
                        }
                    }
                });
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Weather set to " + type));
            }

            // Reached for a route that is enabled in config but has no case here.
            default ->
                ApiRouter.sendJson(ctx, 404, ApiResponse.error("Unknown route"));
        }
    }
}
