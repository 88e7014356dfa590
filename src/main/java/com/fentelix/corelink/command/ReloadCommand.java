/*
 * Reloads the plugin's configuration and then its max-player setting, for senders who have
 * corelink.admin or are operators.
 */
package com.fentelix.corelink.command;

import com.fentelix.corelink.CoreLinkPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class ReloadCommand implements CommandExecutor {

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // Either the permission or operator status is enough. Only senders with neither are turned
        // away.
        if (!sender.hasPermission("corelink.admin") && !sender.isOp()) {
            sender.sendMessage("§cNo permission.");
            return true;
        }

        sender.sendMessage("§b§lCoreLink §7» §fReloading configurations...");
        
        // The two reloads run in this order, one after the other, before the completion message is
        // sent.
        CoreLinkPlugin.getInstance().getConfigManager().reload();
        CoreLinkPlugin.getInstance().getMaxPlayersManager().load();
        
        sender.sendMessage("§a§l✔ §fReload complete!");
        return true;
    }
}
