// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.BanEntry;
import org.bukkit.BanList;

/** The name ban list (banned-players.json); changes are saved through onChange. */
public class StandInBanList implements BanList {
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Runnable onChange;

    StandInBanList(Runnable onChange) { this.onChange = onChange; }

    @Override
    public synchronized BanEntry getBanEntry(String target) {
        Entry e = entries.get(target.toLowerCase());
        return e != null && !e.expired() ? e : null;
    }

    @Override
    public BanEntry addBan(String target, String reason, Date expires, String source) {
        Entry e = new Entry(target, reason == null ? "Banned by an operator." : reason, source == null ? "Server" : source, new Date(), expires);
        synchronized (this) {
            entries.put(target.toLowerCase(), e);
        }
        onChange.run();
        return e;
    }

    /** Keeps an entry read from disk. */
    synchronized void load(String target, String reason, String source, Date created, Date expires) {
        entries.put(target.toLowerCase(), new Entry(target, reason, source, created, expires));
    }

    @Override
    public synchronized Set<BanEntry> getBanEntries() {
        Set<BanEntry> set = new LinkedHashSet<>();
        for (Entry e : entries.values()) if (!e.expired()) set.add(e);
        return set;
    }

    @Override public boolean isBanned(String target) { return getBanEntry(target) != null; }

    @Override
    public void pardon(String target) {
        boolean removed;
        synchronized (this) {
            removed = entries.remove(target.toLowerCase()) != null;
        }
        if (removed) onChange.run();
    }

    record Entry(String target, String reason, String source, Date created, Date expires) implements BanEntry {
        boolean expired() { return expires != null && expires.before(new Date()); }
        @Override public String getTarget() { return target; }
        @Override public String getReason() { return reason; }
        @Override public String getSource() { return source; }
        @Override public Date getCreated() { return created; }
        @Override public Date getExpiration() { return expires; }
    }
}
