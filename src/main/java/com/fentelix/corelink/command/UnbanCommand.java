/*
 * Lifts a ban in two places: the plugin's own ban manager, keyed by UUID, and the server's native
 * name ban list. It then sends a configurable success message with the player's name filled in.
 * The plugin and the messages configuration are supplied at construction.
 */
package com.fentelix.corelink.command;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.ws.broadcaster.ChatBroadcaster;

import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

public class UnbanCommand implements CommandExecutor {

    private final CoreLinkPlugin plugin;
    private final ChatBroadcaster chatBroadcaster;
    private final FileConfiguration messages;

    public UnbanCommand(CoreLinkPlugin plugin, ChatBroadcaster chatBroadcaster, FileConfiguration messages) {
        this.plugin = plugin;
        this.chatBroadcaster = chatBroadcaster;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("corelink.ban")) {
            sender.sendMessage(color(messages.getString("error", "&c") + "You do not have permission."));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /unban <player>");
            return true;
        }

        String targetName = args[0];
        // The UUID comes from the server's profile for the typed name. It is used whether or not
        // that player ever joined.
        var target = Bukkit.getOfflinePlayer(targetName);
        UUID uuid = target.getUniqueId();

        plugin.getBanManager().unban(uuid);
        
        // Also pardon from native ban list
        String displayName = target.getName() != null ? target.getName() : targetName;
        // The name pardoned and shown in the reply prefers the server's stored name over the typed
        // one, so the stored casing is used when the server knows the player.
        Bukkit.getBanList(BanList.Type.NAME).pardon(displayName);
        
        // The bans.unbanned message may contain %VICTIM%, which is replaced with the name. The
        // prefix is placed before it, and colour codes are translated after the two are joined.
        String successRaw = messages.getString("bans.unbanned", "&aSuccessfully unbanned &e%VICTIM%&a.");
        sender.sendMessage(color(messages.getString("prefix", "&8[&bCoreLink&8] &r") + successRaw.replace("%VICTIM%", displayName)));

        return true;
    }

    private String color(String s) { 
        return ChatColor.translateAlternateColorCodes('&', s); 
    }
}
