// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A section of a configuration; paths are dotted ("a.b.c"). */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    String getCurrentPath();
    String getName();
    Configuration getRoot();
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    double getDouble(String path);
    double getDouble(String path, double def);
    long getLong(String path);
    long getLong(String path, long def);
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
}
