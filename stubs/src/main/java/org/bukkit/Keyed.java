// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
