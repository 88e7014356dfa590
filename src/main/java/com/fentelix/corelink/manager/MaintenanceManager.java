/*
 * Keeps the maintenance switch and a set of whitelisted UUIDs, loaded from storage when created
 * and written back in full after each change. Turning maintenance on announces it and kicks every
 * online player who is not exempt. Players count as exempt if they are op, hold the maintenance
 * permission or are on the whitelist.
 */
package com.fentelix.corelink.manager;

import com.fentelix.corelink.CoreLinkPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class MaintenanceManager {
    private final CoreLinkPlugin plugin;
    private boolean enabled;
    private final Set<UUID> whitelist = new HashSet<>();

    public MaintenanceManager(CoreLinkPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    private void load() {
        // The switch is on only when the stored setting is "true", ignoring case; it defaults to
        // off when no setting is stored. Whitelist entries that are not valid UUIDs are skipped.
        this.enabled = "true".equalsIgnoreCase(plugin.getStorageManager().getStorage().getSetting("maintenance.enabled", "false"));
        
        for (String s : plugin.getStorageManager().getStorage().getMaintenanceWhitelist()) {
            try { whitelist.add(UUID.fromString(s)); } catch (Exception ignored) {}
        }
    }

    /**
     * Each save writes both the switch and the whole whitelist, so one change rewrites all the
     * stored state.
     */
    private void save() {
        plugin.getStorageManager().getStorage().saveSetting("maintenance.enabled", String.valueOf(enabled));
        
        List<String> uuids = new ArrayList<>();
        for (UUID u : whitelist) uuids.add(u.toString());
        plugin.getStorageManager().getStorage().saveMaintenanceWhitelist(uuids);
    }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { setEnabled(enabled, "Server"); }

    public void setEnabled(boolean enabled, String actor) {
        this.enabled = enabled;
        // The state is saved before the announcement and before any kicks.
        save();

        String msg = enabled
                ? "§c§lMaintenance Mode §7is now §cON§7."
                : "§a§lMaintenance Mode §7is now §aOFF§7. Server is back online!";

        Bukkit.broadcast(Component.text(msg));
        Bukkit.getConsoleSender().sendMessage("§8[§bCoreLink§8] §r" + msg);

        // Players are kicked only when maintenance is turned on; turning it off just sends the
        // announcement.
        if (enabled) kickNonExempt();
    }

    public void addWhitelist(UUID uuid) { whitelist.add(uuid); save(); }
    public void removeWhitelist(UUID uuid) { whitelist.remove(uuid); save(); }
    public boolean isWhitelisted(UUID uuid) { return whitelist.contains(uuid); }
    /**
     * Returns the live set, so changes made through it are not stored until a later save.
     */
    public Set<UUID> getWhitelist() { return whitelist; }

    public boolean isExempt(Player p) {
        return p.isOp()
                || p.hasPermission("corelink.maintenance")
                || isWhitelisted(p.getUniqueId());
    }

    public void kickNonExempt() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!isExempt(p)) {
                // Each non-exempt player gets the same screen, with its & codes translated, built
                // again for each player.
                p.kick(Component.text(buildKickScreen()));
            }
        }
    }

    private String buildKickScreen() {
        return color("""
                &0

                &b&l⚙ SERVER MAINTENANCE

                &7The server is currently undergoing maintenance.

                &f Status: &eMaintenance Active

                &7Please check back soon!

                &8discord.gg/yourserver""");
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
