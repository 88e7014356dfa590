/*
 * Shows or changes the player limit held by the plugin's MaxPlayersManager, and only for senders
 * with corelink.admin. With no argument it reports the current value. With one argument it parses
 * an integer, rejects negatives and hands the value to the manager.
 */
package com.fentelix.corelink.command;

import com.fentelix.corelink.CoreLinkPlugin;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class MaxPlayerCommand implements CommandExecutor {

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("corelink.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to manage max players.");
            return true;
        }

        CoreLinkPlugin plugin = CoreLinkPlugin.getInstance();

        if (args.length == 0) {
            // The current value is read from the manager each time rather than cached by this
            // command.
            int currentMax = plugin.getMaxPlayersManager().getMaxPlayers();
            sender.sendMessage(color("&b[CoreLink] &7Current max players: &f" + currentMax));
            return true;
        }

        try {
            // Non-numeric input such as "ten", or a value outside the int range, throws
            // NumberFormatException and is reported below. Zero passes the check that follows.
            int newMax = Integer.parseInt(args[0]);
            
            if (newMax < 0) {
                sender.sendMessage(ChatColor.RED + "Max players must be 0 or greater.");
                return true;
            }

            plugin.getMaxPlayersManager().setMaxPlayers(newMax);
            sender.sendMessage(color("&b[CoreLink] &aSuccess! &7Max players set to &f" + newMax));
            sender.sendMessage(color("&8 » &7Note: This has been saved and synced to server.properties."));
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid number: " + args[0]);
        }

        return true;
    }

    private String color(String s) { 
        return ChatColor.translateAlternateColorCodes('&', s); 
    }
}
