/*
 * Handles /kick for online players only. After the permission check it finds the exact name and
 * builds a reason from the remaining arguments. The kick is then broadcast when a ChatBroadcaster
 * exists, and the player is disconnected with a screen built from the kicks.layout lines. The
 * sender last gets a configurable confirmation naming the victim and reason.
 */
package com.fentelix.corelink.command;

import com.fentelix.corelink.ws.broadcaster.ChatBroadcaster;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class KickCommand implements CommandExecutor {

    private final ChatBroadcaster chatBroadcaster;
    private final FileConfiguration messages;

    public KickCommand(ChatBroadcaster chatBroadcaster, FileConfiguration messages) {
        this.chatBroadcaster = chatBroadcaster;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("corelink.kick")) {
            // The denial is prefixed with the configured error colour, &c by default.
            sender.sendMessage(color(messages.getString("error", "&c") + "You do not have permission."));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /kick <player> [reason]");
            return true;
        }

        // getPlayerExact needs the full name, unlike prefix matching, and only finds online
        // players, so an offline name gets the not-online reply.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer " + args[0] + " is not online.");
            return true;
        }

        // The reason is every argument after the name; "/kick Steve bad words" gives "bad words".
        StringBuilder reasonBuilder = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            reasonBuilder.append(args[i]).append(" ");
        }
        String reason = reasonBuilder.toString().trim();
        // With no extra arguments the reason is the fixed default, which the broadcast, the kick
        // screen and the reply all share.
        if (reason.isEmpty()) reason = "No reason specified";

        // Sent before the kick, so the server's own kick event for the same player is the repeat
        // that ChatBroadcaster skips.
        if (chatBroadcaster != null) {
            // The broadcaster may be null, in which case only the kick happens. The last argument
            // is null because a kick has no duration.
            chatBroadcaster.broadcastPunishment("kick", target.getName(), target.getUniqueId().toString(), sender.getName(), reason, null);
        }
        // The sender's name becomes %OPERATOR% on the kick screen.
        target.kickPlayer(getKickMessage(sender.getName(), reason));

        String prefix = messages.getString("prefix", "§8[§bCoreLink§8] §r");
        String successRaw = messages.getString("kicks.success", "&aKicked &c%VICTIM%&a for &e%REASON%&a.");
        sender.sendMessage(color(prefix + successRaw.replace("%VICTIM%", target.getName()).replace("%REASON%", reason)));
        return true;
    }

    /**
     * The same kick screen as ActionManager builds for /api/action/kick.
     */
    private String getKickMessage(String actor, String reason) {
        // Each layout line gets %OPERATOR% and %REASON% replaced and & codes translated, then a
        // newline is added. The final trim removes the trailing newline, along with any edge
        // whitespace.
        List<String> layout = messages.getStringList("kicks.layout");
        // With no layout configured, a two-line default screen is used.
        if (layout == null || layout.isEmpty()) return "§cYou have been kicked.\n§7Reason: §f" + reason;

        StringBuilder sb = new StringBuilder();
        for (String line : layout) {
            sb.append(color(line.replace("%OPERATOR%", actor).replace("%REASON%", reason))).append("\n");
        }
        return sb.toString().trim();
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
