package com.fentelix.corelink.command;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.mute.MuteManager;
import com.fentelix.corelink.storage.CoreLinkStorage;
import com.fentelix.corelink.ws.broadcaster.ChatBroadcaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class BanManager {
    private final CoreLinkPlugin plugin;
    private final ChatBroadcaster chatBroadcaster;
    private final FileConfiguration messages;

    /**
     * In-memory view of active bans. Lookups read only this map, never storage.
     */
    private final Map<UUID, BanEntry> banCache = new ConcurrentHashMap<>();

    public static class BanEntry {
        private final UUID uuid;
        private final long expiryTime;
        private final String reason;
        private final String bannedBy;

        public BanEntry(UUID uuid, long expiryTime, String reason, String bannedBy) {
            this.uuid = uuid;
            this.expiryTime = expiryTime;
            this.reason = reason;
            this.bannedBy = bannedBy;
        }

        public UUID uuid() { return uuid; }
        public long expiryTime() { return expiryTime; }
        public String reason() { return reason; }
        public String bannedBy() { return bannedBy; }

        /**
         * Only a positive expiry can lapse. Both -1 and 0 mean the ban never expires.
         */
        public boolean isExpired() {
            return expiryTime > 0 && System.currentTimeMillis() > expiryTime;
        }
    }

    public BanManager(CoreLinkPlugin plugin, ChatBroadcaster chatBroadcaster, FileConfiguration messages) {
        this.plugin = plugin;
        this.chatBroadcaster = chatBroadcaster;
        this.messages = messages;
        // Storage must already be connected when this object is built.
        loadAllActiveBans();
    }

    private CoreLinkStorage getStorage() {
        return plugin.getStorageManager().getStorage();
    }

    /**
     * Drops stored bans that have already lapsed instead of caching them.
     */
    private void loadAllActiveBans() {
        for (Map<String, Object> b : getStorage().getAllBans()) {
            UUID uuid = UUID.fromString((String) b.get("uuid"));
            BanEntry entry = new BanEntry(uuid, (long) b.get("expiry"), (String) b.get("reason"), (String) b.get("by"));
            if (entry.isExpired()) {
                getStorage().deleteBan(uuid);
            } else {
                banCache.put(uuid, entry);
            }
        }
    }

    public void ban(UUID uuid, long durationMs, String reason, String bannedBy) {
        // Any non-positive duration becomes expiry -1, which is a permanent ban.
        long expiry = durationMs > 0 ? System.currentTimeMillis() + durationMs : -1;
        BanEntry entry = new BanEntry(uuid, expiry, reason, bannedBy);

        // The cache is updated first, so the ban holds at once; storage is written off the main
        // thread.
        banCache.put(uuid, entry);
        Bukkit.getScheduler().runTaskAsynchronously(CoreLinkPlugin.getInstance(), () -> {
            getStorage().saveBan(uuid, expiry, reason, bannedBy);
            getStorage().addPunishmentRecord(uuid, "BAN", reason, bannedBy);
        });

        Player online = Bukkit.getPlayer(uuid);
        String targetName = online != null ? online.getName() : Bukkit.getOfflinePlayer(uuid).getName();

        String durStr = durationMs > 0 ? formatTimeLeft(expiry) : "Permanent";
        if (chatBroadcaster != null) {
            chatBroadcaster.broadcastPunishment("ban", targetName != null ? targetName : "Unknown", uuid.toString(), bannedBy, reason, durStr);
        }

        if (online != null) {
            online.kickPlayer(buildBanScreen(entry));
        }
    }

    public void unban(UUID uuid) {
        banCache.remove(uuid);
        // As in MuteManager.unmute, the row is deleted on the calling thread.
        getStorage().deleteBan(uuid);
        String targetName = Bukkit.getOfflinePlayer(uuid).getName();

        if (chatBroadcaster != null) {
            chatBroadcaster.broadcastPunishment("unban", targetName != null ? targetName : "Unknown", uuid.toString(), "Admin", "Manual Unban", null);
        }
    }

    /**
     * Expiry is enforced lazily: the first lookup after a ban lapses unbans the player and
     * returns null, so the login goes through.
     */
    public BanEntry getBanInfo(UUID uuid) {
        BanEntry entry = banCache.get(uuid);
        if (entry != null && entry.isExpired()) {
            unban(uuid);
            return null;
        }
        return entry;
    }

    public boolean isBanned(UUID uuid) {
        return getBanInfo(uuid) != null;
    }

    public List<Map<String, String>> getAllBans() {
        List<Map<String, String>> list = new ArrayList<>();
        for (UUID uuid : banCache.keySet()) {
            BanEntry entry = getBanInfo(uuid);
            if (entry == null) continue;
            Map<String, String> m = new HashMap<>();
            m.put("uuid", uuid.toString());
            m.put("reason", entry.reason());
            m.put("by", entry.bannedBy());
            list.add(m);
        }
        return list;
    }

    /**
     * Same screen as the one ServerListener shows at login.
     */
    private String buildBanScreen(BanEntry entry) {
        String durStr = entry.expiryTime() == -1 ? "Permanent" : formatTimeLeft(entry.expiryTime());
        List<String> layout = messages.getStringList("bans.layout");
        if (layout.isEmpty()) {
            return "§cYou are banned from this server.\n§7Reason: §f" + entry.reason();
        }
        StringBuilder sb = new StringBuilder();
        for (String line : layout) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(ChatColor.translateAlternateColorCodes('&',
                line.replace("%DURATION%", durStr)
                    .replace("%REASON%", entry.reason())
                    .replace("%OPERATOR%", entry.bannedBy())));
        }
        return sb.toString();
    }

    public static String formatTimeLeft(long expiry) {
        return MuteManager.formatTimeLeft(expiry);
    }
}
