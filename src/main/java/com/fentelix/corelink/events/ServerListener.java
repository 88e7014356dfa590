/*
 * Enforces bans at login and shapes the server-list ping. At pre-login, the joining UUID is looked
 * up in BanManager, and an unexpired entry rejects the login with a message built from the
 * bans.layout lines of the messages config. During maintenance, pings show a fixed notice with
 * zeroed, hidden player counts. Otherwise only the max-player figure is replaced from
 * MaxPlayersManager.
 */
package com.fentelix.corelink.events;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.command.BanManager;
import com.fentelix.corelink.player.MaxPlayersManager;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class ServerListener implements Listener {

    private final MaxPlayersManager maxPlayersManager;
    private final BanManager banManager;
    private final FileConfiguration messages;

    public ServerListener(MaxPlayersManager maxPlayersManager, BanManager banManager, FileConfiguration messages) {
        this.maxPlayersManager = maxPlayersManager;
        this.banManager = banManager;
        this.messages = messages;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(AsyncPlayerPreLoginEvent event) {
        // Deny the login if the ban manager has an entry for this player that has not lapsed
        BanManager.BanEntry info = banManager.getBanInfo(event.getUniqueId());
        if (info != null && !info.isExpired()) {
            // An expiry of -1 marks a permanent ban; any other value is rendered by
            // formatTimeLeft.
            String durStr = info.isExpired() ? "Expired" : 
                            (info.expiryTime() == -1 ? "Permanent" : BanManager.formatTimeLeft(info.expiryTime()));
            
            List<String> layout = messages.getStringList("bans.layout");
            StringBuilder sb = new StringBuilder();
            // A missing or empty layout list falls back to a fixed message that shows only the
            // reason.
            if (layout.isEmpty()) {
                sb.append("§cYou are banned from this server.\n§7Reason: §f").append(info.reason());
            } else {
                for (String line : layout) {
                    if (sb.length() > 0) sb.append("\n");
                    // Placeholders are filled before '&' codes are translated, so codes inside a
                    // reason or operator name are colored too; "&cFor %DURATION%" on a permanent
                    // ban becomes "§cFor Permanent".
                    sb.append(ChatColor.translateAlternateColorCodes('&', 
                        line.replace("%DURATION%", durStr)
                            .replace("%REASON%", info.reason())
                            .replace("%OPERATOR%", info.bannedBy())));
                }
            }
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, sb.toString());
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onServerPing(PaperServerListPingEvent event) {
        if (CoreLinkPlugin.getInstance().getMaintenanceManager().isEnabled()) {
            event.setMotd(ChatColor.translateAlternateColorCodes('&',
                    "&b&l⚙ SERVER MAINTENANCE\n" +
                            "&7Check back later!"));
            // -1 matches no client protocol version.
            event.setProtocolVersion(-1);
            event.setMaxPlayers(0);
            event.setNumPlayers(0);
            event.setHidePlayers(true);
        } else {
            event.setMaxPlayers(maxPlayersManager.getMaxPlayers());
        }
    }
}
