// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
