/*
 * Registers the chat, player, command and punishment listeners with the Bukkit plugin manager,
 * wiring each one to the broadcaster or plugin object it needs; all of the work happens in the
 * constructor.
 */
package com.fentelix.corelink.events;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.ws.broadcaster.ChatBroadcaster;
import com.fentelix.corelink.ws.broadcaster.ConsoleBroadcaster;
import com.fentelix.corelink.ws.broadcaster.StatsBroadcaster;

import org.bukkit.Bukkit;

public class EventBridge {

    public EventBridge(CoreLinkPlugin plugin,
            ChatBroadcaster chatBroadcaster,
            ConsoleBroadcaster consoleBroadcaster,
            StatsBroadcaster statsBroadcaster) {
        Bukkit.getPluginManager().registerEvents(new ChatListener(chatBroadcaster), plugin);
        // plugin.getPlayerDataManager() is read here, so that manager must exist before the bridge
        // is built.
        Bukkit.getPluginManager().registerEvents(
                new PlayerListener(chatBroadcaster, statsBroadcaster, plugin.getPlayerDataManager()), plugin);
        Bukkit.getPluginManager().registerEvents(new CommandListener(consoleBroadcaster), plugin);
        Bukkit.getPluginManager().registerEvents(new PunishmentListener(plugin), plugin);
    }
}
