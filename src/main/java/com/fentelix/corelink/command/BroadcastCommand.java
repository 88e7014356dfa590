/*
 * Handles the broadcast command: after a permission check, all arguments are joined with single
 * spaces and handed to the plugin's broadcast manager.
 */
package com.fentelix.corelink.command;

import com.fentelix.corelink.CoreLinkPlugin;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

public class BroadcastCommand implements CommandExecutor {

    private final FileConfiguration messages;

    public BroadcastCommand(FileConfiguration messages) {
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("corelink.broadcast")) {
            // The denial text is prefixed with the configured error colour, &c by default, before
            // & codes are translated.
            sender.sendMessage(color(messages.getString("error", "&c") + "You do not have permission."));
            return true;
        }

        if (args.length < 1) {
            // The usage echoes the label that was typed, so an alias shows under its own name.
            sender.sendMessage("§cUsage: /" + label + " <message...>");
            return true;
        }

        // The arguments ["Restart","in","5m"] become "Restart in 5m".
        CoreLinkPlugin.getInstance().getBroadcastManager().broadcast(String.join(" ", args));
        return true;
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
