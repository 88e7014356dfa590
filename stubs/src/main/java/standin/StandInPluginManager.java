// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** The loaded plug-ins and their event handlers. */
public class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) { this.server = server; }

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
                           EventPriority priority, boolean ignoreCancelled) {}

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler eh = m.getAnnotation(EventHandler.class);
                if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
            }
        }
    }

    /** Handlers of the event's class and its superclasses, by priority; a sync event only on the main thread. */
    @Override
    public void callEvent(Event event) {
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> list = new ArrayList<>();
        // Matching by isInstance means a PlayerMoveEvent handler also gets every
        // PlayerTeleportEvent, and a handler for an abstract class such as PlayerEvent gets all
        // its subclasses; Paper keeps one handler list per event class and rejects registering for
        // a class without one.
        for (Handler h : handlers) if (h.type.isInstance(event)) list.add(h);
        list.sort(Comparator.comparing(Handler::priority));
        for (Handler h : list) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            if (!h.plugin.isEnabled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                Log.error("Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                Log.error("Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), e);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public void disablePlugin(Plugin plugin) { server.disablePlugin(plugin); }

    void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }
}
