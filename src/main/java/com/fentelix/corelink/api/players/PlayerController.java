/*
 * Serves the HTTP routes under /api/players for a Bukkit server and answers each one with JSON
 * through ApiRouter.sendJson. handle removes the prefix, splits the rest into a route word and an
 * optional sub-route, and checks the per-route switches in ConfigManager. Fixed route words return
 * server-wide listings of players, bans and the whitelist. Any other first segment is taken as a
 * player identifier and sent to one of the per-player senders, which look the player up with
 * resolveOfflinePlayer or findPlayer; both try a UUID parse before a name. Whitelist edits and
 * in-game messages are passed to ThreadUtil.sync rather than run inline, and the injected
 * BanManager is the only instance state.
 */
package com.fentelix.corelink.api.players;

import com.google.gson.JsonObject;
import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.api.ApiRouter;
import com.fentelix.corelink.command.BanManager;
import com.fentelix.corelink.config.ConfigManager;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import com.fentelix.corelink.model.ApiResponse;
import com.fentelix.corelink.model.PlayerData;
import com.fentelix.corelink.util.JsonUtil;
import com.fentelix.corelink.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class PlayerController {

    /**
     * CoreLink's own ban store, looked up by UUID. It supplies the banned flags and is merged with
     * the server's name bans in the banned listing.
     */
    private final BanManager banManager;

    public PlayerController(BanManager banManager) {
        this.banManager = banManager;
    }

    /**
     * Routes one request. For example "/api/players/Steve/stats" becomes path "Steve/stats", with
     * route "Steve" and extra "stats". A bare "/api/players/list" gives route "list" and extra
     * null.
     */
    public void handle(ChannelHandlerContext ctx, FullHttpRequest req, String uri, String clientIp, ConfigManager config) {
        String path = uri.replace("/api/players", "");
        if (path.startsWith("/")) path = path.substring(1);

        // The limit of 2 keeps any further slashes inside extra. "Steve/stats/x" gives extra
        // "stats/x", which matches no sub-route and so falls through to the profile branch.
        String[] parts = path.split("/", 2);
        String route = parts[0];
        String extra = parts.length > 1 ? parts[1] : null;

        // The fixed route words are matched before default. A player whose name equals one of them
        // can only be reached here by UUID.
        switch (route) {
            case "list" -> {
                // Every listing route checks its own switch first. A disabled route answers 403
                // through sendDisabled and returns before any server state is read.
                if (!config.isEndpointRouteEnabled("players", "list")) { sendDisabled(ctx); return; }
                
                List<Map<String, Object>> list = new ArrayList<>();
                
                try {
                    // Discover players from the playerdata folder of the first world
                    World world = Bukkit.getWorlds().get(0);
                    // Scans the first loaded world's playerdata folder, which holds one .dat file
                    // per player with saved data. If no world is loaded, get(0) throws; the outer
                    // catch logs a warning and the fallback below runs.
                    File playerDataDir = new File(world.getWorldFolder(), "playerdata");

                    if (playerDataDir.exists() && playerDataDir.isDirectory()) {
                        // listFiles returns null when the folder cannot be read, which the check
                        // below guards against.
                        File[] files = playerDataDir.listFiles((dir, name) -> name.endsWith(".dat"));
                        if (files != null) {
                            for (File file : files) {
                                String fileName = file.getName();
                                if (!fileName.endsWith(".dat")) continue;
                                try {
                                    // The file name without ".dat" must parse as a UUID. A name
                                    // that doesn't parse throws inside this inner try and that
                                    // file is skipped, so one stray file does not stop the scan.
                                    String uuidStr = fileName.substring(0, fileName.lastIndexOf(".dat"));
                                    UUID uuid = UUID.fromString(uuidStr);
                                    OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
                                    String name = op.getName();
                                    // When the server has no cached name, a placeholder is built
                                    // from the first eight characters of the UUID text, which are
                                    // its first hex group.
                                    if (name == null) name = "Player_" + uuidStr.substring(0, 8);

                                    Map<String, Object> m = new HashMap<>();
                                    m.put("name", name);
                                    m.put("uuid", uuidStr);
                                    m.put("online", op.isOnline());
                                    // The banned flag here asks only banManager. The profile's
                                    // status block also checks the server's own ban state.
                                    m.put("banned", banManager.isBanned(uuid));
                                    m.put("whitelisted", op.isWhitelisted());
                                    m.put("op", op.isOp());
                                    list.add(m);
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                } catch (Exception e) {
                    Bukkit.getLogger().warning("[CoreLink] Error sourcing playerdata: " + e.getMessage());
                }

                // Fall back to the server's known offline players
                if (list.isEmpty()) {
                    for (OfflinePlayer p : Bukkit.getOfflinePlayers()) {
                        Map<String, Object> m = new HashMap<>();
                        m.put("name", p.getName() != null ? p.getName() : "Unknown");
                        m.put("uuid", p.getUniqueId().toString());
                        m.put("online", p.isOnline());
                        list.add(m);
                    }
                }
                
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok(list));
            }
            case "online" -> {
                if (!config.isEndpointRouteEnabled("players", "online")) { sendDisabled(ctx); return; }
                // Covers only players connected right now. Ping is the server's current latency
                // figure for each one.
                List<Map<String, Object>> list = Bukkit.getOnlinePlayers().stream().map(p -> {
                    Map<String, Object> m = new HashMap<>();
                    m.put("name", p.getName());
                    m.put("uuid", p.getUniqueId().toString());
                    m.put("ping", p.getPing());
                    return m;
                }).collect(Collectors.toList());
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok(list));
            }
            case "offline" -> {
                if (!config.isEndpointRouteEnabled("players", "offline")) { sendDisabled(ctx); return; }
                // Keeps every known player who is not connected. Names the server never cached are
                // reported as "Unknown".
                List<Map<String, ?>> list = Arrays.stream(Bukkit.getOfflinePlayers())
                    .filter(p -> !p.isOnline())
                    .map(p -> {
                        Map<String, Object> m = new HashMap<>();
                        m.put("name", p.getName() != null ? p.getName() : "Unknown");
                        m.put("uuid", p.getUniqueId().toString());
                        return m;
                    }).collect(Collectors.toList());
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok(list));
            }
            case "banned" -> {
                if (!config.isEndpointRouteEnabled("players", "banned")) { sendDisabled(ctx); return; }
                
                // Collect bans from ALL sources: Vanilla (Name) and CoreLink (UUID)
                Set<String> processedUuids = new HashSet<>();
                // Bans are merged in two passes, and processedUuids links them. Each name ban is
                // first resolved to a UUID and recorded. A CoreLink ban for a UUID already
                // recorded is then skipped, so a player banned both ways appears once, with the
                // vanilla reason.
                List<Map<String, String>> resultRows = new ArrayList<>();
                
                // 1. Vanilla Name bans
                Bukkit.getBanList(BanList.Type.NAME).getBanEntries().forEach(e -> {
                    Map<String, String> m = new HashMap<>();
                    // For name bans the target is the banned name. A missing reason becomes "" so
                    // the field is always a string. These rows have no "by" key.
                    m.put("name", e.getTarget());
                    m.put("reason", e.getReason() != null ? e.getReason() : "");
                    // Try to resolve UUID for these too
                    OfflinePlayer op = Bukkit.getOfflinePlayer(e.getTarget());
                    String uuidStr = op.getUniqueId().toString();
                    m.put("uuid", uuidStr);
                    // Records the resolved UUID so that the second pass can recognise the same
                    // player.
                    processedUuids.add(uuidStr);
                    resultRows.add(m);
                });
                
                // 2. CoreLink UUID-based bans
                banManager.getAllBans().forEach(b -> {
                    String uuid = b.get("uuid");
                    // Only CoreLink bans with no matching name ban add a row. These rows also
                    // carry "by", the value stored with the ban.
                    if (!processedUuids.contains(uuid)) {
                        Map<String, String> m = new HashMap<>();
                        m.put("uuid", uuid);
                        m.put("reason", b.get("reason"));
                        m.put("by", b.get("by"));
                        
                        // We need a name for consistency
                        OfflinePlayer op = Bukkit.getOfflinePlayer(UUID.fromString(uuid));
                        // Looks up the name by UUID so every row has the same name, uuid and
                        // reason fields as the vanilla rows.
                        m.put("name", op.getName() != null ? op.getName() : "Unknown");
                        resultRows.add(m);
                    }
                });
                
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok(resultRows));
            }
            case "whitelist-add" -> {
                if (!config.isEndpointRouteEnabled("players", "whitelist-add")) { sendDisabled(ctx); return; }
                // The body is parsed only when it is valid JSON; otherwise it counts as an empty
                // object. A missing "player" field yields "", which setWhitelisted ignores.
                String body = bodyStr(req);
                JsonObject j = JsonUtil.isValidJson(body) ? JsonUtil.parseObject(body) : new JsonObject();
                String name = j.has("player") ? j.get("player").getAsString() : "";
                // The change is handed to ThreadUtil.sync. The reply that follows is built from
                // the name as given and does not depend on the outcome of setWhitelisted.
                ThreadUtil.sync(() -> setWhitelisted(name, true));
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Added " + name + " to whitelist"));
            }
            case "whitelist-remove" -> {
                if (!config.isEndpointRouteEnabled("players", "whitelist-remove")) { sendDisabled(ctx); return; }
                String body = bodyStr(req);
                JsonObject j = JsonUtil.isValidJson(body) ? JsonUtil.parseObject(body) : new JsonObject();
                String name = j.has("player") ? j.get("player").getAsString() : "";
                // Same flow as whitelist-add, with the flag set to false.
                ThreadUtil.sync(() -> setWhitelisted(name, false));
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Removed " + name + " from whitelist"));
            }
            case "whitelist-list" -> {
                if (!config.isEndpointRouteEnabled("players", "whitelist-list")) { sendDisabled(ctx); return; }
                // Lists the server's current whitelist. Entries with no cached name are reported
                // as "Unknown".
                List<Map<String, String>> wl = Bukkit.getWhitelistedPlayers().stream().map(p -> {
                    Map<String, String> m = new HashMap<>();
                    m.put("name", p.getName() != null ? p.getName() : "Unknown");
                    m.put("uuid", p.getUniqueId().toString());
                    return m;
                }).collect(Collectors.toList());
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok(wl));
            }
            default -> {
                String identifier = route;
                // The route is empty when the URI is just "/api/players" or "/api/players/", so
                // there is no identifier to look up.
                if (identifier.isEmpty()) { ApiRouter.sendJson(ctx, 404, ApiResponse.error("Not found")); return; }
                
                // The sub-route decides the action, and a null extra (no second segment) falls
                // through to the profile. Only the message and profile branches check a route
                // switch. The stats, history, inventory, location, permissions and punishments
                // branches call their senders directly.
                if ("message".equals(extra)) {
                    if (!config.isEndpointRouteEnabled("players", "message")) { sendDisabled(ctx); return; }
                    String body = bodyStr(req);
                    JsonObject j = JsonUtil.isValidJson(body) ? JsonUtil.parseObject(body) : new JsonObject();
                    String msg = j.has("message") ? j.get("message").getAsString() : "";
                    // The lookup runs inside the task together with the send. An unknown or
                    // offline target does nothing, yet the reply below still says the message was
                    // sent.
                    ThreadUtil.sync(() -> {
                        Player target = findPlayer(identifier);
                        if (target != null) {
                            target.sendMessage(msg);
                            // Fade-in, stay and fade-out are in ticks. At 20 ticks per second
                            // these are 0.5 s, 3.5 s and 1 s.
                            target.sendTitle("§bMessage", msg, 10, 70, 20);
                        }
                    });
                    ApiRouter.sendJson(ctx, 200, ApiResponse.ok("Message sent"));
                } else if ("stats".equals(extra)) {
                    sendPlayerStats(ctx, identifier);
                } else if ("history".equals(extra)) {
                    sendPlayerHistory(ctx, identifier);
                } else if ("inventory".equals(extra)) {
                    sendPlayerInventory(ctx, identifier);
                } else if ("location".equals(extra)) {
                    sendPlayerLocation(ctx, identifier);
                } else if ("permissions".equals(extra)) {
                    sendPlayerPermissions(ctx, identifier);
                } else if ("punishments".equals(extra)) {
                    sendPlayerPunishments(ctx, identifier);
                } else {
                    if (!config.isEndpointRouteEnabled("players", "profile")) { sendDisabled(ctx); return; }
                    sendDetailedProfile(ctx, identifier);
                }
            }
        }
    }

    /**
     * Builds the full profile as nested identity, status, location, connection and playtime maps.
     * Here the envelope is built by hand instead of with ApiResponse.ok, so it can add
     * meta.requestedAt as an ISO-8601 instant.
     */
    private void sendDetailedProfile(ChannelHandlerContext ctx, String id) {
        OfflinePlayer op = resolveOfflinePlayer(id);
        if (op == null) {
            ApiRouter.sendJson(ctx, 404, ApiResponse.error("Player not found"));
            return;
        }

        Map<String, Object> root = new HashMap<>();
        
        // Identity
        Map<String, Object> identity = new HashMap<>();
        identity.put("uuid", op.getUniqueId().toString());
        identity.put("name", op.getName());
        
        // firstJoin and lastSeen come from the plugin's stored JSON record for this UUID. Each is
        // copied only when present.
        JsonObject offlineData = CoreLinkPlugin.getInstance().getPlayerDataManager().getPlayerData(op.getUniqueId());
        if (offlineData.has("firstJoin")) identity.put("firstJoin", offlineData.get("firstJoin").getAsString());
        if (offlineData.has("lastSeen")) identity.put("lastSeen", offlineData.get("lastSeen").getAsString());
        
        // getPlayer is non-null only while the player is online. Every live-only field below
        // (health, location, connection) depends on it.
        Player p = op.getPlayer();
        if (p != null) identity.put("displayName", p.getDisplayName());
        root.put("identity", identity);

        // Status
        Map<String, Object> status = new HashMap<>();
        status.put("online", op.isOnline());
        // A player counts as banned if either the server or CoreLink's BanManager says so.
        status.put("banned", op.isBanned() || banManager.isBanned(op.getUniqueId()));
        status.put("whitelisted", op.isWhitelisted());
        status.put("op", op.isOp());
        
        if (p != null) {
            status.put("gamemode", p.getGameMode().name());
            status.put("health", p.getHealth());
            status.put("maxHealth", p.getMaxHealth());
            status.put("foodLevel", p.getFoodLevel());
            status.put("level", p.getLevel());
            status.put("exp", p.getExp());
            status.put("ping", p.getPing());
        }
        root.put("status", status);

        // Location
        if (p != null) {
            Map<String, Object> loc = new HashMap<>();
            Location l = p.getLocation();
            loc.put("world", l.getWorld().getName());
            // Rounds to two decimals. For example 12.3456 * 100 = 1234.56, which rounds to 1235,
            // and 1235 / 100.0 = 12.35.
            loc.put("x", Math.round(l.getX() * 100.0)/100.0);
            loc.put("y", Math.round(l.getY() * 100.0)/100.0);
            loc.put("z", Math.round(l.getZ() * 100.0)/100.0);
            loc.put("yaw", l.getYaw());
            loc.put("pitch", l.getPitch());
            loc.put("biome", l.getBlock().getBiome().name());
            root.put("location", loc);

            // Connection
            Map<String, Object> conn = new HashMap<>();
            String ip = p.getAddress() != null ? p.getAddress().getAddress().getHostAddress() : "unknown";
            conn.put("ip", ip);
            try {
                // The reverse DNS lookup can be slow. If it throws, the hostname falls back to the
                // plain IP text.
                conn.put("hostname", p.getAddress() != null ? p.getAddress().getAddress().getCanonicalHostName() : "unknown");
            } catch (Exception e) { conn.put("hostname", ip); }
            // Throwable is caught so that an error from an API without this method also falls back
            // to "unknown" instead of failing the request.
            try { conn.put("clientBrand", p.getClientBrandName()); } catch (Throwable t) { conn.put("clientBrand", "unknown"); }
            root.put("connection", conn);

            // Playtime
            long ticks = p.getStatistic(Statistic.PLAY_ONE_MINUTE);
            root.put("playtime", ticks / 20);
        } else {
            // Try to get playtime for offline
            try {
                // Reading an offline player's statistics can throw. In that case playtime is
                // reported as 0.
                long ticks = op.getStatistic(Statistic.PLAY_ONE_MINUTE);
                root.put("playtime", ticks / 20);
            } catch (Exception e) { root.put("playtime", 0); }
        }

        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("data", root);
        Map<String, Object> meta = new HashMap<>();
        meta.put("requestedAt", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
        response.put("meta", meta);

        ApiRouter.sendJson(ctx, 200, response);
    }

    /**
     * Collects the player's statistics one category at a time. The null category gathers the
     * untyped counters under "minecraft:custom".
     */
    private void sendPlayerStats(ChannelHandlerContext ctx, String id) {
        OfflinePlayer op = resolveOfflinePlayer(id);
        if (op == null) {
            ApiRouter.sendJson(ctx, 404, ApiResponse.error("Player not found"));
            return;
        }

        Map<String, Object> stats = new HashMap<>();
        
        // Capture all categories
        addStatIfNotEmpty(stats, op, "minecraft:custom", null);
        addStatIfNotEmpty(stats, op, "minecraft:mined", Statistic.MINE_BLOCK);
        addStatIfNotEmpty(stats, op, "minecraft:crafted", Statistic.CRAFT_ITEM);
        addStatIfNotEmpty(stats, op, "minecraft:used", Statistic.USE_ITEM);
        addStatIfNotEmpty(stats, op, "minecraft:broken", Statistic.BREAK_ITEM);
        addStatIfNotEmpty(stats, op, "minecraft:picked_up", Statistic.PICKUP);
        addStatIfNotEmpty(stats, op, "minecraft:dropped", Statistic.DROP);
        addStatIfNotEmpty(stats, op, "minecraft:killed", Statistic.KILL_ENTITY);
        addStatIfNotEmpty(stats, op, "minecraft:killed_by", Statistic.ENTITY_KILLED_BY);
        
        ApiRouter.sendJson(ctx, 200, ApiResponse.ok(stats));
    }

    /**
     * A category is added only when it has at least one positive value, so categories with no
     * values are left out of the response entirely.
     */
    private void addStatIfNotEmpty(Map<String, Object> stats, OfflinePlayer op, String key, Statistic cat) {
        Map<String, Integer> data = getStatsByCategory(op, cat);
        if (!data.isEmpty()) stats.put(key, data);
    }

    private Map<String, Integer> getStatsByCategory(OfflinePlayer op, Statistic cat) {
        Map<String, Integer> map = new HashMap<>();
        // Online players are read from the live Player and offline players from their saved
        // statistics. The extra null check covers a player reported online whose Player object is
        // not available.
        boolean isOnline = op.isOnline() && op.getPlayer() != null;
        
        if (cat == null) {
            for (Statistic s : Statistic.values()) {
                if (s.getType() == Statistic.Type.UNTYPED) {
                    try {
                        int val = isOnline ? op.getPlayer().getStatistic(s) : op.getStatistic(s);
                        // Keys are the lower-cased enum names with a "minecraft:" prefix. Zero
                        // values are skipped, and any statistic that throws is ignored.
                        if (val > 0) map.put("minecraft:" + s.name().toLowerCase(), val);
                    } catch (Exception ignored) {}
                }
            }
        } else if (cat.getType() == Statistic.Type.BLOCK || cat.getType() == Statistic.Type.ITEM) {
            // Every Material is tried against the category. Those the category does not accept
            // throw and are skipped, so only valid, positive entries remain. The loop covers all
            // materials once for each block or item category.
            for (Material m : Material.values()) {
                try {
                    int val = isOnline ? op.getPlayer().getStatistic(cat, m) : op.getStatistic(cat, m);
                    if (val > 0) map.put("minecraft:" + m.name().toLowerCase(), val);
                } catch (Exception ignored) {}
            }
        } else if (cat.getType() == Statistic.Type.ENTITY) {
            // The same probing is used for entity categories, once for each EntityType.
            for (EntityType t : EntityType.values()) {
                try {
                    int val = isOnline ? op.getPlayer().getStatistic(cat, t) : op.getStatistic(cat, t);
                    if (val > 0) map.put("minecraft:" + t.name().toLowerCase(), val);
                } catch (Exception ignored) {}
            }
        }
        return map;
    }

    private void sendPlayerHistory(ChannelHandlerContext ctx, String id) {
        OfflinePlayer op = resolveOfflinePlayer(id);
        if (op == null) {
            ApiRouter.sendJson(ctx, 404, ApiResponse.error("Player not found"));
            return;
        }
        JsonObject data = CoreLinkPlugin.getInstance().getPlayerDataManager().getPlayerData(op.getUniqueId());
        // Returns the stored "history" element as is, or an empty object when the record has none.
        ApiRouter.sendJson(ctx, 200, ApiResponse.ok(data.has("history") ? data.get("history") : new JsonObject()));
    }

    /**
     * For an online player this is a live snapshot; for an offline player it is only what the
     * plugin stored.
     */
    private void sendPlayerInventory(ChannelHandlerContext ctx, String id) {
        OfflinePlayer op = resolveOfflinePlayer(id);
        if (op == null) {
            ApiRouter.sendJson(ctx, 404, ApiResponse.error("Player not found"));
            return;
        }

        Player p = op.getPlayer();
        Map<String, Object> data = new HashMap<>();
        
        if (p != null) {
            // Online: Snapshot
            List<Map<String, Object>> items = new ArrayList<>();
            ItemStack[] contents = p.getInventory().getContents();
            for (int i = 0; i < contents.length; i++) {
                // Empty and air slots are skipped. Each kept item records its index in the
                // contents array as "slot".
                if (contents[i] != null && contents[i].getType() != Material.AIR) items.add(serializeItem(i, contents[i]));
            }
            data.put("inventory", items);
            
            Map<String, Object> armor = new HashMap<>();
            // Armour and off-hand pass slot -1, so their maps have no "slot" key. An empty piece
            // is serialized as null.
            armor.put("helmet", serializeItem(-1, p.getInventory().getHelmet()));
            armor.put("chestplate", serializeItem(-1, p.getInventory().getChestplate()));
            armor.put("leggings", serializeItem(-1, p.getInventory().getLeggings()));
            armor.put("boots", serializeItem(-1, p.getInventory().getBoots()));
            data.put("armor", armor);
            
            data.put("offhand", serializeItem(-1, p.getInventory().getItemInOffHand()));
            
            List<Map<String, Object>> ecItems = new ArrayList<>();
            ItemStack[] ecContents = p.getEnderChest().getContents();
            for (int i = 0; i < ecContents.length; i++) {
                if (ecContents[i] != null && ecContents[i].getType() != Material.AIR) ecItems.add(serializeItem(i, ecContents[i]));
            }
            data.put("enderChest", ecItems);
            
            // Adds a Base64 copy of the whole inventory next to the readable lists;
            // serializeInventoryToBase64 defines its format.
            data.put("serialized", serializeInventoryToBase64(p.getInventory()));
            ApiRouter.sendJson(ctx, 200, ApiResponse.ok(data));
        } else {
            // Offline: Check PlayerDataManager
            JsonObject saved = CoreLinkPlugin.getInstance().getPlayerDataManager().getPlayerData(op.getUniqueId());
            if (saved.has("inventory")) {
                // Offline players get the stored "inventory" element unchanged, so its shape
                // depends on what was saved.
                ApiRouter.sendJson(ctx, 200, ApiResponse.ok(saved.get("inventory")));
            } else {
                ApiRouter.sendJson(ctx, 404, ApiResponse.error("Inventory snapshot not available for offline player"));
            }
        }
    }

    /**
     * Returns null for a null or air stack. The "nbt" map always exists but holds only a custom
     * display name and the enchantments.
     */
    private Map<String, Object> serializeItem(int slot, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return null;
        Map<String, Object> m = new HashMap<>();
        if (slot >= 0) m.put("slot", slot);
        m.put("material", item.getType().name());
        m.put("amount", item.getAmount());
        
        Map<String, Object> nbt = new HashMap<>();
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) nbt.put("customName", meta.getDisplayName());
            
            if (meta.hasEnchants()) {
                List<Map<String, Object>> enchants = new ArrayList<>();
                for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                    Map<String, Object> enchant = new HashMap<>();
                    // Uses only the key part of the enchantment's namespaced key, such as
                    // "sharpness" without its namespace, together with its level.
                    enchant.put("id", entry.getKey().getKey().getKey());
                    enchant.put("lvl", entry.getValue());
                    enchants.add(enchant);
                }
                nbt.put("enchants", enchants);
            }
        }
        m.put("nbt", nbt);
        return m;
    }

    /**
     * Writes the inventory size first and then one object per slot, empty slots included. Any
     * reader must read the size and then that many objects in the same order. Any failure produces
     * "".
     */
    private String serializeInventoryToBase64(Inventory inv) {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();
             BukkitObjectOutputStream data = new BukkitObjectOutputStream(os)) {
            data.writeInt(inv.getSize());
            for (int i = 0; i < inv.getSize(); i++) data.writeObject(inv.getItem(i));
            // Push buffered object data into the byte stream before reading it
            data.flush();
            return Base64.getEncoder().encodeToString(os.toByteArray());
        } catch (Exception e) { return ""; }
    }

    /**
     * Unlike the profile, this returns coordinates unrounded. It answers 404 both when the player
     * is unknown and when they are offline.
     */
    private void sendPlayerLocation(ChannelHandlerContext ctx, String id) {
        OfflinePlayer op = resolveOfflinePlayer(id);
        Player p = op != null ? op.getPlayer() : null;
        
        if (p == null) {
            ApiRouter.sendJson(ctx, 404, ApiResponse.error("Player offline or not found"));
            return;
        }
        Location l = p.getLocation();
        Map<String, Object> loc = new HashMap<>();
        loc.put("world", l.getWorld().getName());
        Map<String, Object> coords = new HashMap<>();
        coords.put("x", l.getX()); coords.put("y", l.getY()); coords.put("z", l.getZ());
        loc.put("coordinates", coords);
        Map<String, Object> rot = new HashMap<>();
        rot.put("yaw", l.getYaw()); rot.put("pitch", l.getPitch());
        loc.put("rotation", rot);
        loc.put("biome", l.getBlock().getBiome().name());
        
        ApiRouter.sendJson(ctx, 200, ApiResponse.ok(loc));
    }

    private void sendPlayerPermissions(ChannelHandlerContext ctx, String id) {
        OfflinePlayer op = resolveOfflinePlayer(id);
        if (op == null) {
            ApiRouter.sendJson(ctx, 404, ApiResponse.error("Player not found"));
            return;
        }
        
        // The permissions the server grants an online player; an offline player's cannot be
        // evaluated, so the list stays empty. No permission plugin is queried, so there are no groups.
        List<String> granted = new ArrayList<>();
        Player p = op.getPlayer();
        if (p != null) {
            for (PermissionAttachmentInfo info : p.getEffectivePermissions()) {
                // Only permissions set to true are listed; entries set to false are left out.
                if (info.getValue()) granted.add(info.getPermission());
            }
        }
        Map<String, Object> perms = new HashMap<>();
        // The group fields have fixed values ("default" and an empty list).
        perms.put("primaryGroup", "default");
        perms.put("groups", new ArrayList<String>());
        perms.put("permissions", granted);
        
        ApiRouter.sendJson(ctx, 200, ApiResponse.ok(perms));
    }

    private void sendPlayerPunishments(ChannelHandlerContext ctx, String id) {
        OfflinePlayer op = resolveOfflinePlayer(id);
        if (op == null) {
            ApiRouter.sendJson(ctx, 404, ApiResponse.error("Player not found"));
            return;
        }
        
        Map<String, Object> punishments = new HashMap<>();
        
        // Pull from storage: the player's JSON record (local) or the punishment history (mongodb)
        List<Map<String, Object>> history = CoreLinkPlugin.getInstance().getStorageManager().getStorage()
                .getPunishmentHistory(op.getUniqueId());
        
        List<Map<String, Object>> bans = new ArrayList<>();
        List<Map<String, Object>> mutes = new ArrayList<>();
        List<Map<String, Object>> warns = new ArrayList<>();
        
        for (Map<String, Object> m : history) {
            // The type is compared case-insensitively. A missing type becomes the text "null", so
            // entries without a type, or with any other type, land in no list.
            String type = String.valueOf(m.get("type")).toLowerCase();
            if (type.equals("ban")) bans.add(m);
            else if (type.equals("mute")) mutes.add(m);
            else if (type.equals("warn")) warns.add(m);
        }
        
        punishments.put("bans", bans);
        punishments.put("mutes", mutes);
        punishments.put("warnings", warns);
        // Kicks are always returned as an empty list.
        punishments.put("kicks", new ArrayList<>());
        
        ApiRouter.sendJson(ctx, 200, ApiResponse.ok(punishments));
    }

    /**
     * Text that parses as a UUID is looked up by UUID. Anything else is treated as a player name.
     */
    private OfflinePlayer resolveOfflinePlayer(String id) {
        try {
            return Bukkit.getOfflinePlayer(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            return Bukkit.getOfflinePlayer(id);
        }
    }

    /**
     * Builds a PlayerData only for a player who is online now, found through findPlayer; otherwise
     * it returns null. online is always true, and world falls back to "unknown" when the location
     * has no world.
     */
    private PlayerData buildPlayerData(String identifier) {
        Player p = findPlayer(identifier);
        if (p == null) return null;
        PlayerData pd = new PlayerData();
        pd.name = p.getName();
        pd.uuid = p.getUniqueId().toString();
        pd.ip = p.getAddress() != null ? p.getAddress().getAddress().getHostAddress() : "unknown";
        pd.gamemode = p.getGameMode().name();
        pd.health = p.getHealth();
        pd.foodLevel = p.getFoodLevel();
        pd.level = p.getLevel();
        pd.exp = p.getExp();
        Location loc = p.getLocation();
        pd.world = loc.getWorld() != null ? loc.getWorld().getName() : "unknown";
        pd.x = loc.getX();
        pd.y = loc.getY();
        pd.z = loc.getZ();
        pd.online = true;
        pd.op = p.isOp();
        pd.banned = p.isBanned() || banManager.isBanned(p.getUniqueId());
        pd.whitelisted = p.isWhitelisted();
        return pd;
    }

    /**
     * Finds only players who are connected right now; an offline or unknown identifier gives null.
     */
    private Player findPlayer(String identifier) {
        // Try UUID first, then name
        try {
            return Bukkit.getPlayer(UUID.fromString(identifier));
        } catch (IllegalArgumentException e) {
            return Bukkit.getPlayerExact(identifier);
        }
    }

    private void sendDisabled(ChannelHandlerContext ctx) {
        ApiRouter.sendJson(ctx, 403, ApiResponse.error("Route disabled"));
    }

    /**
     * A null or empty name is a no-op. Errors are logged rather than thrown, so the task run
     * through ThreadUtil.sync never fails.
     */
    private void setWhitelisted(String name, boolean value) {
        if (name == null || name.isEmpty()) return;
        try {
            Bukkit.getOfflinePlayer(name).setWhitelisted(value);
        } catch (Exception e) {
            Bukkit.getLogger().warning("[CoreLink] Error updating whitelist: " + e.getMessage());
        }
    }

    private String bodyStr(FullHttpRequest req) {
        // Decodes the whole request body as UTF-8 text.
        return req.content().toString(StandardCharsets.UTF_8);
    }
}
