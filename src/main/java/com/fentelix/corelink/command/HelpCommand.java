/*
 * Sends admins and operators a header and then one line for each fixed usage string.
 */
package com.fentelix.corelink.command;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class HelpCommand implements CommandExecutor {

    /**
     * Plain text only: the list is not built from the registered commands, so adding or renaming a
     * command needs a matching edit here.
     */
    private static final String[] USAGES = {
        "/mute <player> <duration|perm> [reason]",
        "/unmute <player>",
        "/warn <player> [reason]",
        "/ban <player> <duration|perm> [reason]",
        "/unban <player>",
        "/kick <player> [reason]",
        "/freeze <player>",
        "/unfreeze <player>",
        "/broadcast <message>",
        "/maintenance [on|off]",
        "/maintenance-whitelist <add|remove|list> [player]",
        "/pvp [on|off]",
        "/pvp-world <world> [on|off]",
        "/view-distance <distance>",
        "/simulation-distance <distance>",
        "/max-player [n]",
        "/cl-reload",
        "/cl-restart",
        "/cl-connections",
        "/cl-info",
        "/cl-help",
    };

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // The same gate as the other cl- commands, where either the permission or operator status
        // passes.
        if (!sender.hasPermission("corelink.admin") && !sender.isOp()) {
            sender.sendMessage("§cNo permission.");
            return true;
        }

        sender.sendMessage("§b§lCoreLink §7» §fCommands");
        for (String usage : USAGES) {
            // Each usage string gets the same bullet prefix, in array order.
            sender.sendMessage("§8 » §f" + usage);
        }
        return true;
    }
}
