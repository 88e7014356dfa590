package com.fentelix.corelink.util;

import com.fentelix.corelink.CoreLinkPlugin;

import org.bukkit.Bukkit;

/**
 * Moves work onto or off the server's main thread.
 */
public class ThreadUtil {

    /**
     * Runs at once when already on the main thread, otherwise on its next tick.
     */
    public static void sync(Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(CoreLinkPlugin.getInstance(), task);
        }
    }

    public static void async(Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(CoreLinkPlugin.getInstance(), task);
    }
}
