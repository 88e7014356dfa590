/*
 * Manages the maintenance whitelist kept by MaintenanceManager. The list action prints the
 * entries, while add and remove turn a player name into a UUID and pass it to the manager. List is
 * handled first because it needs no player argument. Every other action needs a second argument
 * and a known player before the switch picks add or remove.
 */
package com.fentelix.corelink.command;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.manager.MaintenanceManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class MaintenanceWhitelistCommand implements CommandExecutor {

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // This check runs before anything else, so senders without corelink.maintenance cannot
        // even list entries.
        if (!sender.hasPermission("corelink.maintenance")) {
            sender.sendMessage("§cYou do not have permission.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /maintenance-whitelist <add|remove|list> [player]");
            return true;
        }

        String action = args[0].toLowerCase();
        MaintenanceManager mm = CoreLinkPlugin.getInstance().getMaintenanceManager();

        if (action.equals("list")) {
            if (mm.getWhitelist().isEmpty()) {
                sender.sendMessage("§7Maintenance whitelist is empty.");
            } else {
                sender.sendMessage("§bMaintenance Whitelist:");
                // Entries are UUIDs. Each is shown by its last known name, or by the raw UUID when
                // the server has no name for it.
                for (UUID id : mm.getWhitelist()) {
                    var offlinePlayer = Bukkit.getOfflinePlayer(id);
                    sender.sendMessage("§7 - " + (offlinePlayer.getName() != null ? offlinePlayer.getName() : id.toString()));
                }
            }
            return true;
        }

        // An unknown action given without a player, such as "foo" alone, also lands here and
        // prints the add/remove usage rather than the full usage.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /maintenance-whitelist <add|remove> <player>");
            return true;
        }

        var target = Bukkit.getOfflinePlayer(args[1]);
        // A player counts as found only if they have joined this server before or are online now,
        // because the lookup by name can return a profile for a name that never joined.
        if (target == null || !target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage("§cPlayer '" + args[1] + "' not found.");
            return true;
        }

        UUID uuid = target.getUniqueId();
        switch (action) {
            case "add" -> {
                mm.addWhitelist(uuid);
                sender.sendMessage("§a✔ " + target.getName() + " added to maintenance whitelist.");
            }
            case "remove" -> {
                mm.removeWhitelist(uuid);
                sender.sendMessage("§e✔ " + target.getName() + " removed from maintenance whitelist.");
            }
            // Reached only for an unknown action given with a known player, for example
            // "/maintenance-whitelist foo Steve" when Steve has played before. The player lookup
            // above runs before the action is checked.
            default -> sender.sendMessage("§cUsage: /maintenance-whitelist <add|remove|list> [player]");
        }

        return true;
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
