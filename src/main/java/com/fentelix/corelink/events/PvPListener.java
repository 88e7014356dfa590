/*
 * Cancels damage between players when PvP is off globally or in the attacker's world, and tells
 * the attacker why; a projectile counts as the player who shot it. The PvpManager is fetched from
 * the plugin instance on every hit, so the current toggle state is read each time.
 */
package com.fentelix.corelink.events;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.command.PvpCommand;
import com.fentelix.corelink.manager.PvpManager;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class PvPListener implements Listener {

    private final PvpCommand pvpCommand;

    public PvPListener(PvpCommand pvpCommand) {
        this.pvpCommand = pvpCommand;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDamage(EntityDamageByEntityEvent event) {
        // A projectile's hit counts as its shooter's.
        Entity source = event.getDamager();
        if (source instanceof Projectile && ((Projectile) source).getShooter() instanceof Player) {
            source = (Player) ((Projectile) source).getShooter();
        }
        // Mobs hitting players and players hitting mobs pass untouched, because both sides must be
        // players.
        if (event.getEntity() instanceof Player && source instanceof Player) {
            PvpManager pm = CoreLinkPlugin.getInstance().getPvpManager();
            
            // 1. Check the global toggle first
            if (!pm.isEnabled()) {
                event.setCancelled(true);
                Player damager = (Player) source;
                damager.sendMessage(ChatColor.RED + "PvP is currently disabled globally!");
                // Returning here skips the world check, so the attacker gets one message, not two.
                return;
            }

            // 2. Check the toggle of the damager's world
            Player damager = (Player) source;
            String worldName = damager.getWorld().getName();
            // Only the attacker's world is checked, not the victim's.
            if (!pm.isWorldPvpEnabled(worldName)) {
                event.setCancelled(true);
                damager.sendMessage(ChatColor.RED + "PvP is disabled in this world!");
            }
        }
    }
}
