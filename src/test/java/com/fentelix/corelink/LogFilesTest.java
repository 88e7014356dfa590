package com.fentelix.corelink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentelix.corelink.logging.LogRotator;
import com.fentelix.corelink.logging.LogWriter;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.jupiter.api.Test;

/** Job 41: debug.log with debug on, and latest.log rotation by size. */
class LogFilesTest {

    // Job 41: debug: true fills logs/debug.log; latest.log is archived only from 10 MB and then started afresh.
    @Test
    void debugLogAndSizeRotation() throws Exception {
        TestServer t = new TestServer("debug: true");
        try {
            String token = t.token("api_server");
            t.get("/api/server/info", token);
            File debug = new File(t.dataFolder(), "logs/debug.log");
            assertTrue(debug.isFile() && debug.length() > 0, "debug.log written");
        } finally {
            t.close();
        }
        // Sizes are checked with the plug-in stopped, so no line is appended meanwhile.
        File logs = new File(t.dataFolder(), "logs");
        File latest = new File(logs, "latest.log");
        long max = 10 * 1024 * 1024L;
        LogRotator rotator = new LogRotator(new LogWriter(t.dataFolder()));
        try (RandomAccessFile f = new RandomAccessFile(latest, "rw")) {
            f.setLength(max - 1);
        }
        rotator.rotateIfNeeded();
        assertEquals(max - 1, latest.length());
        try (RandomAccessFile f = new RandomAccessFile(latest, "rw")) {
            f.setLength(max);
        }
        rotator.rotateIfNeeded();
        File[] archives = new File(logs, "old logs").listFiles((d, n) -> n.startsWith("archive-"));
        assertEquals(1, archives.length);
        assertEquals(max, archives[0].length());
        assertFalse(latest.exists() && latest.length() > 0, "latest.log starts afresh");
    }
}
