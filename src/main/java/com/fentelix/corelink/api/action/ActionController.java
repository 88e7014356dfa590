/*
 * Carries out one moderation or server action per request and replies with a JSON result. The
 * route name comes from the URI and is checked against a per-route config flag. The body is parsed
 * into a JsonObject, and then a switch picks the action. Player fields may hold either a name or a
 * UUID string: resolveName turns them into display text for messages and commands, and resolveUUID
 * turns them into the UUID that ActionManager needs. The gamemode and tp routes build console
 * command strings instead of calling ActionManager.
 */
package com.fentelix.corelink.api.action;

import com.google.gson.JsonObject;
import com.fentelix.corelink.api.ApiRouter;
import com.fentelix.corelink.config.ConfigManager;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import com.fentelix.corelink.manager.ActionManager;
import com.fentelix.corelink.model.ApiResponse;
import com.fentelix.corelink.player.MaxPlayersManager;
import com.fentelix.corelink.util.JsonUtil;
import com.fentelix.corelink.util.ThreadUtil;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * REST controller for {@code /api/action/*} endpoints.
 *
 * <p>
 * Most write operations are dispatched on the Bukkit main thread via
 * {@link ThreadUtil#sync}; mute and unmute are called directly.
 * Scheduled routes return {@code 200 OK} without waiting for execution.
 *
 * <p>
 * Supported routes: {@code ban}, {@code unban}, {@code kick}, {@code mute},
 * {@code unmute}, {@code gamemode}, {@code tp}, {@code freeze},
 * {@code unfreeze}, {@code warn}, {@code max-players}.
 * </p>
 */
public class ActionController {

    /**
     * Receives every ban, unban, kick, mute, unmute, freeze, unfreeze and warn. The actor is "API"
     * in each case except mute, which takes it from the request's "by" field.
     */
    private final ActionManager actionManager;
    private final MaxPlayersManager maxPlayersManager;

    public ActionController(ActionManager actionManager, MaxPlayersManager maxPlayersManager) {
        this.actionManager = actionManager;
        this.maxPlayersManager = maxPlayersManager;
    }

    /**
     * The router has already checked the "action" group flag and the JWT scope. This method only
     * checks the per-route flag and does the dispatch.
     */
    public void handle(ChannelHandlerContext ctx, FullHttpRequest req, String uri,
            String clientIp, ConfigManager config) {
        // All slashes are removed after the prefix is taken out, so "/api/action/ban" and
        // "/api/action/ban/" both give "ban". A deeper path such as "/api/action/a/b" gives "ab"
        // and falls through to the default 404.
        String route = uri.replace("/api/action", "").replace("/", "");

        if (!config.isEndpointRouteEnabled("action", route)) {
            ApiRouter.sendJson(ctx, HttpResponseStatus.FORBIDDEN.code(), ApiResponse.error("Route disabled"));
            return;
        }

        String body = req.content().toString(StandardCharsets.UTF_8);

        // A missing or invalid body becomes an empty object. Every str lookup then returns "", so
        // resolveUUID returns null and ban answers 400 while mute and unmute answer 404.
        JsonObject j = JsonUtil.isValidJson(body) ? JsonUtil.parseObject(body) : new JsonObject();

        switch (route) {
            case "ban": {
                // The name is kept for the reply text, while the UUID comes from the raw input.
                // Ban always passes the duration "perm".
                String target = resolveName(str(j, "player"));
                String inputStr = str(j, "player");
                String reason = j.has("reason") ? str(j, "reason") : "Banned by CoreLink API";
                UUID uuid = resolveUUID(inputStr);
                if (uuid != null) {
                    // The ban runs on the main thread later, and the 200 reply is written without
                    // waiting for it.
                    ThreadUtil.sync(() -> actionManager.ban("API", target, uuid, "perm", reason));
                    ApiRouter.sendJson(ctx, HttpResponseStatus.OK.code(), ApiResponse.ok("Banned " + target));
                } else {
                    ApiRouter.sendJson(ctx, HttpResponseStatus.BAD_REQUEST.code(),
                            ApiResponse.error("Failed to ban. Player not found."));
                }
                break;
            }
            case "unban": {
                String inputStr = str(j, "player");
                String target = resolveName(inputStr);
                // Unban goes by name only, so no UUID is resolved for this route.
                ThreadUtil.sync(() -> actionManager.unban("API", target));
                ApiRouter.sendJson(ctx, HttpResponseStatus.OK.code(), ApiResponse.ok("Unbanned " + target));
                break;
            }
            case "kick": {
                String targetName = resolveName(str(j, "player"));
                String inputStr = str(j, "player");
                String reason = j.has("reason") ? str(j, "reason") : "Kicked by CoreLink API";
                // For kick, freeze, unfreeze and warn, the UUID is resolved inside the scheduled
                // task. A name lookup through Bukkit.getOfflinePlayer therefore happens on the
                // main thread.
                ThreadUtil.sync(() -> {
                    UUID uuid = resolveUUID(inputStr);
                    actionManager.kick("API", uuid, targetName, reason);
                });
                ApiRouter.sendJson(ctx, HttpResponseStatus.OK.code(), ApiResponse.ok("Kicked " + targetName));
                break;
            }
            case "mute": {
                String inputStr = str(j, "player");
                String target = resolveName(inputStr);
                // A missing duration falls back to "perm", which parseDuration turns into -1.
                String durationStr = j.has("duration") ? str(j, "duration") : "perm";
                String reason = j.has("reason") ? str(j, "reason") : "Muted via API";
                String mutedBy = j.has("by") ? str(j, "by") : "API";

                long durationMs = parseDuration(durationStr);
                UUID uuid = resolveUUID(inputStr);

                if (uuid != null) {
                    // The caller-supplied "by" value is passed as the actor.
                    actionManager.mute(mutedBy, uuid, target, durationMs, reason);
                    ApiRouter.sendJson(ctx, HttpResponseStatus.OK.code(), ApiResponse.ok("Muted " + target));
                } else {
                    ApiRouter.sendJson(ctx, HttpResponseStatus.NOT_FOUND.code(), ApiResponse.error("Player not found"));
                }
                break;
            }
            case "unmute": {
                String inputStr = str(j, "player");
                String target = resolveName(inputStr);
                UUID uuid = resolveUUID(inputStr);
                if (uuid != null) {
                    actionManager.unmute("API", uuid, target);
                    ApiRouter.sendJson(ctx, HttpResponseStatus.OK.code(), ApiResponse.ok("Unmuted " + target));
                } else {
                    ApiRouter.sendJson(ctx, HttpResponseStatus.NOT_FOUND.code(), ApiResponse.error("Player not found"));
                }
                break;
            }
            case "gamemode": {
                String target = resolveName(str(j, "player"));
                String mode = str(j, "mode");
                // Reject extra command arguments smuggled in through the fields
                if (mode.matches(".*\\s.*") || target.matches(".*\\s.*")) {
                    ApiRouter.sendJson(ctx, HttpResponseStatus.BAD_REQUEST.code(), ApiResponse.error("Invalid input"));
                    break;
                }
                // For example, mode "creative" and player "Steve" dispatch the command "gamemode
                // creative Steve".
                ThreadUtil.sync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                        "gamemode " + mode + " " + target));
                ApiRouter.sendJson(ctx, HttpResponseStatus.OK.code(), ApiResponse.ok("Gamemode set"));
                break;
            }
            case "tp": {
                String target = resolveName(str(j, "player"));
                // The destination also goes through resolveName, so a UUID destination becomes the
                // player's cached name before it is put into the tp command.
                String dest = resolveName(str(j, "destination"));
                // Reject extra command arguments smuggled in through the fields
                if (target.matches(".*\\s.*") || dest.matches(".*\\s.*")) {
                    ApiRouter.sendJson(ctx, HttpResponseStatus.BAD_REQUEST.code(), ApiResponse.error("Invalid input"));
                    break;
                }
                ThreadUtil.sync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tp " + target + " " + dest));
                ApiRouter.sendJson(ctx, HttpResponseStatus.OK.code(), ApiResponse.ok("Teleported " + target));
                break;
            }
            case "freeze": {
                String targetName = resolveName(str(j, "player"));
                String inputStr = str(j, "player");
                ThreadUtil.sync(() -> {
                    UUID uuid = resolveUUID(inputStr);
                    actionManager.freeze("API", uuid, targetName);
                });
                ApiRouter.sendJson(ctx, HttpResponseStatus.OK.code(), ApiResponse.ok("Frozen " + targetName));
                break;
            }
            case "unfreeze": {
                String targetName = resolveName(str(j, "player"));
                String inputStr = str(j, "player");
                ThreadUtil.sync(() -> {
                    UUID uuid = resolveUUID(inputStr);
                    actionManager.unfreeze("API", uuid, targetName);
                });
                ApiRouter.sendJson(ctx, HttpResponseStatus.OK.code(), ApiResponse.ok("Unfrozen " + targetName));
                break;
            }
            case "warn": {
                String targetName = resolveName(str(j, "player"));
                String inputStr = str(j, "player");
                String reason = str(j, "reason");
                // The reason is empty both when the key is missing and when it is given as "".
                if (reason.isEmpty())
                    reason = "No reason specified";
                // The lambda needs an effectively final variable, and reason is reassigned above,
                // so its value is copied here.
                String finalReason = reason;
                ThreadUtil.sync(() -> {
                    UUID uuid = resolveUUID(inputStr);
                    actionManager.warn("API", uuid, targetName, finalReason);
                });
                ApiRouter.sendJson(ctx, HttpResponseStatus.OK.code(), ApiResponse.ok("Warned " + targetName));
                break;
            }
            case "max-players": {
                // A missing "max" means 20.
                int max = j.has("max") ? j.get("max").getAsInt() : 20;
                ThreadUtil.sync(() -> maxPlayersManager.setMaxPlayers(max));
                ApiRouter.sendJson(ctx, HttpResponseStatus.OK.code(), ApiResponse.ok("Max players set to " + max));
                break;
            }
            default:
                ApiRouter.sendJson(ctx, HttpResponseStatus.NOT_FOUND.code(), ApiResponse.error("Unknown action route"));
        }
    }

    /**
     * Returns "" for a missing key, so callers can test with isEmpty instead of checking for null.
     */
    private String str(JsonObject j, String key) {
        return j.has(key) ? j.get(key).getAsString() : "";
    }

    /**
     * Resolves a player name or UUID string to the player's display name.
     * If the input is a UUID, it looks up the cached name from Bukkit.
     */
    private String resolveName(String identifier) {
        if (identifier == null || identifier.isEmpty())
            return "";
        try {
            // A name string makes this line throw, and the catch below returns the name unchanged.
            UUID uuid = UUID.fromString(identifier);
            OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            // A known UUID gives that player's cached name. A UUID with no stored name is returned
            // as the original string.
            return op.getName() != null ? op.getName() : identifier;
        } catch (IllegalArgumentException ignored) {
            // It's a name, not a UUID
            return identifier;
        }
    }

    /**
     * Resolves a player name or UUID string to an online Player object.
     */
    private Player resolvePlayer(String identifier) {
        // Returns only online players: Bukkit.getPlayer or getPlayerExact gives null for anyone
        // offline.
        if (identifier == null || identifier.isEmpty())
            return null;
        try {
            UUID uuid = UUID.fromString(identifier);
            return Bukkit.getPlayer(uuid);
        } catch (IllegalArgumentException ignored) {
            return Bukkit.getPlayerExact(identifier);
        }
    }

    /**
     * Resolves a player name or UUID string into a UUID.
     * A UUID string is parsed directly; a name is looked up as an offline player.
     */
    private UUID resolveUUID(String identifier) {
        // Only null or empty input yields null here. Any other input produces either the parsed
        // UUID, a known player's UUID or a derived one.
        if (identifier == null || identifier.isEmpty())
            return null;
        try {
            return UUID.fromString(identifier);
        } catch (IllegalArgumentException ignored) {
            // It's a name, not a UUID. Check if we have an offline player record.
            OfflinePlayer op = Bukkit.getOfflinePlayer(identifier);
            // A name that has a local record, or that belongs to an online player, keeps the UUID
            // the server already has for it.
            if (op.hasPlayedBefore() || op.isOnline()) {
                return op.getUniqueId();
            } else {
                // If they never joined, generate an offline-mode UUID from the name
                return UUID
                        .nameUUIDFromBytes(("OfflinePlayer:" + identifier).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Parses duration strings to milliseconds. Returns -1 for permanent. */
    private long parseDuration(String input) {
        // Here -1 means permanent, and it is also returned for any input that cannot be parsed.
        if (input == null || input.equals("perm") || input.equals("permanent") || input.isEmpty())
            return -1L;
        // A compound duration is the sum of its parts: "1h30m" is "1h" plus "30m".
        String[] parts = input.split("(?<=[a-zA-Z])(?=[0-9])", 2);
        if (parts.length == 2) {
            long first = parseDuration(parts[0].trim()), rest = parseDuration(parts[1].trim());
            // If either part comes back as -1, the whole duration is treated as permanent.
            return first < 0 || rest < 0 ? -1L : first + rest;
        }
        try {
            // All non-digits are stripped before parsing: "2h" gives 2.
            long value = Long.parseLong(input.replaceAll("[^0-9]", ""));
            // The unit is read from the last character only, so "5s" gives 5,000 and "2d" gives
            // 172,800,000.
            if (input.endsWith("s"))
                return value * 1000L;
            if (input.endsWith("m"))
                return value * 60_000L;
            if (input.endsWith("h"))
                return value * 3_600_000L;
            if (input.endsWith("d"))
                return value * 86_400_000L;
            // A bare number counts as minutes: "90" gives 5,400,000.
            return value * 60_000L; // default: minutes
        } catch (Exception e) {
            return -1L;
        }
    }
}
