// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, ZOMBIE, SKELETON, CREEPER, SPIDER, COW, PIG, SHEEP, CHICKEN, VILLAGER, ARROW
}
