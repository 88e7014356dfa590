// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values held in memory; a child section is stored as a MemorySection value. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;
    private final String name;

    /** For a root Configuration. */
    protected MemorySection() {
        // A root that is not a Configuration fails here with ClassCastException, while Bukkit's
        // constructor throws IllegalStateException.
        this.root = (Configuration) this;
        this.path = "";
        this.name = "";
    }

    protected MemorySection(ConfigurationSection parent, String name) {
        this.root = parent.getRoot();
        this.name = name;
        this.path = parent.getCurrentPath().isEmpty() ? name : parent.getCurrentPath() + "." + name;
    }

    @Override public String getCurrentPath() { return path; }
    @Override public String getName() { return name; }
    @Override public Configuration getRoot() { return root; }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defs = defaultSection();
        if (defs != null && root.options().copyDefaults()) keys.addAll(defs.getKeys(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    @Override
    public Object get(String path) { return get(path, getDefault(path)); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        Object child = map.get(path.substring(0, dot));
        if (!(child instanceof ConfigurationSection s)) return def;
        return s.get(path.substring(dot + 1), def);
    }

    @Override
    public void set(String path, Object value) {
        // The separator is fixed at '.' and an empty path is stored as a key, while Bukkit reads
        // options().pathSeparator() and rejects an empty path with IllegalArgumentException.
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            Object child = map.get(key);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new MemorySection(this, key);
                map.put(key, child);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection s = new MemorySection(this, path);
            m.forEach((k, v) -> s.set(String.valueOf(k), v));
            map.put(path, s);
        } else {
            map.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return (ConfigurationSection) get(path, null);
    }

    @Override public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null && !(val instanceof ConfigurationSection) ? val.toString() : def;
    }

    @Override public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    /** A new list of the entries that are strings or plain values; empty when the path is missing. */
    @Override public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection s ? s : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    private Object getDefault(String path) {
        Configuration defs = root.getDefaults();
        if (defs == null) return null;
        return defs.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    private ConfigurationSection defaultSection() {
        Configuration defs = root.getDefaults();
        if (defs == null) return null;
        return path.isEmpty() ? defs : defs.get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', values=" + map + "]";
    }
}
