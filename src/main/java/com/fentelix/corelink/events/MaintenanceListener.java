/*
 * Turns away logins while maintenance mode is on, letting in players on the maintenance whitelist
 * and server operators.
 */
package com.fentelix.corelink.events;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.manager.MaintenanceManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class MaintenanceListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onLogin(AsyncPlayerPreLoginEvent event) {
        // This runs on the asynchronous pre-login event, before the player exists online, so the
        // checks use only the UUID.
        MaintenanceManager mm = CoreLinkPlugin.getInstance().getMaintenanceManager();
        if (!mm.isEnabled())
            return;

        // do not kick whitelisted players or ops
        if (!mm.isWhitelisted(event.getUniqueId()) && !Bukkit.getOfflinePlayer(event.getUniqueId()).isOp()) {
            // The & codes are turned into section-sign colour codes before the text is wrapped in
            // a Component.
            String kickMsg = color("&0\n\n" +
                    "&b&l⚙ SERVER MAINTENANCE\n\n" +
                    "&7The server is currently undergoing maintenance.\n\n" +
                    "&7Please check back soon!\n\n" +
                    "&8If you believe this is an error, contact an admin.");

            // disallow refuses the login and shows this message as the kick screen.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, Component.text(kickMsg));
            return;
        }
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
