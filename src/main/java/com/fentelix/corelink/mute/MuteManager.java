/*
 * Keeps active mutes in a memory cache keyed by player UUID, backed by plugin storage. The
 * constructor loads the stored mutes and deletes expired ones. mute updates the cache at once,
 * writes to storage on an async task, notifies the player and broadcasts. getMute expires entries
 * lazily on lookup by calling unmute. The cache map also serves as the lock that pairs cache
 * changes with storage writes, between the async save and unmute.
 */
package com.fentelix.corelink.mute;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.storage.CoreLinkStorage;
import com.fentelix.corelink.ws.broadcaster.ChatBroadcaster;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class MuteManager {
    private final CoreLinkPlugin plugin;
    private final ChatBroadcaster chatBroadcaster;
    private final FileConfiguration messages;
    
    private final Map<UUID, MuteEntry> muteCache = new ConcurrentHashMap<>();

    /**
     * An expiryTime of zero or less never expires; any other value is a wall-clock timestamp in
     * milliseconds.
     */
    public static class MuteEntry {
        private final UUID uuid;
        private final long expiryTime;
        private final String reason;
        private final String mutedBy;

        public MuteEntry(UUID uuid, long expiryTime, String reason, String mutedBy) {
            this.uuid = uuid;
            this.expiryTime = expiryTime;
            this.reason = reason;
            this.mutedBy = mutedBy;
        }

        public UUID uuid() { return uuid; }
        public long expiryTime() { return expiryTime; }
        public String reason() { return reason; }
        public String mutedBy() { return mutedBy; }
        
        public boolean isExpired() {
            return expiryTime > 0 && System.currentTimeMillis() > expiryTime;
        }
    }

    public MuteManager(CoreLinkPlugin plugin, ChatBroadcaster chatBroadcaster, FileConfiguration messages) {
        this.plugin = plugin;
        this.chatBroadcaster = chatBroadcaster;
        this.messages = messages;
        loadAllActiveMutes();
    }

    private CoreLinkStorage getStorage() {
        return plugin.getStorageManager().getStorage();
    }

    /**
     * Runs synchronously from the constructor. Each row needs the keys uuid, expiry, reason and
     * by, and expiry must be a boxed Long or the cast throws.
     */
    private void loadAllActiveMutes() {
        List<Map<String, Object>> allMutes = getStorage().getAllMutes();
        for (Map<String, Object> m : allMutes) {
            UUID uuid = UUID.fromString((String) m.get("uuid"));
            long expiryTime = (long) m.get("expiry");
            String reason = (String) m.get("reason");
            String mutedBy = (String) m.get("by");
            
            MuteEntry entry = new MuteEntry(uuid, expiryTime, reason, mutedBy);
            if (entry.isExpired()) {
                getStorage().deleteMute(uuid);
            } else {
                muteCache.put(uuid, entry);
            }
        }
    }

    public void mute(UUID uuid, long durationMs, String reason, String mutedBy) {
        // Any non-positive duration becomes -1, the permanent marker. For example, 600000 ms gives
        // now plus ten minutes.
        long expiry = durationMs > 0 ? System.currentTimeMillis() + durationMs : -1;
        MuteEntry entry = new MuteEntry(uuid, expiry, reason, mutedBy);
        
        // The cache is updated before the async write, so isMuted sees the mute at once.
        muteCache.put(uuid, entry);
        
        // Both storage writes run off the main thread, in this order, within one task. The mute row
        // is written only while this mute is still the cached one, so an unmute that came first
        // is not undone.
        Bukkit.getScheduler().runTaskAsynchronously(CoreLinkPlugin.getInstance(), () -> {
            synchronized (muteCache) {
                // This identity check also skips a stale save when a newer mute for the same
                // player has replaced this entry. The punishment record is written either way.
                if (muteCache.get(uuid) == entry) getStorage().saveMute(uuid, expiry, reason, mutedBy);
            }
            getStorage().addPunishmentRecord(uuid, "MUTE", reason, mutedBy);
        });
        
        Player online = Bukkit.getPlayer(uuid);
        // The name can be null for an unknown offline player, so the broadcast falls back to
        // "Unknown".
        String targetName = online != null ? online.getName() : Bukkit.getOfflinePlayer(uuid).getName();
        
        if (online != null) {
            sendMuteNotice(online, entry);
        }
        
        String durStr = durationMs > 0 ? formatTimeLeft(expiry) : "Permanent";
        
        if (chatBroadcaster != null) {
            chatBroadcaster.broadcastPunishment("mute", targetName != null ? targetName : "Unknown", uuid.toString(), mutedBy, reason, durStr);
        }
    }

    /**
     * The cache removal and the row delete happen under one lock, so the async save in mute cannot
     * land between them. The delete runs on the calling thread. getMute also calls this method for
     * expired mutes, which are then broadcast as a manual unmute as well.
     */
    public void unmute(UUID uuid) {
        synchronized (muteCache) {
            muteCache.remove(uuid);
            getStorage().deleteMute(uuid);
        }
        String targetName = Bukkit.getOfflinePlayer(uuid).getName();
        
        if (chatBroadcaster != null) {
            chatBroadcaster.broadcastPunishment("unmute", targetName != null ? targetName : "Unknown", uuid.toString(), "Admin", "Manual Unmute", null);
        }
    }

    /**
     * Expiry is checked only here. An expired entry is removed through unmute and null is
     * returned, so isMuted is false from then on.
     */
    public MuteEntry getMute(UUID uuid) {
        MuteEntry entry = muteCache.get(uuid);
        if (entry != null && entry.isExpired()) {
            unmute(uuid);
            return null;
        }
        return entry;
    }

    public boolean isMuted(UUID uuid) {
        return getMute(uuid) != null;
    }

    public void sendMuteNotice(Player player, MuteEntry mute) {
        // Only an expiry of exactly -1 shows as Permanent; every other value is formatted as time
        // left.
        String durationStr = mute.expiryTime() == -1 ? "Permanent" : formatTimeLeft(mute.expiryTime());
        
        List<String> layout = messages.getStringList("mutes.layout");
        // If mutes.layout is missing or empty, one fixed line is sent. Otherwise each layout line
        // gets its placeholders filled and its & color codes translated.
        if (layout.isEmpty()) {
            player.sendMessage("§cYou are muted for " + durationStr + " by " + mute.mutedBy() + " for: " + mute.reason());
        } else {
            for (String line : layout) {
                String formattedLine = line
                    .replace("%VICTIM%", player.getName())
                    .replace("%OPERATOR%", mute.mutedBy())
                    .replace("%REASON%", mute.reason())
                    .replace("%DURATION%", durationStr);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', formattedLine));
            }
        }
        
        // MUTED Title
        player.sendTitle("§c§lMUTED", "§7Reason: " + mute.reason(), 10, 70, 20);
    }

    /**
     * The seconds left are truncated. For example, 75 s gives "1m 15s", 5400 s gives "1h 30m", and
     * 90000 s is 25 hours, which gives "1d 1h". A past expiry gives "Expired".
     */
    public static String formatTimeLeft(long expiry) {
        long left = (expiry - System.currentTimeMillis()) / 1000;
        if (left <= 0) return "Expired";
        if (left < 60) return left + "s";
        if (left < 3600) return (left / 60) + "m " + (left % 60) + "s";
        
        long hours = left / 3600;
        long days = hours / 24;
        if (days > 0) return days + "d " + (hours % 24) + "h";
        return hours + "h " + ((left % 3600) / 60) + "m";
    }
}
