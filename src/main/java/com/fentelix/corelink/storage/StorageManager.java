/*
 * Chooses, creates and connects the storage backend named by the config, then hands it out through
 * getStorage and closes it on shutdown. getStorage returns null until init has run. When the
 * chosen backend fails to connect, the catch logs the error and may swap in local file storage.
 */
package com.fentelix.corelink.storage;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.config.ConfigManager;

public class StorageManager {

    private final CoreLinkPlugin plugin;
    private CoreLinkStorage storage;

    public StorageManager(CoreLinkPlugin plugin) {
        this.plugin = plugin;
    }

    public void init() {
        ConfigManager config = plugin.getConfigManager();
        String type = config.getStorageType();

        plugin.getLoggerService().info("Initializing storage backend: " + type);

        try {
            // Any type other than "mongodb", including "local", builds LocalFileStorage; matching
            // is exact, so "MongoDB" also ends up as local storage.
            switch (type) {
                case "mongodb":
                    storage = new MongoStorage(plugin, config.getMongoUri(), config.getMongoDatabase());
                    break;
                case "local":
                default:
                    storage = new LocalFileStorage(plugin);
                    break;
            }

            // Construction alone does not connect; exceptions from here or from the constructors
            // go to the catch below.
            storage.connect();

            plugin.getLoggerService().success("Storage backend '" + type + "' connected successfully.");

        } catch (Exception e) {
            plugin.getLoggerService().error("CRITICAL: Failed to initialize storage backend '" + type + "': " + e.getMessage());
            e.printStackTrace();

            // Only a failed non-local backend falls back to local storage. If the local fallback
            // also fails to connect, the error is logged and storage is still set.
            if (!type.equals("local")) {
                plugin.getLoggerService().warn("Falling back to local file storage...");
                storage = new LocalFileStorage(plugin);
                try {
                    storage.connect();
                } catch (Exception fallback) {
                    plugin.getLoggerService().error("CRITICAL: Local fallback storage failed too: " + fallback.getMessage());
                }
            }
        }
    }

    public CoreLinkStorage getStorage() {
        return storage;
    }

    public void shutdown() {
        // Null when init never ran, in which case shutdown does nothing.
        if (storage != null) {
            storage.close();
        }
    }
}
