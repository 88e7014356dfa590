/*
 * Nested mutable holders for one server performance snapshot: tick data, chunks, per-world data,
 * entities, network traffic, CPU and RAM. Every field is public, and it stays at its default until
 * filled.
 */
package com.fentelix.corelink.model;

import java.util.List;
import java.util.Map;

public class ServerStats {
    public TpsData tps;
    public MsptData mspt;
    public ChunksData chunks;
    public List<WorldData> worlds;
    public EntitiesData entities;
    public NetworkData network;
    public CpuData cpu;
    public RamData ram;

    public static class TpsData {
        public double current;
        public double min5;
        public double min15;
        public double min20;
    }

    public static class CpuData {
        public double process;
        public double system;
    }

    public static class RamData {
        public long used;
        public long total;
        public long max;
    }

    public static class MsptData {
        public double current;
        public double min5;
        public double min15;
        public double min20;
    }

    public static class ChunksData {
        public int loaded;
        public int entities;
        public int tile_entities;
    }

    public static class WorldData {
        public String name;
        public int loaded_chunks;
        public PlayersData players;
    }

    public static class EntitiesData {
        public int total;
        public int mobs;
        public int items;
        public Map<String, Integer> types;
    }

    public static class NetworkData {
        public long packets_sent;
        public long packets_received;
        public BandwidthData bandwidth;
    }

    public static class BandwidthData {
        public int in;
        public int out;
    }

    /**
     * WorldData and PublicStats both use this type, so changing its fields changes both of them.
     */
    public static class PlayersData {
        public int online;
        public int max;
        public List<PlayerEntry> list;
    }

    /**
     * The only nested holder with a constructor; it sets the name, uuid and ping together.
     */
    public static class PlayerEntry {
        public String name;
        public String uuid;
        public int ping;

        public PlayerEntry(String name, String uuid, int ping) {
            this.name = name;
            this.uuid = uuid;
            this.ping = ping;
        }
    }
}
