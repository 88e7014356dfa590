package com.fentelix.corelink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Jobs 1, 37, 41, 42 (local): enable, disable, player data, logs and local storage across a restart. */
class LifecycleTest {

    @Test
    void enableWritesFilesRegistersCommandsAndListensThenDisableCleansUp() throws Exception {
        TestServer t = new TestServer("debug: true");
        try {
            File data = t.dataFolder();
            // Each name doubles as the assertion message, so a failure names the missing file.
            for (String f : new String[] {"config.yml", "security.yml", "key.yml", "messages.yml", "commands.yml"})
                assertTrue(new File(data, f).isFile(), f);
            for (String scope : new String[] {"chat_ws", "console_ws", "stats_public_ws", "stats_private_ws",
                    "api_server", "api_action", "api_console", "api_players"})
                assertFalse(t.key(scope).isEmpty(), scope);
            assertTrue(t.await("ONLINE"));
            assertTrue(t.await("Port   : " + t.port));
            for (String cmd : new String[] {"mute", "unmute", "warn", "ban", "unban", "kick", "broadcast", "boardcast",
                    "maintenance", "maintenance-whitelist", "freeze", "unfreeze", "pvp", "pvp-world", "view-distance",
                    "simulation-distance", "max-player", "cl-reload", "cl-restart", "cl-connections", "cl-info",
                    "corelink-info", "cl-help", "corelink-help"})
                assertNotNull(Bukkit.getCommandMap().getCommand(cmd), cmd);
            assertTrue(new File(data, "db/corelink.db").isFile());
            String latest = Files.readString(new File(data, "logs/latest.log").toPath());
            assertTrue(latest.contains("CoreLink successfully started on port " + t.port), latest);

            // Job 37: join, world change and quit are recorded, and the inventory is backed up.
            t.run("player join Steve");
            t.run("player give Steve DIAMOND 3");
            t.run("player world Steve world_nether");
            t.run("player quit Steve");
            // The record is located by the offline UUID derived from the name, without asking the
            // plug-in.
            File json = new File(data, "db/players/" + standin.StandInServer.offlineUuid("Steve") + ".json");
            String record = "";
            // Polls up to 100 times at 50 ms, about five seconds, until the record mentions
            // DIAMOND. The sleep sits in the update clause, so it runs only after a failed read. A
            // file not yet present reads as empty.
            for (int i = 0; i < 100 && !record.contains("DIAMOND"); i++, Thread.sleep(50))
                record = json.isFile() ? Files.readString(json.toPath()) : "";
            assertTrue(record.contains("world_nether") && record.contains("DIAMOND"), record);

            // Storage: a setting survives the restart below.
            t.run("pvp off");
        } finally {
            // Closing in finally stops the server even when an assertion above fails; the
            // closed-state checks below then run only after a clean pass.
            t.close();
        }
        assertFalse(listening(t.port), "the listener stops on disable");
        // The count only feeds the failure message.
        int appenders = ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).getAppenders().size();
        assertFalse(((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).getAppenders()
                .values().stream().anyMatch(a -> a.getClass().getName().contains("CustomLog4jAppender")), "appender detached " + appenders);

        // Reuses the same TestServer, so the pvp off written before close must come back from
        // storage as disabled.
        t.start();
        try {
            assertFalse(t.plugin().getPvpManager().isEnabled());
            File[] old = new File(t.dataFolder(), "logs/old logs").listFiles();
            // Exactly one session- file is expected, from the single earlier run.
            assertTrue(old != null && old.length == 1 && old[0].getName().startsWith("session-"), "last session archived");
        } finally {
            t.close();
        }
    }

    /**
     * Counts a port as listening only if a TCP connection to loopback succeeds. Any exception,
     * refusal included, gives false, and try-with-resources closes the probe socket at once.
     */
    static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
