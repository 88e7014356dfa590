// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private final Configuration configuration;
    private boolean copyDefaults;

    protected ConfigurationOptions(Configuration configuration) { this.configuration = configuration; }

    public Configuration configuration() { return configuration; }

    public boolean copyDefaults() { return copyDefaults; }

    /** When true, values of the defaults count as set here (and are written on save). */
    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
