/*
 * Reports or changes the view distance, in chunks, for all loaded worlds. With no argument it
 * shows the value of the first loaded world. With a number from 2 to 32 it applies that value to
 * every loaded world and logs who changed it.
 */
package com.fentelix.corelink.command;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

public class ViewDistanceCommand implements CommandExecutor {

    private final FileConfiguration messages;

    public ViewDistanceCommand(FileConfiguration messages) {
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("corelink.viewdistance")) {
            sender.sendMessage(color(messages.getString("error", "&c") + "You do not have permission."));
            return true;
        }

        if (args.length < 1) {
            // Only the first world in the server's list is read. After a successful set below, all
            // loaded worlds share one value, so this one represents them all.
            int current = Bukkit.getWorlds().get(0).getViewDistance();
            sender.sendMessage(color("&eCurrent View Distance: &b" + current));
            sender.sendMessage(color("&cUsage: /view-distance <distance>"));
            return true;
        }

        try {
            int distance = Integer.parseInt(args[0]);
            // Both ends are inclusive: 2 and 32 are accepted, while 1 and 33 are rejected.
            if (distance < 2 || distance > 32) {
                sender.sendMessage(color("&cDistance must be between 2 and 32."));
                return true;
            }

            // Only the worlds loaded at this moment are updated.
            for (var world : Bukkit.getWorlds()) {
                world.setViewDistance(distance);
            }

            String prefix = color(messages.getString("prefix", "&8[&bCoreLink&8] &r"));
            sender.sendMessage(prefix + color("&aGlobal View Distance set to &e" + distance));
            
            // The change is also written to the server log with the sender's name.
            Bukkit.getLogger().info("[CoreLink] View Distance set to " + distance + " by " + sender.getName());
        } catch (NumberFormatException e) {
            // Covers both non-numeric input and values outside the int range.
            sender.sendMessage(color("&cInvalid number: " + args[0]));
        }

        return true;
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
