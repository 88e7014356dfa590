// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A world: its settings, its players and entities; chunks near spawn and near players count as loaded. */
public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Environment environment;
    private final File folder;
    private volatile Difficulty difficulty;
    private volatile int viewDistance;
    private volatile int simulationDistance;
    private volatile boolean storm;
    private volatile boolean thundering;
    final List<Entity> entities = new CopyOnWriteArrayList<>();

    StandInWorld(StandInServer server, String name, Environment environment, File folder,
                 Difficulty difficulty, int viewDistance, int simulationDistance) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.folder = folder;
        this.difficulty = difficulty;
        this.viewDistance = viewDistance;
        this.simulationDistance = simulationDistance;
        folder.mkdirs();
    }

    @Override public String getName() { return name; }
    @Override public File getWorldFolder() { return folder; }
    @Override public Difficulty getDifficulty() { return difficulty; }
    @Override public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    @Override public int getViewDistance() { return viewDistance; }
    @Override public void setViewDistance(int viewDistance) { this.viewDistance = viewDistance; }
    @Override public int getSimulationDistance() { return simulationDistance; }
    @Override public void setSimulationDistance(int simulationDistance) { this.simulationDistance = simulationDistance; }
    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean hasStorm) { this.storm = hasStorm; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean thundering) { this.thundering = thundering; }

    @Override
    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (StandInPlayer p : server.onlineList()) {
            if (p.getWorld() == this) list.add(p);
        }
        return list;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>(getPlayers());
        list.addAll(entities);
        return list;
    }

    /** 3x3 chunks around spawn and around each player in this world. */
    @Override
    public Chunk[] getLoadedChunks() {
        Set<Long> keys = new LinkedHashSet<>();
        List<Location> centres = new ArrayList<>();
        // Chunks near players are a fixed 3x3 here, whatever viewDistance is set to, unlike Paper,
        // where the loaded area follows the view distance and chunk tickets.
        centres.add(getSpawnLocation());
        for (Player p : getPlayers()) centres.add(p.getLocation());
        for (Location l : centres) {
            int cx = l.getBlockX() >> 4;
            int cz = l.getBlockZ() >> 4;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) keys.add(((long) (cx + dx) << 32) | ((cz + dz) & 0xffffffffL));
            }
        }
        List<Chunk> chunks = new ArrayList<>();
        for (long k : keys) chunks.add(new StandInChunk(this, (int) (k >> 32), (int) k));
        return chunks.toArray(new Chunk[0]);
    }

    @Override
    public Location getSpawnLocation() {
        // Spawn here depends only on the environment, unlike Paper, which returns the spawn point
        // stored for the world.
        return new Location(this, 0.5, environment == Environment.NETHER ? 70 : 64, 0.5);
    }

    @Override
    public Block getBlockAt(Location location) {
        World world = this;
        Location at = new Location(this, location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // The biome depends only on the environment (the End gets plains too), unlike Paper, where
        // it is the biome at that position.
        Biome biome = environment == Environment.NETHER ? Biome.NETHER_WASTES : Biome.PLAINS;
        return new Block() {
            @Override public World getWorld() { return world; }
            @Override public Location getLocation() { return at.clone(); }
            @Override public Biome getBiome() { return biome; }
        };
    }

    @Override
    public String toString() { return "StandInWorld{name=" + name + "}"; }

    private record StandInChunk(World world, int x, int z) implements Chunk {
        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return world; }
        /**
         * Always empty, unlike Paper, which returns the block entities in the chunk, such as
         * chests.
         */
        @Override public BlockState[] getTileEntities() { return new BlockState[0]; }
    }
}
