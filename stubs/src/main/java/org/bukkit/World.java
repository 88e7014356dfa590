// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit;

import java.io.File;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    File getWorldFolder();
    Difficulty getDifficulty();
    void setDifficulty(Difficulty difficulty);
    int getViewDistance();
    void setViewDistance(int viewDistance);
    int getSimulationDistance();
    void setSimulationDistance(int simulationDistance);
    boolean hasStorm();
    void setStorm(boolean hasStorm);
    boolean isThundering();
    void setThundering(boolean thundering);
    List<Player> getPlayers();
    List<Entity> getEntities();
    Chunk[] getLoadedChunks();
    Location getSpawnLocation();
    Block getBlockAt(Location location);

    /**
     * Bukkit's World.Environment also has CUSTOM; this stub lists only three constants.
     */
    enum Environment { NORMAL, NETHER, THE_END }
}
