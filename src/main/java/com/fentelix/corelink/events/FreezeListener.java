package com.fentelix.corelink.events;

import com.fentelix.corelink.player.FreezeManager;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class FreezeListener implements Listener {

    private final FreezeManager freezeManager;

    public FreezeListener(FreezeManager freezeManager) {
        this.freezeManager = freezeManager;
    }

    /**
     * Only a change of position is cancelled; a move that just turns the head goes through.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onMove(PlayerMoveEvent event) {
        if (!freezeManager.isFrozen(event.getPlayer().getUniqueId())) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            event.setCancelled(true);
        }
    }

    /**
     * FreezeManager keeps offline UUIDs frozen, so the effects are put back on join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (freezeManager.isFrozen(event.getPlayer().getUniqueId())) {
            freezeManager.applyFreezeEffects(event.getPlayer());
        }
    }

    /**
     * The zero speeds are taken off on quit (and put back on join), so a player unfrozen while
     * offline does not come back unable to walk.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (freezeManager.isFrozen(event.getPlayer().getUniqueId())) {
            freezeManager.removeFreezeEffects(event.getPlayer());
        }
    }
}
