/*
 * Handles the warn command. After the permission and argument checks it resolves the target by
 * name and joins the remaining words into a reason. It then starts an async task that stores the
 * warning, adds a punishment record and runs the escalation check. On the calling thread it
 * notifies the target if online, replies to the sender with a templated message and broadcasts the
 * warning.
 */
package com.fentelix.corelink.mute;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.storage.CoreLinkStorage;
import com.fentelix.corelink.ws.broadcaster.ChatBroadcaster;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class WarnCommand implements CommandExecutor {
    private final CoreLinkPlugin plugin;
    private final ChatBroadcaster chatBroadcaster;
    private final FileConfiguration messages;

    public WarnCommand(CoreLinkPlugin plugin, ChatBroadcaster chatBroadcaster, FileConfiguration messages) {
        this.plugin = plugin;
        this.chatBroadcaster = chatBroadcaster;
        this.messages = messages;
    }

    private CoreLinkStorage getStorage() {
        return plugin.getStorageManager().getStorage();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("corelink.warn")) {
            // The configured error string, "&c" by default, is used as a color prefix and
            // translated together with the text.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("error", "&c") + "You do not have permission."));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /warn <player> [reason]");
            return true;
        }

        String targetName = args[0];
        @SuppressWarnings("deprecation") OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        UUID uuid = target.getUniqueId();

        StringBuilder reasonBuilder = new StringBuilder();
        // Words from index 1 onward form the reason, joined by single spaces, so giving only the
        // player name is enough.
        for (int i = 1; i < args.length; i++) {
            reasonBuilder.append(args[i]).append(" ");
        }
        String reason = reasonBuilder.toString().trim();
        if (reason.isEmpty()) reason = "No reason specified";

        // The reason is copied into a final variable because the async lambda can capture only
        // effectively final locals.
        String finalReason = reason;
        // The escalation check runs only after both storage calls in the same task. If the
        // resolved name is null, it gets the name as typed.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            getStorage().saveWarn(uuid, finalReason, sender.getName());
            getStorage().addPunishmentRecord(uuid, "WARN", finalReason, sender.getName());
            
            // Escalation Check
            plugin.getEscalationManager().checkAndEscalate(uuid, target.getName() != null ? target.getName() : targetName);
        });

        // The notice goes only to a target who is online right now; nothing is queued for offline
        // players.
        if (target.isOnline() && target.getPlayer() != null) {
            sendWarnNotice(target.getPlayer(), finalReason, sender.getName());
        }

        String prefix = messages.getString("prefix", "§8[§bCoreLink§8] §r");
        String successRaw = messages.getString("warns.success", "&aWarned &c%VICTIM%&a for &e%REASON%&a.");
        String formatted = successRaw
                .replace("%VICTIM%", target.getName() != null ? target.getName() : targetName)
                .replace("%REASON%", finalReason);
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + formatted));

        // The broadcast uses the name as typed rather than the resolved one, and passes null for
        // the duration.
        if (chatBroadcaster != null) {
            chatBroadcaster.broadcastPunishment("warn", targetName, uuid.toString(), sender.getName(), finalReason, null);
        }

        return true;
    }

    /**
     * Builds the chat notice from warns.layout, or from a fixed line when that list is empty. It
     * then shows a title whose texts come from warns.title and warns.subtitle.
     */
    private void sendWarnNotice(Player player, String reason, String operator) {
        List<String> layout = messages.getStringList("warns.layout");
        if (layout.isEmpty()) {
            player.sendMessage("§cYou have been warned by " + operator + " for: " + reason);
        } else {
            for (String line : layout) {
                String formattedLine = line
                    .replace("%VICTIM%", player.getName())
                    .replace("%OPERATOR%", operator)
                    .replace("%REASON%", reason);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', formattedLine));
            }
        }
        
        // Title display
        String title = ChatColor.translateAlternateColorCodes('&', messages.getString("warns.title", "&c&lWARNED"));
        // %REASON% is replaced before the color codes are translated, so any & codes typed in the
        // reason are translated as well.
        String subtitle = ChatColor.translateAlternateColorCodes('&', messages.getString("warns.subtitle", "&7Reason: &f%REASON%").replace("%REASON%", reason));
        // Bukkit title timings are in ticks: fade in 10, stay 80, fade out 20.
        player.sendTitle(title, subtitle, 10, 80, 20);
    }
}
