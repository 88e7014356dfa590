/*
 * Records joins, quits and world changes for each player through PlayerDataManager. All three
 * handlers run at MONITOR, after other listeners have handled the event.
 */
package com.fentelix.corelink.events;

import com.fentelix.corelink.player.PlayerDataManager;
import com.fentelix.corelink.ws.broadcaster.ChatBroadcaster;
import com.fentelix.corelink.ws.broadcaster.StatsBroadcaster;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final ChatBroadcaster chatBroadcaster;
    private final StatsBroadcaster statsBroadcaster;
    private final PlayerDataManager playerDataManager;

    /**
     * The constructor only stores references; EventBridge supplies the plugin's PlayerDataManager.
     */
    public PlayerListener(ChatBroadcaster chatBroadcaster,
            StatsBroadcaster statsBroadcaster,
            PlayerDataManager playerDataManager) {
        this.chatBroadcaster = chatBroadcaster;
        this.statsBroadcaster = statsBroadcaster;
        this.playerDataManager = playerDataManager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        playerDataManager.recordJoin(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        playerDataManager.recordQuit(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent e) {
        // The source world name comes from the event and the destination from the player's current
        // world, which has already changed when this event fires.
        playerDataManager.recordWorldChange(e.getPlayer(), e.getFrom().getName(), e.getPlayer().getWorld().getName());
    }
}
