package com.fentelix.corelink.command;

import com.fentelix.corelink.CoreLinkPlugin;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * Restarts only CoreLink's API/WebSocket server, on the same port, not the Minecraft server.
 */
public class RestartCommand implements CommandExecutor {

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (!sender.hasPermission("corelink.admin") && !sender.isOp()) {
            sender.sendMessage("§cNo permission.");
            return true;
        }

        CoreLinkPlugin plugin = CoreLinkPlugin.getInstance();
        sender.sendMessage("§b§lCoreLink §7» §fRestarting the API/WebSocket server...");

        // Binding the port can block, so it is done off the main thread, as in onEnable.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.getWsServer().stop();
                plugin.getWsServer().start();
                sender.sendMessage("§a§l✔ §fAPI/WebSocket server restarted on port " + plugin.getConfigManager().getApiPort() + ".");
            } catch (Exception e) {
                plugin.getLoggerService().error("Failed to restart Netty server: " + e.getMessage());
                sender.sendMessage("§cRestart failed: " + e.getMessage());
            }
        });
        return true;
    }
}
