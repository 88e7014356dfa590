// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.projectiles;

/** Whatever can shoot a projectile; every living entity can. */
public interface ProjectileSource {
}
