// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.entity;

/** An item lying in a world. */
public interface Item extends Entity {
}
