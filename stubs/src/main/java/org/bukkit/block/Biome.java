// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.block;

public enum Biome {
    PLAINS, FOREST, DESERT, OCEAN, NETHER_WASTES, THE_END
}
