// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.event;

/** Base of all events; the server's PluginManager hands them to the registered handlers. */
public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }

    protected Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() { return getClass().getSimpleName(); }

    public final boolean isAsynchronous() { return async; }
}
