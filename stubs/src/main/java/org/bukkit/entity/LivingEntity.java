// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    double getMaxHealth();
    /** The player who last killed this entity, or null. */
    Player getKiller();
}
