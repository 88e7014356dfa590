/*
 * Carries out moderation actions for a caller that supplies the actor and target details. Bans and
 * mutes go to the plugin's ban and mute managers, and freezes go to the freeze manager. Kicks and
 * warnings act on the online player and are announced through the chat broadcaster when one
 * exists. Each method fetches its collaborators from the plugin at call time, so those managers
 * must exist before any action runs. Warnings are stored on a background task, which then starts
 * the escalation check.
 */
package com.fentelix.corelink.manager;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.mute.MuteManager;
import com.fentelix.corelink.util.ThreadUtil;

import java.util.List;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class ActionManager {
    private final CoreLinkPlugin plugin;

    public ActionManager(CoreLinkPlugin plugin) {
        this.plugin = plugin;
    }

    // --- BAN ---
    public void ban(String senderName, String targetName, UUID targetUuid, String duration, String reason) {
        // A result of -1 from parseDuration is passed through unchanged and means a permanent ban.
        long durationMs = parseDuration(duration);
        plugin.getBanManager().ban(targetUuid, durationMs, reason, senderName);
    }

    public void unban(String actor, String targetName) {
        // The name is resolved to a UUID through Bukkit. The name is also pardoned in Bukkit's own
        // name ban list, so an entry made outside the ban manager is lifted too.
        OfflinePlayer op = Bukkit.getOfflinePlayer(targetName);
        plugin.getBanManager().unban(op.getUniqueId());
        // Also pardon the name in Bukkit's ban list
        Bukkit.getBanList(BanList.Type.NAME).pardon(targetName);
    }

    /**
     * Digits are taken from the whole string and the last character picks the unit: "30m" →
     * 1,800,000 ms, "2d" → 172,800,000 ms. "1h30m" is "1h" plus "30m", 90 minutes. Suffixes are
     * case-sensitive, so "2D" counts as minutes. Input with no digits fails to parse and becomes
     * -1, which means permanent. Large values are not checked for overflow.
     */
    private long parseDuration(String duration) {
        if (duration == null || duration.equalsIgnoreCase("perm") || duration.equalsIgnoreCase("permanent")) return -1L;
        // Splits at the first point where a letter is followed by a digit, with at most two
        // pieces: "1h30m10s" becomes "1h" and "30m10s", and the second piece is split again by the
        // recursive call.
        String[] parts = duration.split("(?<=[a-zA-Z])(?=[0-9])", 2);
        if (parts.length == 2) {
            long first = parseDuration(parts[0].trim()), rest = parseDuration(parts[1].trim());
            // If either piece is unparseable, the whole duration becomes permanent rather than the
            // sum of what did parse.
            return first < 0 || rest < 0 ? -1L : first + rest;
        }
        long v;
        try {
            v = Long.parseLong(duration.replaceAll("[^0-9]", ""));
            if (duration.endsWith("s")) return v * 1000L;
            if (duration.endsWith("m")) return v * 60 * 1000L;
            if (duration.endsWith("h")) return v * 60 * 60 * 1000L;
            if (duration.endsWith("d")) return v * 24 * 60 * 60 * 1000L;
        } catch (Exception e) { return -1L; }
        // Reached when the last character is not s, m, h or d, as with "10" or "10w", which are
        // both read as 10 minutes.
        return v * 60 * 1000L; // default to minutes
    }

    // --- MUTE ---
    public void mute(String actor, UUID uuid, String name, long durationMs, String reason) {
        MuteManager mm = plugin.getMuteManager();
        // If the player is already muted, the call returns without changing anything, so muting
        // again does not replace the duration or reason.
        if (mm.isMuted(uuid)) return;
        mm.mute(uuid, durationMs, reason, actor);
    }

    public void unmute(String actor, UUID uuid, String name) {
        plugin.getMuteManager().unmute(uuid);
    }

    // --- KICK ---
    public void kick(String actor, UUID uuid, String name, String reason) {
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) {
            String kickMsg = getKickMessage(actor, reason);
            // The kick message is built first on the calling thread, and only the kick itself is
            // handed to ThreadUtil.sync.
            ThreadUtil.sync(() -> p.kickPlayer(kickMsg));
        }
        // The kick is announced even when the player is not online and no kick took place.
        if (plugin.getChatBroadcaster() != null) {
            plugin.getChatBroadcaster().broadcastPunishment("kick", name, uuid != null ? uuid.toString() : null, actor, reason, null);
        }
    }

    /**
     * Each configured layout line has its operator and reason placeholders filled in, with a null
     * actor shown as Console, and its & color codes translated. The lines are then joined with
     * newlines, and trim drops the last one. An empty layout falls back to the built-in two-line
     * message.
     */
    private String getKickMessage(String actor, String reason) {
        FileConfiguration messages = plugin.getConfigManager().getMessages();
        List<String> layout = messages.getStringList("kicks.layout");
        if (layout == null || layout.isEmpty()) return "§cYou have been kicked.\n§7Reason: §f" + reason;

        StringBuilder sb = new StringBuilder();
        for (String line : layout) {
            sb.append(ChatColor.translateAlternateColorCodes('&', line
                    .replace("%OPERATOR%", actor != null ? actor : "Console")
                    .replace("%REASON%", reason)
            )).append("\n");
        }
        return sb.toString().trim();
    }

    // --- WARN ---
    public void warn(String actor, UUID uuid, String name, String reason) {
        // The warning is saved before the punishment record and before checkAndEscalate, so the
        // escalation count already includes this warning.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.getStorageManager().getStorage().saveWarn(uuid, reason, actor);
            plugin.getStorageManager().getStorage().addPunishmentRecord(uuid, "WARN", reason, actor);
            plugin.getEscalationManager().checkAndEscalate(uuid, name);
        });
        // The player is told straight away and does not wait for the storage task. The title
        // numbers are fade-in, stay and fade-out times in ticks.
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) {
            p.sendMessage("");
            p.sendMessage("§c§lYou have been warned!");
            p.sendMessage("§7Reason: §f" + reason);
            p.sendMessage("§7Action By: §f" + actor);
            p.sendMessage("");
            p.sendTitle("§c§lWARNING", "§7" + reason, 10, 70, 20);
        }
        if (plugin.getChatBroadcaster() != null) {
            plugin.getChatBroadcaster().broadcastPunishment("warn", name, uuid != null ? uuid.toString() : null, actor, reason, null);
        }
    }

    // --- FREEZE ---
    public void freeze(String actor, UUID uuid, String name) {
        // Only an online player can be frozen or unfrozen; for an offline UUID both methods do
        // nothing.
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) {
            plugin.getFreezeManager().freeze(p);
        }
    }

    public void unfreeze(String actor, UUID uuid, String name) {
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) {
            plugin.getFreezeManager().unfreeze(p);
        }
    }
}
