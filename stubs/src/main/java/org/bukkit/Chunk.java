// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit;

import org.bukkit.block.BlockState;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    BlockState[] getTileEntities();
}
