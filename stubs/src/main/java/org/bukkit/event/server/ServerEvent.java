// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public abstract class ServerEvent extends Event {
    protected ServerEvent() {}

    protected ServerEvent(boolean isAsync) { super(isAsync); }
}
