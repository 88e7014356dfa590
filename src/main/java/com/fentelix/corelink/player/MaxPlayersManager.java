/*
 * Holds a max-players limit stored as a string setting, loaded at construction and saved on each
 * set, which also pushes the value to the server properties manager.
 */
package com.fentelix.corelink.player;

import com.fentelix.corelink.CoreLinkPlugin;

import org.bukkit.Bukkit;

public class MaxPlayersManager {

    private final CoreLinkPlugin plugin;
    private int maxPlayers;

    public MaxPlayersManager(CoreLinkPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        // Load from the storage backend, falling back to the server's current max players
        String val = plugin.getStorageManager().getStorage().getSetting("max-players", String.valueOf(Bukkit.getMaxPlayers()));
        try {
            // A stored value that is not an integer, such as "abc", falls back to the server's
            // current limit; the fallback is not written back until the next save.
            this.maxPlayers = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            this.maxPlayers = Bukkit.getMaxPlayers();
        }
    }

    public void save() {
        plugin.getStorageManager().getStorage().saveSetting("max-players", String.valueOf(maxPlayers));
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
        save();
        // Sync to properties manager
        plugin.getServerPropertiesManager().setMaxPlayers(maxPlayers);
    }
}
