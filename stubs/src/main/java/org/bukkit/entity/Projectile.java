// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    /** Who shot it, or null. */
    ProjectileSource getShooter();
}
