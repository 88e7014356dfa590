/*
 * Handles the mute command. It checks permission and arguments, resolves the target by name, and
 * parses a duration. It joins the remaining words into a reason and passes all of these to
 * MuteManager.mute, then replies with a templated success message. parseDuration turns text such
 * as "10m", "1h30m" or "perm" into milliseconds; it returns -1 for permanent and -2 for invalid,
 * and onCommand relies on those two codes.
 */
package com.fentelix.corelink.mute;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

public class MuteCommand implements CommandExecutor {
    private final MuteManager muteManager;
    private final FileConfiguration messages;

    public MuteCommand(MuteManager muteManager, FileConfiguration messages) {
        this.muteManager = muteManager;
        this.messages = messages;
    }

    /**
     * Every path returns true, so errors are reported only through the explicit messages below.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("corelink.mute")) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /mute <player> <duration|perm> [reason]");
            return true;
        }

        String targetName = args[0];
        @SuppressWarnings("deprecation") OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        UUID uuid = target.getUniqueId();

        String durationStr = args[1].toLowerCase();
        long durationMs = parseDuration(durationStr);
        // Only -2 is rejected. The -1 from "perm" passes through, and MuteManager.mute stores it
        // as permanent because it is not positive.
        if (durationMs == -2) {
            sender.sendMessage("§cInvalid duration format. Use e.g. 10m, 1h, 1d or 'perm'.");
            return true;
        }

        // Words from index 2 onward are joined with single spaces and the trailing space is
        // trimmed, so "/mute Steve 1h spam chat" gives "spam chat".
        StringBuilder reasonBuilder = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            reasonBuilder.append(args[i]).append(" ");
        }
        String reason = reasonBuilder.toString().trim();
        if (reason.isEmpty()) reason = "No reason specified";

        muteManager.mute(uuid, durationMs, reason, sender.getName());

        String prefix = messages.getString("prefix", "§8[§bCoreLink§8] §r");
        String successRaw = messages.getString("mutes.success", "&aMuted &c%VICTIM%&a for &o%DURATION%&r&a because of &e%REASON%&a.");
        String formatted = successRaw
                .replace("%VICTIM%", target.getName() != null ? target.getName() : targetName)
                .replace("%DURATION%", durationMs <= 0 ? "Permanent" : MuteManager.formatTimeLeft(System.currentTimeMillis() + durationMs))
                .replace("%REASON%", reason);
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + formatted));

        return true;
    }

    /**
     * "perm" must be tested first. If it reached the number parse it would keep no digits and fail
     * with -2.
     */
    public static long parseDuration(String input) {
        if (input.equals("perm") || input.equals("permanent")) return -1;
        // A compound duration is the sum of its parts: "1h30m" is "1h" plus "30m".
        String[] parts = input.split("(?<=[a-z])(?=[0-9])", 2);
        // Example: "1h30m" splits into "1h" and "30m", giving 3600000 + 1800000 = 5400000. A bad
        // part makes the whole result -2, and so does "perm" inside a compound.
        if (parts.length == 2) {
            long first = parseDuration(parts[0]), rest = parseDuration(parts[1]);
            return first < 0 || rest < 0 ? -2 : first + rest;
        }
        try {
            // All digits are kept and only the last character picks the unit. For example, "90s"
            // gives 90000.
            long value = Long.parseLong(input.replaceAll("[^0-9]", ""));
            if (input.endsWith("s")) return value * 1000;
            if (input.endsWith("m")) return value * 60 * 1000;
            if (input.endsWith("h")) return value * 60 * 60 * 1000;
            if (input.endsWith("d")) return value * 24 * 60 * 60 * 1000;
            // A bare number, or any unrecognised final letter, counts as minutes, so "10" gives
            // 600000. Input with no digits makes parseLong throw, and the result is -2.
            return value * 60 * 1000;
        } catch (Exception e) {
            return -2;
        }
    }
}
