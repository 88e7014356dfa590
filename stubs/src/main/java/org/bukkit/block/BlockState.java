// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.block;

import org.bukkit.Location;

public interface BlockState {
    Location getLocation();
}
