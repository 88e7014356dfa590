package com.fentelix.corelink.logging;

import com.fentelix.corelink.util.TimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Handles log rotation:
 * - latest.log → rotate to archive when it exceeds the size limit OR on demand
 */
public class LogRotator {

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; because the check is >=, a file of exactly that size
     * rotates.
     */
    private static final long MAX_SIZE = 10 * 1024 * 1024L; // 10 MB

    private final LogWriter writer;

    public LogRotator(LogWriter writer) {
        this.writer = writer;
    }

    /**
     * Rotates latest.log if it exceeds the size limit.
     */
    public void rotateIfNeeded() {
        File latest = writer.getLatestLog();
        if (!latest.exists()) return;

        if (latest.length() >= MAX_SIZE) {
            // Colons and spaces from the timestamp become "-" and "_" so the archive name is a
            // valid file name on every platform.
            String name = "archive-" + TimeUtil.formatNow()
                    .replace(":", "-")
                    .replace(" ", "_");
            rotate(name);
        }
    }

    /**
     * Archives the current session log if it is not empty.
     */
    public void rotateSession() {
        File latest = writer.getLatestLog();
        // An empty or missing session log produces no archive file.
        if (!latest.exists() || latest.length() == 0) return;

        String name = "session-" + TimeUtil.formatNow()
                .replace(":", "-")
                .replace(" ", "_");
        rotate(name);
    }

    private void rotate(String archivePrefix) {
        File latest = writer.getLatestLog();
        // Two rotations with the same formatted timestamp map to the same name, and
        // REPLACE_EXISTING overwrites the earlier archive.
        File archive = new File(writer.getOldLogsDir(), archivePrefix + ".log");

        try {
            Path source = latest.toPath();
            Path target = archive.toPath();

            // Copy to archive
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);

            // Try to delete original
            try {
                // If deletion fails, opening a non-append stream truncates the file; if that also
                // fails, the outer catch reports it.
                Files.delete(source);
            } catch (IOException deleteErr) {
                // Could not delete, clear contents instead
                new FileOutputStream(latest).close();
            }
        } catch (IOException e) {
            // Report the failure on stderr
            System.err.println("[CoreLink] Log rotation failed: " + e.getMessage());
        }
    }
}
