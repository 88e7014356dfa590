// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks counted in ticks of the main thread; sync ones run on it, async ones on a thread pool. */
public class StandInScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, true); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1, true); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period, true); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, false); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1, false); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period, false); }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : added) if (t.plugin == plugin) t.cancel();
        synchronized (tasks) {
            for (Task t : tasks) if (t.plugin == plugin) t.cancel();
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        if (plugin == null || !plugin.isEnabled()) {
            // Paper throws IllegalPluginAccessException here, not IllegalStateException, and an
            // IllegalArgumentException for a null plug-in.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, sync, currentTick + Math.max(delay, 0), period);
        if (!sync && delay <= 0 && period <= 0) {
            pool.execute(task);
        } else {
            added.add(task);
        }
        return task;
    }

    /** Main thread, once a tick. */
    void tick(long tick) {
        currentTick = tick;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Task t; (t = added.poll()) != null; ) tasks.add(t);
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.nextRun <= tick) {
                    due.add(t);
                    // A timer with period 0 runs only once here, while Paper turns a period of 0
                    // into 1 and repeats it every tick.
                    t.nextRun = t.period > 0 ? tick + t.period : Long.MAX_VALUE;
                }
            }
            tasks.removeIf(t -> t.nextRun == Long.MAX_VALUE);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) t.run(); else pool.execute(t);
        }
    }

    /** Ends every task; async tasks get a moment to finish. */
    void shutdown() {
        synchronized (tasks) {
            for (Task t : tasks) t.cancel();
            tasks.clear();
        }
        added.clear();
        pool.shutdown();
        try {
            if (!pool.awaitTermination(1, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static final class Task implements BukkitTask, Runnable {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, boolean sync, long nextRun, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.sync = sync;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void run() {
            if (cancelled) return;
            try {
                runnable.run();
            } catch (Throwable t) {
                Log.warn("Task #" + id + " for " + plugin.getDescription().getFullName() + " generated an exception", t);
            }
        }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }
}
