// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.configuration;

/** A root section that may have defaults: values missing here are read from them. */
public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
    ConfigurationOptions options();
}
