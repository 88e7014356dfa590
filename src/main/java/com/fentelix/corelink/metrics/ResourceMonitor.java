/*
 * Builds two statistics views: a public one with players and server identity, and a private one
 * with memory, TPS, MSPT, world, chunk, entity and CPU figures. The constructor starts a repeating
 * scheduler task that keeps lastMspt current. getPrivateSnapshot first fills values from Bukkit,
 * the JVM runtime and the OS management bean. When a spark API service is registered, it then
 * overwrites the TPS, MSPT and CPU values with spark's readings, reaching spark only through
 * reflection. Each call builds fresh objects and walks every world, loaded chunk and entity.
 */
package com.fentelix.corelink.metrics;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.model.PublicStats;
import com.fentelix.corelink.model.ServerStats;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class ResourceMonitor
{

    private final Runtime runtime;
    /**
     * Nanosecond timestamp of the previous timer run, used as the start of the next interval.
     */
    private long lastTickTime;
    /**
     * Fallback MSPT value, updated only by the timer task.
     */
    private double lastMspt = 0;

    public ResourceMonitor()
    {
        this.runtime = Runtime.getRuntime();
        // CoreLinkPlugin.getInstance() must already be set, because the timer below is registered
        // with it; the first run is after 20 ticks and then every 20 ticks.
        this.lastTickTime = System.nanoTime();

        Bukkit.getScheduler().runTaskTimer(CoreLinkPlugin.getInstance(), () -> {
            long now = System.nanoTime();
            // Runs every 20 ticks: average milliseconds per tick over that interval
            lastMspt = (now - lastTickTime) / 20.0 / 1E06;
            // Example: 1.1 s between runs is 1.1e9 ns / 20 / 1e6 = 55 ms. Because this is wall
            // time, idle time between ticks is included, so a steady 20 TPS reads about 50.
            lastTickTime = now;
        }, 20L, 20L);
    }

    public PublicStats getPublicSnapshot() {
        PublicStats s = new PublicStats();

        s.players = new ServerStats.PlayersData();
        s.players.online = Bukkit.getOnlinePlayers().size();
        s.players.max = Bukkit.getMaxPlayers();
        s.players.list = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            s.players.list.add(new ServerStats.PlayerEntry(p.getName(), p.getUniqueId().toString(), p.getPing()));
        }

        s.server = new PublicStats.ServerData();
        s.server.version = Bukkit.getVersion();
        s.server.software = Bukkit.getName();
        // Seconds since plugin start, truncated by integer division; e.g. 90500 ms becomes 90.
        s.server.uptime = (System.currentTimeMillis() - CoreLinkPlugin.getInstance().getStartTime()) / 1000;

        return s;
    }

    public ServerStats getPrivateSnapshot()
    {
        ServerStats stats = new ServerStats();

        stats.tps = new ServerStats.TpsData();
        stats.mspt = new ServerStats.MsptData();
        stats.cpu = new ServerStats.CpuData();
        stats.ram = new ServerStats.RamData();

        // Bytes are converted to whole megabytes by two truncating divisions; e.g. 536870912
        // becomes 512.
        stats.ram.used = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        stats.ram.total = runtime.totalMemory() / 1024 / 1024;
        stats.ram.max = runtime.maxMemory() / 1024 / 1024;

        // All four TPS windows start from the same capped first getTPS entry; spark may replace
        // them below.
        stats.tps.current = getAverageTps();
        stats.tps.min5 = stats.tps.current;
        stats.tps.min15 = stats.tps.current;
        stats.tps.min20 = stats.tps.current;

        // The timer's single reading fills every MSPT window unless spark supplies better values.
        stats.mspt.current = lastMspt;
        stats.mspt.min5 = lastMspt;
        stats.mspt.min15 = lastMspt;
        stats.mspt.min20 = lastMspt;

        stats.worlds = new ArrayList<>();
        int totalChunks = 0;
        int totalEntities = 0;
        int totalTileEntities = 0;
        int mobs = 0;
        int items = 0;
        Map<String, Integer> entityTypes = new HashMap<>();

        for (World w : Bukkit.getWorlds())
        {
            ServerStats.WorldData wd = new ServerStats.WorldData();
            wd.name = w.getName();
            wd.loaded_chunks = w.getLoadedChunks().length;
            totalChunks += wd.loaded_chunks;

            wd.players = new ServerStats.PlayersData();
            wd.players.online = w.getPlayers().size();
            // This is the server-wide limit, repeated in each world entry.
            wd.players.max = Bukkit.getMaxPlayers();
            wd.players.list = new ArrayList<>();
            for (Player p : w.getPlayers()) {
                wd.players.list.add(new ServerStats.PlayerEntry(p.getName(), p.getUniqueId().toString(), p.getPing()));
            }

            stats.worlds.add(wd);

            // Tile entities are summed across every loaded chunk of every world.
            for (Chunk chunk : w.getLoadedChunks()) {
                totalTileEntities += chunk.getTileEntities().length;
            }

            for (Entity e : w.getEntities()) {
                totalEntities++;
                // Players count toward the total and the type map but not toward mobs; items are
                // counted separately.
                if (e instanceof LivingEntity && !(e instanceof Player)) mobs++;
                if (e instanceof Item) items++;

                String type = e.getType().name();
                // Keyed by entity type name, e.g. two zombies give "ZOMBIE" = 2.
                entityTypes.put(type, entityTypes.getOrDefault(type, 0) + 1);
            }
        }

        stats.chunks = new ServerStats.ChunksData();
        stats.chunks.loaded = totalChunks;
        // Holds the same count as entities.total.
        stats.chunks.entities = totalEntities;
        stats.chunks.tile_entities = totalTileEntities;

        stats.entities = new ServerStats.EntitiesData();
        stats.entities.total = totalEntities;
        stats.entities.mobs = mobs;
        stats.entities.items = items;
        stats.entities.types = entityTypes;

        try {
            OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
            // Only this bean subtype exposes load figures. Fractions from 0 to 1 are scaled to
            // percent, and a reading the JDK cannot provide comes back negative. Other bean types
            // leave the CPU fields at their defaults.
            if (osBean instanceof com.sun.management.OperatingSystemMXBean sunBean) {
                stats.cpu.process = sunBean.getProcessCpuLoad() * 100;
                stats.cpu.system = sunBean.getSystemCpuLoad() * 100;
            }
        } catch (Exception ignored) {}

        try {
            // If spark's API class is absent, Class.forName throws and the outer catch keeps every
            // baseline value. When spark is present, the three inner blocks fail independently.
            Object spark = Bukkit.getServicesManager().load(Class.forName("me.lucko.spark.api.Spark"));
            if (spark != null) {
                try {
                    Object tpsStat = spark.getClass().getMethod("tps").invoke(spark);
                    Class<?> windowClass = Class.forName("me.lucko.spark.api.statistic.StatisticWindow$TicksPerSecond");
                    Method poll = tpsStat.getClass().getMethod("poll", windowClass);
                    
                    // Uses spark's 5-second, 5-minute and 15-minute windows; min20 reuses the
                    // 15-minute value.
                    stats.tps.current = ((Number) poll.invoke(tpsStat, windowClass.getField("SECONDS_5").get(null))).doubleValue();
                    stats.tps.min5 = ((Number) poll.invoke(tpsStat, windowClass.getField("MINUTES_5").get(null))).doubleValue();
                    stats.tps.min15 = ((Number) poll.invoke(tpsStat, windowClass.getField("MINUTES_15").get(null))).doubleValue();
                    stats.tps.min20 = stats.tps.min15; 
                } catch (Exception ignored) {}

                try {
                    Object msptStat = spark.getClass().getMethod("mspt").invoke(spark);
                    Class<?> windowClass = Class.forName("me.lucko.spark.api.statistic.StatisticWindow$MillisPerTick");
                    Method poll = msptStat.getClass().getMethod("poll", windowClass);

                    // A null poll result leaves that window's baseline in place; the 15- and
                    // 20-minute fields copy the 5-minute mean.
                    Object m1 = poll.invoke(msptStat, windowClass.getField("MINUTES_1").get(null));
                    Object m5 = poll.invoke(msptStat, windowClass.getField("MINUTES_5").get(null));
                    
                    if (m1 != null) stats.mspt.current = (double) m1.getClass().getMethod("mean").invoke(m1);
                    if (m5 != null) {
                        stats.mspt.min5 = (double) m5.getClass().getMethod("mean").invoke(m5);
                        stats.mspt.min15 = stats.mspt.min5;
                        stats.mspt.min20 = stats.mspt.min5;
                    }
                } catch (Exception ignored) {}

                try {
                    Class<?> cpuWindowClass = Class.forName("me.lucko.spark.api.statistic.StatisticWindow$CpuUsage");
                    // Both process and system CPU are polled over the same one-minute window;
                    // these results replace the values from the bean.
                    Object cpuWindow = cpuWindowClass.getField("MINUTES_1").get(null);
                    
                    Object cpuProc = spark.getClass().getMethod("cpuProcess").invoke(spark);
                    if (cpuProc != null) {
                        Method poll = cpuProc.getClass().getMethod("poll", cpuWindowClass);
                        stats.cpu.process = ((Number) poll.invoke(cpuProc, cpuWindow)).doubleValue();
                    }

                    Object cpuSys = spark.getClass().getMethod("cpuSystem").invoke(spark);
                    if (cpuSys != null) {
                        Method poll = cpuSys.getClass().getMethod("poll", cpuWindowClass);
                        stats.cpu.system = ((Number) poll.invoke(cpuSys, cpuWindow)).doubleValue();
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}

        return stats;
    }

    /**
     * Caps the first getTPS entry at 20, e.g. 20.03 becomes 20.0. A null or empty array, or any
     * exception, yields 20.0.
     */
    private double getAverageTps() {
        try {
            double[] tps = Bukkit.getTPS();
            return tps != null && tps.length > 0 ? Math.min(20.0, tps[0]) : 20.0;
        } catch (Exception e) {
            return 20.0;
        }
    }
}
