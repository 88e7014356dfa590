// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);
    /** Runs the handlers by priority (LOWEST first, MONITOR last). */
    void callEvent(Event event);
    Plugin getPlugin(String name);
    void disablePlugin(Plugin plugin);
}
