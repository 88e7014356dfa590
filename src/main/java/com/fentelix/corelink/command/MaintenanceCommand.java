/*
 * Handles the maintenance command by setting the maintenance flag held by the plugin's
 * MaintenanceManager on, off or to its opposite. The change and the sender's name go to that
 * manager. The manager is looked up from the plugin instance on each call rather than kept in a
 * field.
 */
package com.fentelix.corelink.command;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.manager.MaintenanceManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

public class MaintenanceCommand implements CommandExecutor {

    private final FileConfiguration messages;

    public MaintenanceCommand(FileConfiguration messages) {
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        MaintenanceManager mm = CoreLinkPlugin.getInstance().getMaintenanceManager();

        boolean setting;
        // With no argument the command toggles: if maintenance is on now, setting becomes false.
        if (args.length < 1) {
            setting = !mm.isEnabled();
        } else {
            // The argument is lowercased, so ON and Off also match. Any other word prints usage
            // and changes nothing.
            String arg = args[0].toLowerCase();
            if (arg.equals("on")) {
                setting = true;
            } else if (arg.equals("off")) {
                setting = false;
            } else {
                sender.sendMessage("§cUsage: /maintenance [on|off]");
                return true;
            }
        }

        // A request that matches the current state is refused with a message, so setEnabled runs
        // only on a real change.
        if (mm.isEnabled() == setting) {
            sender.sendMessage("§cMaintenance mode is already " + (setting ? "ON" : "OFF") + ".");
            return true;
        }

        mm.setEnabled(setting, sender.getName());
        return true;
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
