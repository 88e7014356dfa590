/*
 * Handles /ban. It checks the permission and resolves the typed name to a UUID. The duration is
 * parsed with the parser that /mute uses, and the remaining arguments become the reason. The rest
 * of the work goes to BanManager.ban, which updates its cache, saves in the background, broadcasts
 * and kicks an online target. The sender then gets a configurable confirmation, with the victim,
 * duration and reason filled in.
 */
package com.fentelix.corelink.command;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.mute.MuteCommand;
import com.fentelix.corelink.ws.broadcaster.ChatBroadcaster;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

public class BanCommand implements CommandExecutor {
    private final CoreLinkPlugin plugin;
    private final ChatBroadcaster chatBroadcaster;
    private final FileConfiguration messages;
    private final BanManager banManager;

    public BanCommand(CoreLinkPlugin plugin, ChatBroadcaster chatBroadcaster, FileConfiguration messages, BanManager banManager) {
        this.plugin = plugin;
        this.chatBroadcaster = chatBroadcaster;
        this.messages = messages;
        this.banManager = banManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("corelink.ban")) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ban <player> <duration|perm> [reason]");
            return true;
        }

        String targetName = args[0];
        // The name lookup returns an object even for a name the server has never seen, so the ban
        // is keyed by whatever UUID comes back for that name.
        @SuppressWarnings("deprecation") OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        UUID uuid = target.getUniqueId();

        // Lower-casing lets input such as PERM or 10M reach the parser as perm or 10m.
        long durationMs = MuteCommand.parseDuration(args[1].toLowerCase());
        // -2 means the duration could not be parsed; -1 means permanent.
        if (durationMs == -2) {
            sender.sendMessage("§cInvalid duration format. Use e.g. 10m, 1h, 1d or 'perm'.");
            return true;
        }

        // The reason is every argument after the duration, joined with spaces; "/ban Steve 1d
        // spamming chat" gives "spamming chat" once trim drops the trailing space.
        StringBuilder reasonBuilder = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            reasonBuilder.append(args[i]).append(" ");
        }
        String reason = reasonBuilder.toString().trim();
        if (reason.isEmpty()) reason = "No reason specified";

        // The sender's name is stored as the banning operator. BanManager turns any non-positive
        // duration into expiry -1.
        banManager.ban(uuid, durationMs, reason, sender.getName());

        String prefix = messages.getString("prefix", "§8[§bCoreLink§8] §r");
        String successRaw = messages.getString("bans.success", "&aBanned &c%VICTIM%&a for &o%DURATION%&r&a because of &e%REASON%&a.");
        // A missing name on the offline record falls back to the typed name. For 1h, durationMs is
        // 3,600,000, and formatTimeLeft gets now plus that, as the expiry BanManager stores.
        String formatted = successRaw
                .replace("%VICTIM%", target.getName() != null ? target.getName() : targetName)
                .replace("%DURATION%", durationMs <= 0 ? "Permanent" : BanManager.formatTimeLeft(System.currentTimeMillis() + durationMs))
                .replace("%REASON%", reason);
        // Colour codes are translated after joining, so both the prefix and the message may use &.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + formatted));

        // Every path returns true, so Bukkit never adds its own usage line.
        return true;
    }
}
