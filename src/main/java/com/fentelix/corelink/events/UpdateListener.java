/*
 * Tells operators on join about the plugin's update status, using the RemoteManager for the latest
 * version and an isolation flag. An isolated state produces a lockdown alert urging an update,
 * whatever the versions are. Otherwise a differing version produces an update notice, and matching
 * versions send nothing. Non-operators get no message.
 */
package com.fentelix.corelink.events;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.manager.RemoteManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class UpdateListener implements Listener {

    private final CoreLinkPlugin plugin;
    private final RemoteManager remoteManager;

    public UpdateListener(CoreLinkPlugin plugin, RemoteManager remoteManager) {
        this.plugin = plugin;
        this.remoteManager = remoteManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Only notify operators
        if (!player.isOp()) return;

        String currentVersion = plugin.getDescription().getVersion();
        // Versions are compared as exact strings, so "1.2" and "1.2.0" count as different; a null
        // latest version also counts as different and is printed as "null".
        String latestVersion = remoteManager.getLatestVersion();
        
        List<String> broadcastLines = new ArrayList<>();

        if (remoteManager.isIsolated()) {
            // Warning shown while the plugin is isolated
            broadcastLines.add("§8§m                                                ");
            broadcastLines.add("§8[§bCoreLink§8] §4§lCRITICAL SECURITY ALERT");
            broadcastLines.add("§8 » §cGlobal Lockdown has been engaged by the Administrator.");
            broadcastLines.add("§8 » §7All external API connections & WebSockets are §cfrozen§7.");
            broadcastLines.add("§8 » §cACTION REQUIRED: §7Update to §av" + latestVersion + " §7immediately.");
            broadcastLines.add("§8 » §cUpdate: https://modrinth.com/plugin/corelink");
            broadcastLines.add("§8 » §cWebsite: https://plugin-site.example");
            broadcastLines.add("§8§m                                                ");
        } else if (!currentVersion.equals(latestVersion)) {
            // Normal update notification
            broadcastLines.add("§8§m                                                ");
            broadcastLines.add("§8[§bCoreLink§8] §6§lNEW UPDATE AVAILABLE §7(§ev" + latestVersion + "§7)");
            broadcastLines.add("§8 » §7You are currently running version §cv" + currentVersion + "§7.");
            broadcastLines.add("§8 » §7Please download the latest stable version.");
            broadcastLines.add("§8 » §cUpdate: https://modrinth.com/plugin/corelink");
            broadcastLines.add("§8 » §cWebsite: https://plugin-site.example");
            broadcastLines.add("§8§m                                                ");
        }

        // Send messages if there's anything to report
        for (String line : broadcastLines) {
            // Each line is a separate message, so every line opens with its own color codes.
            player.sendMessage(line);
        }
    }
}
