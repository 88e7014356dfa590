/*
 * Keeps an in-memory set of frozen player UUIDs, seeded from storage at construction and written
 * back to storage asynchronously on each change. freeze and unfreeze update the set first, so
 * isFrozen answers at once, then apply or remove movement effects if the player is online. A
 * repeating timer re-raises freeze ticks for online frozen players, while walk and fly speed
 * change only in freeze and unfreeze.
 */
package com.fentelix.corelink.player;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.storage.CoreLinkStorage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class FreezeManager {

    private final CoreLinkPlugin plugin;
    /**
     * Read by isFrozen and by the enforcement timer; storage only seeds it in load.
     */
    private final Set<UUID> frozenPlayers;

    public FreezeManager(CoreLinkPlugin plugin) {
        this.plugin = plugin;
        this.frozenPlayers = new HashSet<>();

        // Load from storage
        load();

        // Start task to enforce freeze (e.g., freeze ticks)
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Runs on the main thread every 100 ticks, first after 100 ticks; offline players in
            // the set are skipped but keep their entries until unfreeze.
            for (UUID uuid : frozenPlayers) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null && p.isOnline()) {
                    // Enforce ticks
                    p.setFreezeTicks(p.getMaxFreezeTicks() + 200);
                }
            }
        }, 100L, 100L); // Every 5 seconds
    }

    private CoreLinkStorage getStorage() {
        return plugin.getStorageManager().getStorage();
    }

    private void load() {
        List<String> list = getStorage().getAllFrozen();
        for (String s : list) {
            // Strings that are not valid UUIDs are dropped silently, so one bad row does not stop
            // the rest from loading.
            try { frozenPlayers.add(UUID.fromString(s)); } catch (Exception ignored) {}
        }
    }

    public void freeze(UUID uuid, String actor) {
        // add returns false for a UUID that is already frozen, so a repeat call writes no second
        // punishment record and reapplies nothing.
        if (frozenPlayers.add(uuid)) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                getStorage().setFrozen(uuid, true);
                getStorage().addPunishmentRecord(uuid, "FREEZE", "Manual Freeze", actor);
            });
            
            // An offline player gets no speed changes here; only the set and the stored flag
            // record the freeze.
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                applyFreezeEffects(player);
            }
        }
    }

    public void unfreeze(UUID uuid) {
        if (frozenPlayers.remove(uuid)) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> 
                   getStorage().setFrozen(uuid, false));
            
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                removeFreezeEffects(player);
            }
        }
    }

    // Overloads for Player object convenience
    public void freeze(Player player) {
        freeze(player.getUniqueId(), "Admin");
    }

    public void unfreeze(Player player) {
        unfreeze(player.getUniqueId());
    }

    public boolean isFrozen(UUID uuid) {
        return frozenPlayers.contains(uuid);
    }

    public void applyFreezeEffects(Player player) {
        player.setFreezeTicks(player.getMaxFreezeTicks() + 200);
        player.setWalkSpeed(0.0f);
        player.setFlySpeed(0.0f);
    }

    /**
     * Sets walk speed to 0.2 and fly speed to 0.1, the Bukkit defaults, not whatever speed the
     * player had before freezing.
     */
    public void removeFreezeEffects(Player player) {
        player.setFreezeTicks(0);
        player.setWalkSpeed(0.2f);
        player.setFlySpeed(0.1f);
    }
}
