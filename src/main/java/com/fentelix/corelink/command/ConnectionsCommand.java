/*
 * Lists, for operators or holders of corelink.admin, each open WebSocket connection with its
 * remote IP, scopes and time connected. It then sends the recent request lines kept by the API
 * router.
 */
package com.fentelix.corelink.command;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.model.ConnectionInfo;
import com.fentelix.corelink.util.TimeUtil;
import com.fentelix.corelink.ws.WebSocketRegistry;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class ConnectionsCommand implements CommandExecutor {

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // Either the permission or operator status is enough.
        if (!sender.hasPermission("corelink.admin") && !sender.isOp()) {
            sender.sendMessage("§cNo permission.");
            return true;
        }

        List<ConnectionInfo> infos = WebSocketRegistry.get().getConnectionInfos();
        sender.sendMessage("§b§lCoreLink §7» §fWebSocket connections (§b" + infos.size() + "§f)");
        for (ConnectionInfo info : infos) {
            // connectedAt is in milliseconds. A connection opened 125,000 ms ago gives 125
            // seconds, which formatTime renders, and integer division drops any fraction.
            long connectedSeconds = (TimeUtil.nowMillis() - info.connectedAt) / 1000;
            sender.sendMessage("§8 » §f" + info.remoteIp + " §7" + info.scopes
                    + " §8(" + TimeUtil.formatTime(connectedSeconds) + ")");
        }

        // The router's list is sent line by line as stored, with no colour or prefix added.
        List<String> requests = CoreLinkPlugin.getInstance().getWsServer().getApiRouter().getRecentRequests();
        sender.sendMessage("§b§lCoreLink §7» §fRecent API requests (§b" + requests.size() + "§f)");
        for (String request : requests) {
            sender.sendMessage(request);
        }
        return true;
    }
}
