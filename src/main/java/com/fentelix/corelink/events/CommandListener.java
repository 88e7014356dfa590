package com.fentelix.corelink.events;

import com.fentelix.corelink.ws.broadcaster.ConsoleBroadcaster;

import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Echoes every console and player command to the console broadcaster as INFO lines.
 * ignoreCancelled is left false, so commands cancelled by other handlers are echoed too.
 */
public class CommandListener implements Listener {

    /** Commands whose arguments are passwords, echoed by their name alone (any "plugin:" prefix kept). */
    private static final Set<String> PASSWORD_COMMANDS = Set.of("login", "l", "register", "reg");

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
        // The message is the raw command text, including the slash and its arguments, except for a
        // password command, whose arguments are left out.
        String label = e.getMessage().split(" ", 2)[0].toLowerCase();
        String message = PASSWORD_COMMANDS.contains(label.substring(label.indexOf(':') + 1).replace("/", "")) ? label : e.getMessage();
        broadcaster.broadcastLog("INFO", e.getPlayer().getName() + ": " + message);
    }
}
