package com.fentelix.corelink.logging;

import com.fentelix.corelink.util.TimeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Handles writing log entries to the correct log file.
 *
 *   - All INFO / SUCCESS / WARN / ERROR logs → latest.log
 *   - DEBUG logs → debug.log
 */
public class LogWriter {

    private final File logsDir;
    private final File oldLogsDir;
    private final File latestLog;
    private final File debugLog;

    public LogWriter(File dataFolder) {
        this.logsDir    = new File(dataFolder, "logs");
        this.oldLogsDir = new File(logsDir, "old logs");

        logsDir.mkdirs();
        // The mkdirs results are ignored; if a directory can't be created, later writes fail
        // silently in appendToFile.
        oldLogsDir.mkdirs();

        this.latestLog = new File(logsDir, "latest.log");
        this.debugLog  = new File(logsDir, "debug.log");
    }

    /**
     * Writes to latest.log — used for all non-debug log levels.
     */
    public void write(String level, String message) {
        String line = "[" + TimeUtil.formatNow() + "] [" + level + "] " + message;
        appendToFile(latestLog, line);
    }

    /**
     * Writes to debug.log — used for debug level only.
     */
    public void writeDebug(String level, String message) {
        // Same line format as write(). LogRotator only handles latest.log, so debug.log is not
        // rotated.
        String line = "[" + TimeUtil.formatNow() + "] [" + level + "] " + message;
        appendToFile(debugLog, line);
    }

    private void appendToFile(File file, String line) {
        // The file is reopened for every line in append mode, so a latest.log removed by rotation
        // is recreated on the next write. PrintWriter hides errors from println; only failures to
        // open reach the catch.
        try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file, true)))) {
            pw.println(line);
        } catch (IOException ignored) {
            // Fail silently — never crash the server over a log write
        }
    }

    public File   getLogsDir()    { return logsDir; }
    public File   getLatestLog()  { return latestLog; }
    public File   getOldLogsDir() { return oldLogsDir; }
}
