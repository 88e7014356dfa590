/*
 * Handles /freeze: the named player must be online or have played before. Their UUID is then
 * frozen through FreezeManager with the sender recorded, and the sender gets a configurable
 * confirmation.
 */
package com.fentelix.corelink.command;

import com.fentelix.corelink.player.FreezeManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

public class FreezeCommand implements CommandExecutor {

    private final FreezeManager freezeManager;
    private final FileConfiguration messages;

    public FreezeCommand(FreezeManager freezeManager, FileConfiguration messages) {
        this.freezeManager = freezeManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("corelink.freeze")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /freeze <player>");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // A name that has neither played before nor is online has no record on this server, so it
        // is rejected rather than freezing an unknown UUID.
        if (target == null || (!target.hasPlayedBefore() && !target.isOnline())) {
            sender.sendMessage(ChatColor.RED + "Player not found or has never played before.");
            return true;
        }

        // The freeze is keyed by UUID, and the sender's name is passed as the one who froze.
        freezeManager.freeze(target.getUniqueId(), sender.getName());

        String prefix = messages.getString("prefix", "§8[§bCoreLink§8] §r");
        String format = messages.getString("freeze.freeze", "&aFroze &c%VICTIM%&a!");
        // The typed name is used when the offline record carries no name.
        String targetName = target.getName() != null ? target.getName() : args[0];

        // Placeholders are replaced before & codes are translated, so the prefix and the format
        // may both use them.
        String msg = ChatColor.translateAlternateColorCodes('&', prefix + format.replace("%VICTIM%", targetName));

        sender.sendMessage(msg);
        return true;
    }
}
