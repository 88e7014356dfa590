/*
 * Sets PvP for one named world through the PvpManager passed in at construction. The value is
 * either an explicit state or the opposite of the world's current one. The world must be loaded on
 * the server before anything changes, and the sender's name goes to the manager together with the
 * new state.
 */
package com.fentelix.corelink.command;

import com.fentelix.corelink.manager.PvpManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

public class PvpWorldCommand implements CommandExecutor {

    /**
     * This manager is injected rather than looked up from the plugin, so the executor works on
     * whichever manager instance its creator supplies.
     */
    private final PvpManager pvpManager;
    private final FileConfiguration messages;

    public PvpWorldCommand(PvpManager pvpManager, FileConfiguration messages) {
        this.pvpManager = pvpManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (!sender.hasPermission("corelink.pvpworld")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    messages.getString("error", "&c") + "You do not have permission."));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /pvp-world <world> [on|off]");
            return true;
        }

        String worldName = args[0];
        // Only loaded worlds are found. A misspelt or unloaded world name stops here with an
        // error, and no state is read or written.
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            sender.sendMessage("§cWorld '" + worldName + "' not found.");
            return true;
        }

        boolean enabled;
        if (args.length >= 2) {
            String stateStr = args[1].toLowerCase();
            // Accepts the same words as the global PvP command, compared in lower case. Anything
            // else prints usage.
            if (stateStr.equals("on") || stateStr.equals("true") || stateStr.equals("enable")) {
                enabled = true;
            } else if (stateStr.equals("off") || stateStr.equals("false") || stateStr.equals("disable")) {
                enabled = false;
            } else {
                sender.sendMessage("§cUsage: /pvp-world <world> [on|off]");
                return true;
            }
        } else {
            // Toggle
            enabled = !pvpManager.isWorldPvpEnabled(worldName);
        }

        // The state is stored under the name the server reports for the world, not under the
        // argument as typed.
        pvpManager.setWorldPvp(world.getName(), enabled, sender.getName());
        return true;
    }
}
