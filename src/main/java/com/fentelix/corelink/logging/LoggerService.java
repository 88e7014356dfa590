/*
 * Sends each message to the server console with a colored CoreLink prefix and a level tag, then
 * appends it through the LogWriter. Info, warn, error and success go to the main log file, and
 * debug goes to the separate debug file. Info carries no level tag on the console but is still
 * written as INFO in the file.
 */
package com.fentelix.corelink.logging;

import org.bukkit.Bukkit;

/**
 * Logging service with color-coded levels.
 *
 * Console format:
 * [CoreLink] message
 * [CoreLink] [SUCCESS] message
 * [CoreLink] [WARN] message
 * [CoreLink] [ERROR] message
 * [CoreLink] [DEBUG] message
 */
public class LoggerService {

    private final LogWriter writer;
    private final boolean debug;

    public LoggerService(LogWriter writer, boolean debug) {
        this.writer = writer;
        this.debug = debug;
    }

    public void info(String msg) {
        Bukkit.getConsoleSender().sendMessage("§8[§bCoreLink§8] §f" + msg);
        writer.write("INFO", msg);
    }

    public void warn(String msg) {
        Bukkit.getConsoleSender().sendMessage("§8[§bCoreLink§8] §e[WARN] " + msg);
        writer.write("WARN", msg);
    }

    public void error(String msg) {
        Bukkit.getConsoleSender().sendMessage("§8[§bCoreLink§8] §c[ERROR] " + msg);
        writer.write("ERROR", msg);
    }

    public void debug(String msg) {
        // The debug flag is fixed when the service is built; while it is false, debug messages are
        // neither shown on the console nor written to any file.
        if (debug) {
            Bukkit.getConsoleSender().sendMessage("§8[§bCoreLink§8] §7[DEBUG] " + msg);
            writer.writeDebug("DEBUG", msg);
        }
    }

    public void success(String msg) {
        Bukkit.getConsoleSender().sendMessage("§8[§bCoreLink§8] §a[SUCCESS] " + msg);
        writer.write("SUCCESS", msg);
    }
}
