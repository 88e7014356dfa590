/*
 * Turns moderation actions into punishment records sent through the ChatBroadcaster, each with a
 * type, target name, target UUID, actor, reason and optional duration. Kick events are reported
 * directly. Console and player command lines go to processCommandForPunishments, which matches the
 * lowercased first token against ban, unban, mute, unmute, warn and kick command names, plain or
 * namespaced. Player commands are filtered first, skipping any that resolve to CoreLink's own
 * registration and any the sender lacks permission for. The broadcaster is taken once in the
 * constructor, so the plugin must already hold it when this listener is built.
 */
package com.fentelix.corelink.events;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.ws.broadcaster.ChatBroadcaster;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class PunishmentListener implements Listener {

    private final CoreLinkPlugin plugin;
    private final ChatBroadcaster broadcaster;

    public PunishmentListener(CoreLinkPlugin plugin) {
        this.plugin = plugin;
        this.broadcaster = plugin.getChatBroadcaster();
    }

    // --- Real-time Player Kick Detection ---
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerKick(PlayerKickEvent e) {
        // At MONITOR with ignoreCancelled, only kicks that no other listener cancelled are
        // reported; the event does not name who kicked, so the actor is fixed to "Server" and no
        // duration is sent.
        String reason = e.getReason();
        broadcaster.broadcastPunishment("kick", e.getPlayer().getName(), e.getPlayer().getUniqueId().toString(), "Server", reason, null);
    }

    // --- Server Console Command Listener ---
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent e) {
        this.processCommandForPunishments(e.getCommand(), "Console");
    }

    // --- Online Player / Staff Command Listener ---
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        // A command the player may not run applies nothing. CoreLink's own commands check their
        // permission and send their punishment themselves once it is applied.
        String commandLine = e.getMessage().substring(1);
        // Drops the leading slash and resolves the first token; an unknown name gives null, which
        // skips both checks below and still reaches the parser.
        Command command = Bukkit.getCommandMap().getCommand(commandLine.trim().split("\\s+")[0]);
        // The identity test holds when the name resolves to the same object registered under the
        // corelink namespace, e.g. "ban" resolving to the same command as "corelink:ban"; the
        // permission test sends the player no message.
        if (command != null && (command == Bukkit.getCommandMap().getCommand("corelink:" + command.getName())
                || !command.testPermissionSilent(e.getPlayer()))) return;
        this.processCommandForPunishments(commandLine, e.getPlayer().getName());
    }

    private void processCommandForPunishments(String commandLine, String actor) {
        // Trimming and then splitting on runs of whitespace turns "ban  Steve   x" into [ban,
        // Steve, x]; only the command token is lowercased, so the target and reason keep their
        // case.
        String[] args = commandLine.trim().split("\\s+");
        if (args.length == 0) return;
        String cmd = args[0].toLowerCase();

        // 1. Bans
        if (cmd.equals("ban") || cmd.equals("minecraft:ban") || cmd.equals("tempban") ||
            cmd.equals("ipban") || cmd.equals("ban-ip") || cmd.startsWith("libertybans:ban") ||
            cmd.startsWith("litebans:ban") || cmd.startsWith("advancedban:ban") || cmd.startsWith("advancedban:tempban")) {
            // The group names differ after the colon, so at most one block fires per line; each
            // block returns without broadcasting when no target follows the command.
            if (args.length < 2) return;
            String targetName = args[1];
            String reason = buildReason(args, 2);
            // getOfflinePlayer gives a UUID for any name, so the target need not be online; no
            // duration token is parsed, so the fixed text "Permanent/Temp" is sent instead.
            OfflinePlayer op = Bukkit.getOfflinePlayer(targetName);
            String uuidStr = op.getUniqueId().toString();
            broadcaster.broadcastPunishment("ban", targetName, uuidStr, actor, reason, "Permanent/Temp");
        }

        // 2. Pardoning / Unbanning Players
        if (cmd.equals("pardon") || cmd.equals("unban") || cmd.equals("minecraft:pardon") ||
            cmd.startsWith("libertybans:unban") || cmd.startsWith("litebans:unban") || cmd.startsWith("advancedban:unban")) {
            if (args.length < 2) return;
            String targetName = args[1];
            OfflinePlayer op = Bukkit.getOfflinePlayer(targetName);
            String uuidStr = op.getUniqueId().toString();
            // Anything after the target is ignored; unbans always send a fixed reason and a null
            // duration.
            broadcaster.broadcastPunishment("unban", targetName, uuidStr, actor, "Manual Unban", null);
        }

        // 3. Player Mutes
        if (cmd.equals("mute") || cmd.equals("tempmute") || cmd.equals("ipmute") || 
            cmd.startsWith("libertybans:mute") || cmd.startsWith("litebans:mute") || 
            cmd.startsWith("advancedban:mute") || cmd.startsWith("advancedban:tempmute")) {
            if (args.length < 2) return;
            String targetName = args[1];
            String reason = buildReason(args, 2);
            OfflinePlayer op = Bukkit.getOfflinePlayer(targetName);
            String uuidStr = op.getUniqueId().toString();
            broadcaster.broadcastPunishment("mute", targetName, uuidStr, actor, reason, "Permanent/Temp");
        }

        // 4. Pardoning / Unmuting Players
        if (cmd.equals("unmute") || cmd.startsWith("libertybans:unmute") || cmd.startsWith("litebans:unmute") || cmd.startsWith("advancedban:unmute")) {
            if (args.length < 2) return;
            String targetName = args[1];
            OfflinePlayer op = Bukkit.getOfflinePlayer(targetName);
            String uuidStr = op.getUniqueId().toString();
            broadcaster.broadcastPunishment("unmute", targetName, uuidStr, actor, "Manual Unmute", null);
        }

        // 5. Warnings
        if (cmd.equals("warn") || cmd.startsWith("libertybans:warn") || cmd.startsWith("litebans:warn") || cmd.startsWith("advancedban:warn")) {
            if (args.length < 2) return;
            String targetName = args[1];
            String reason = buildReason(args, 2);
            OfflinePlayer op = Bukkit.getOfflinePlayer(targetName);
            String uuidStr = op.getUniqueId().toString();
            broadcaster.broadcastPunishment("warn", targetName, uuidStr, actor, reason, null);
        }

        // 6. Kicks via Command
        if (cmd.equals("kick") || cmd.equals("minecraft:kick") || cmd.startsWith("libertybans:kick") || 
            cmd.startsWith("litebans:kick") || cmd.startsWith("advancedban:kick")) {
            if (args.length < 2) return;
            String targetName = args[1];
            String reason = buildReason(args, 2);
            OfflinePlayer op = Bukkit.getOfflinePlayer(targetName);
            String uuidStr = op.getUniqueId().toString();
            broadcaster.broadcastPunishment("kick", targetName, uuidStr, actor, reason, null);
        }
    }

    /**
     * Joins args from startIndex onward with single spaces: [ban, Steve, x, ray] from index 2
     * gives "x ray", and [ban, Steve] gives "No reason specified".
     */
    private String buildReason(String[] args, int startIndex) {
        if (args.length <= startIndex) return "No reason specified";
        StringBuilder sb = new StringBuilder();
        for (int i = startIndex; i < args.length; i++) {
            sb.append(args[i]).append(" ");
        }
        return sb.toString().trim();
    }
}
