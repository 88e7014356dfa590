/*
 * Holds a global PvP switch in memory and stores it as a setting, with a default of on. Changing
 * it announces the new state in chat with a configurable message and shows a title to every online
 * player. Per-world PvP is never held in memory: each read and write goes straight to a storage
 * setting keyed by the world name, and a change is announced in chat only.
 */
package com.fentelix.corelink.manager;

import com.fentelix.corelink.CoreLinkPlugin;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class PvpManager {

    private final CoreLinkPlugin plugin;
    private boolean enabled;

    public PvpManager(CoreLinkPlugin plugin) {
        this.plugin = plugin;
        // The switch is on only when the stored value is "true", ignoring case; with no stored
        // value the default "true" turns it on.
        this.enabled = "true".equalsIgnoreCase(
                plugin.getStorageManager().getStorage().getSetting("pvp.enabled", "true")
        );
    }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { setEnabled(enabled, "Server"); }

    public void setEnabled(boolean enabled, String actor) {
        this.enabled = enabled;
        // The memory field is set first, then the new value is stored, before any message is sent.
        plugin.getStorageManager().getStorage().saveSetting("pvp.enabled", String.valueOf(enabled));

        String statusColor = enabled ? "&a" : "&c";
        String statusWord = enabled ? "ON" : "OFF";
        // The message comes from the pvp.broadcast key in the messages config; the built-in text
        // is used only when that key is absent.
        String messageBody = plugin.getConfigManager().getMessages().getString("pvp.broadcast",
                "&8[&bCoreLink&8] &rGlobal PvP is now %STATUS_COLOR%&l%STATUS_WORD%&r&7 - changed by &6%PLAYER%&7.");
        
        messageBody = messageBody.replace("%STATUS_COLOR%", statusColor)
                                .replace("%STATUS_WORD%", statusWord)
                                .replace("%PLAYER%", actor != null ? actor : "Console");
        // Color codes are translated after the placeholders are filled, so & codes inside the
        // actor's name are translated as well.
        messageBody = ChatColor.translateAlternateColorCodes('&', messageBody);

        Bukkit.broadcastMessage(messageBody);

        // Every online player gets the title, with fade-in, stay and fade-out of 10, 60 and 20
        // ticks.
        String titleText = enabled ? "§a§lPvP ON" : "§c§lPvP OFF";
        String subtitleText = enabled ? "§7PvP is now enabled!" : "§7PvP has been disabled.";
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendTitle(titleText, subtitleText, 10, 60, 20);
        }
    }

    public void loadWorldSettings() {
        // Per-world settings are read from storage on demand
    }

    public boolean isWorldPvpEnabled(String worldName) {
        // The key is "pvp.world." followed by the world name exactly as given. A world with no
        // stored value counts as PvP on, and any value other than "true", ignoring case, counts as
        // off.
        String val = plugin.getStorageManager().getStorage().getSetting("pvp.world." + worldName, "true");
        return Boolean.parseBoolean(val);
    }

    public void setWorldPvp(String worldName, boolean enabled, String actor) {
        // Only the stored setting changes, and no title is sent. The world name is not checked
        // against the loaded worlds.
        plugin.getStorageManager().getStorage().saveSetting("pvp.world." + worldName, String.valueOf(enabled));
        
        String statusColor = enabled ? "&a" : "&c";
        String statusWord = enabled ? "ON" : "OFF";
        String messageBody = plugin.getConfigManager().getMessages().getString("pvp.world_broadcast",
                "&8[&bCoreLink&8] &rPvP in world &e%WORLD% &ris now %STATUS_COLOR%&l%STATUS_WORD%&r&7 - changed by &6%PLAYER%&7.");
        
        // Fills the world name first, then the status and actor placeholders, using the same color
        // and word choice as the global switch.
        messageBody = messageBody.replace("%WORLD%", worldName)
                                .replace("%STATUS_COLOR%", statusColor)
                                .replace("%STATUS_WORD%", statusWord)
                                .replace("%PLAYER%", actor != null ? actor : "Console");
        messageBody = ChatColor.translateAlternateColorCodes('&', messageBody);

        Bukkit.broadcastMessage(messageBody);
    }
}
