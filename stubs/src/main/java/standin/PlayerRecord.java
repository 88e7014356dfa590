// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;

/** What the server keeps of a player: world/playerdata/<uuid>.dat (a properties file here, not NBT). */
final class PlayerRecord {
    final UUID uuid;
    volatile String name;
    volatile long firstPlayed;
    volatile long lastPlayed;
    volatile String world;
    volatile double x;
    volatile double y;
    volatile double z;
    volatile float yaw;
    volatile float pitch;
    volatile String gameMode = "SURVIVAL";
    /**
     * A real server keeps statistics in world/stats/<uuid>.json; here they are saved in this same
     * file under keys like stat.KILL_ENTITY.PLAYER.
     */
    final Map<String, Integer> stats = new ConcurrentHashMap<>();

    PlayerRecord(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    static PlayerRecord load(File file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        String base = file.getName().substring(0, file.getName().length() - 4);
        PlayerRecord r = new PlayerRecord(UUID.fromString(base), p.getProperty("name"));
        r.firstPlayed = Long.parseLong(p.getProperty("firstPlayed", "0"));
        r.lastPlayed = Long.parseLong(p.getProperty("lastPlayed", "0"));
        r.world = p.getProperty("world");
        r.x = Double.parseDouble(p.getProperty("x", "0"));
        r.y = Double.parseDouble(p.getProperty("y", "0"));
        r.z = Double.parseDouble(p.getProperty("z", "0"));
        r.yaw = Float.parseFloat(p.getProperty("yaw", "0"));
        r.pitch = Float.parseFloat(p.getProperty("pitch", "0"));
        r.gameMode = p.getProperty("gameMode", "SURVIVAL");
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("stat.")) r.stats.put(k.substring(5), Integer.parseInt(p.getProperty(k)));
        }
        return r;
    }

    synchronized void save(File file) throws IOException {
        Properties p = new Properties();
        p.setProperty("name", name);
        p.setProperty("firstPlayed", String.valueOf(firstPlayed));
        p.setProperty("lastPlayed", String.valueOf(lastPlayed));
        if (world != null) p.setProperty("world", world);
        p.setProperty("x", String.valueOf(x));
        p.setProperty("y", String.valueOf(y));
        p.setProperty("z", String.valueOf(z));
        p.setProperty("yaw", String.valueOf(yaw));
        p.setProperty("pitch", String.valueOf(pitch));
        p.setProperty("gameMode", gameMode);
        stats.forEach((k, v) -> p.setProperty("stat." + k, String.valueOf(v)));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "Stand-in player data");
        }
    }

    int get(Statistic s, Enum<?> sub) {
        check(s, sub);
        return stats.getOrDefault(key(s, sub), 0);
    }

    void add(Statistic s, Enum<?> sub, int amount) {
        check(s, sub);
        stats.merge(key(s, sub), amount, Integer::sum);
    }

    void set(Statistic s, Enum<?> sub, int value) {
        check(s, sub);
        stats.put(key(s, sub), value);
    }

    private static String key(Statistic s, Enum<?> sub) {
        return sub == null ? s.name() : s.name() + "." + sub.name();
    }

    /** As on a real server: a typed statistic needs a fitting material or entity type. */
    private static void check(Statistic s, Enum<?> sub) {
        Statistic.Type t = s.getType();
        if (sub == null) {
            if (t != Statistic.Type.UNTYPED) throw new IllegalArgumentException("Must supply additional parameter for this statistic");
        } else if (sub instanceof Material m) {
            if (t == Statistic.Type.BLOCK ? !m.isBlock() : t != Statistic.Type.ITEM || !m.isItem()) {
                throw new IllegalArgumentException(m + " does not fit statistic " + s);
            }
        } else if (sub instanceof EntityType) {
            if (t != Statistic.Type.ENTITY) throw new IllegalArgumentException("This statistic does not take an EntityType parameter");
        }
    }
}
