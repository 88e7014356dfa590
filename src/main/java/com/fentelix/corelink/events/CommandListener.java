package com.fentelix.corelink.events;

import com.fentelix.corelink.ws.broadcaster.ConsoleBroadcaster;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Echoes every console and player command to the console broadcaster as INFO lines.
 * ignoreCancelled is left false, so commands cancelled by other handlers are echoed too.
 */
public class CommandListener implements Listener {

    private final ConsoleBroadcaster broadcaster;

    public CommandListener(ConsoleBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @EventHandler
    public void onServerCommand(ServerCommandEvent e) {
        broadcaster.broadcastLog("INFO", "CONSOLE: " + e.getCommand());
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        // The message is the raw command text, including the slash and its arguments.
        broadcaster.broadcastLog("INFO", e.getPlayer().getName() + ": " + e.getMessage());
    }
}
