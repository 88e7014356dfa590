/*
 * Handles /unmute: the typed name is resolved to a UUID through the offline-player lookup,
 * MuteManager unmutes it, and the sender gets the mutes.unmuted message.
 */
package com.fentelix.corelink.mute;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

public class UnmuteCommand implements CommandExecutor {
    private final MuteManager muteManager;
    private final FileConfiguration messages;

    public UnmuteCommand(MuteManager muteManager, FileConfiguration messages) {
        this.muteManager = muteManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Unmuting is gated by corelink.mute; there is no separate unmute permission.
        if (!sender.hasPermission("corelink.mute")) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /unmute <player>");
            return true;
        }

        String targetName = args[0];
        // The lookup returns an object even for an unknown name, and there is no played-before
        // check, so any name reaches unmute.
        @SuppressWarnings("deprecation") OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);

        // Nothing checks that the player was muted, so the confirmation is sent either way.
        muteManager.unmute(target.getUniqueId());

        String prefix = messages.getString("prefix", "§8[§bCoreLink§8] §r");
        String successRaw = messages.getString("mutes.unmuted", "&aUnmuted &c%VICTIM%&a.");
        // The typed name is used when the offline record has no name.
        String formatted = successRaw.replace("%VICTIM%", target.getName() != null ? target.getName() : targetName);
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + formatted));

        return true;
    }
}
