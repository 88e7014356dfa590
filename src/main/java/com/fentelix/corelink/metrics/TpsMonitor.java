/*
 * Turns the server's own TPS array and average tick time into snapshot objects each time it is
 * called, keeping no state between calls.
 */
package com.fentelix.corelink.metrics;

import com.fentelix.corelink.model.ServerStats;

import org.bukkit.Bukkit;

public class TpsMonitor
{

    /**
     * Each window is capped at 20, and a missing entry defaults to 20; e.g. {19.5, 20.1} gives
     * current 19.5, min5 20.0, min15 20.0 and min20 20.0.
     */
    public ServerStats.TpsData getSnapshot()
    {
        double[] tps = Bukkit.getServer().getTPS();

        ServerStats.TpsData data = new ServerStats.TpsData();
        data.current = Math.min(20, tps.length > 0 ? tps[0] : 20);
        data.min5 = Math.min(20, tps.length > 1 ? tps[1] : 20);
        data.min15 = Math.min(20, tps.length > 2 ? tps[2] : 20);
        data.min20 = Math.min(20, tps.length > 2 ? tps[2] : 20); // No 20m value available; reuses the 15m one

        return data;
    }

    public ServerStats.MsptData getMsptSnapshot()
    {
        ServerStats.MsptData data = new ServerStats.MsptData();
        // The single average tick time fills all four MSPT windows.
        double avg = Bukkit.getAverageTickTime();

        data.current = avg;
        data.min5 = avg;
        data.min15 = avg;
        data.min20 = avg;

        return data;
    }

}
