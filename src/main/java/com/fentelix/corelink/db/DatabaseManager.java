/*
 * Opens one SQLite connection to db/corelink.db in the plugin's data folder and creates the mutes,
 * bans, warns and settings tables if they are missing. The constructor connects and then creates
 * the tables. getConnection hands out the shared connection and reopens it when it is null or
 * closed, and close releases it. Connection and table errors are logged, not thrown, so a caller
 * can receive a null connection.
 */
package com.fentelix.corelink.db;

import com.fentelix.corelink.CoreLinkPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseManager {

    private final CoreLinkPlugin plugin;
    private Connection connection;

    public DatabaseManager(CoreLinkPlugin plugin) {
        this.plugin = plugin;
        connect();
        initTables();
    }

    private void connect() {
        try {
            // Loads the SQLite JDBC driver class; if it is absent, the ClassNotFoundException is
            // logged and connection keeps its previous value.
            Class.forName("org.sqlite.JDBC");

            File dbFolder = new File(plugin.getDataFolder(), "db");
            // mkdirs also creates missing parent folders; the JDBC URL below uses the absolute
            // path, so the file's location does not depend on the working directory.
            if (!dbFolder.exists()) {
                dbFolder.mkdirs();
            }

            File dbFile = new File(dbFolder, "corelink.db");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            plugin.getLoggerService().info("Connected to localized SQLite database: corelink.db");
        } catch (ClassNotFoundException | SQLException e) {
            plugin.getLoggerService().error("Failed to connect to SQLite database! " + e.getMessage());
        }
    }

    private void initTables() {
        // Table creation is skipped when connect failed.
        if (connection == null)
            return;
        // IF NOT EXISTS makes each statement do nothing on later starts, so existing rows are
        // kept.
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS mutes (
                        uuid VARCHAR(36) PRIMARY KEY,
                        expiry_time BIGINT NOT NULL,
                        reason TEXT,
                        muted_by VARCHAR(255)
                    );
                """);

            statement.execute("""
                    CREATE TABLE IF NOT EXISTS bans (
                        uuid VARCHAR(36) PRIMARY KEY,
                        expiry_time BIGINT NOT NULL,
                        reason TEXT,
                        banned_by VARCHAR(255)
                    );
                """);

            // uuid is not the key here, so one player can have many warn rows, unlike mutes and
            // bans, which allow one row per uuid.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS warns (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        uuid VARCHAR(36) NOT NULL,
                        timestamp BIGINT NOT NULL,
                        reason TEXT,
                        warned_by VARCHAR(255)
                    );
                """);

            statement.execute("""
                    CREATE TABLE IF NOT EXISTS settings (
                        key VARCHAR(255) PRIMARY KEY,
                        value TEXT
                    );
                """);

            plugin.getLoggerService().info("SQLite database tables initialized successfully.");
        } catch (SQLException e) {
            plugin.getLoggerService().error("Failed to initialize SQLite tables! " + e.getMessage());
        }
    }

    public Connection getConnection() {
        try {
            // A failing isClosed call is treated like a closed connection and also triggers a
            // reconnect; tables are not re-created on this path.
            if (connection == null || connection.isClosed()) {
                connect();
            }
        } catch (SQLException e) {
            connect();
        }
        return connection;
    }

    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                plugin.getLoggerService().error("Failed to close SQLite connection: " + e.getMessage());
            }
        }
    }
}
