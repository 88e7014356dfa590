// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

public interface Block {
    World getWorld();
    Location getLocation();
    Biome getBiome();
}
