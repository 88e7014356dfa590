// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.plugin;

public interface ServicesManager {
    /** The registered provider of the service, or null. */
    <T> T load(Class<T> service);
}
