/*
 * Prints a status summary for admins or operators. It shows the version from the plugin
 * description, the uptime since the plugin's recorded start time, the configured API port and
 * storage type, the WebSocket count and the number of online players.
 */
package com.fentelix.corelink.command;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.util.TimeUtil;
import com.fentelix.corelink.ws.WebSocketRegistry;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class InfoCommand implements CommandExecutor {

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (!sender.hasPermission("corelink.admin") && !sender.isOp()) {
            sender.sendMessage("§cNo permission.");
            return true;
        }

        CoreLinkPlugin plugin = CoreLinkPlugin.getInstance();
        // The start time is in milliseconds. Started 90,500 ms ago gives 90 seconds, since integer
        // division drops the fraction.
        long uptimeSeconds = (TimeUtil.nowMillis() - plugin.getStartTime()) / 1000;

        sender.sendMessage("§b§lCoreLink §7» §fInfo");
        sender.sendMessage("§8 » §7Version    :§f " + plugin.getDescription().getVersion());
        sender.sendMessage("§8 » §7Uptime     :§f " + TimeUtil.formatTime(uptimeSeconds));
        sender.sendMessage("§8 » §7API port   :§f " + plugin.getConfigManager().getApiPort());
        // The storage type is upper-cased for display only; the configured value is left as it is.
        sender.sendMessage("§8 » §7Storage    :§f " + plugin.getConfigManager().getStorageType().toUpperCase());
        // This is the registry's current count, so it matches the length of the list
        // /cl-connections prints.
        sender.sendMessage("§8 » §7WebSockets :§f " + WebSocketRegistry.get().count());
        sender.sendMessage("§8 » §7Players    :§f " + Bukkit.getOnlinePlayers().size());
        return true;
    }
}
