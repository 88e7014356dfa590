/*
 * Loads config.yml, security.yml, key.yml and messages.yml from the plugin's data folder and
 * exposes typed lookups over them, each with a hard-coded fallback. Every file goes through
 * loadConfig. It copies the bundled file out when none exists, fills in missing keys from the
 * bundled defaults, and writes the merged result back. The constructor runs loadAll, which fixes
 * the four File paths. reload reads the same paths again and replaces all four configuration
 * objects.
 */
package com.fentelix.corelink.config;

import com.fentelix.corelink.CoreLinkPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    private final CoreLinkPlugin plugin;

    /**
     * These objects are replaced wholesale by loadAll and reload, so a caller that kept an earlier
     * reference keeps reading the old values.
     */
    private FileConfiguration config;
    private FileConfiguration security;
    private FileConfiguration privateKeys;
    private FileConfiguration messages;

    /**
     * Set only in loadAll; reload depends on them already being set, which the constructor
     * ensures.
     */
    private File configFile;
    private File securityFile;
    private File privateKeyFile;
    private File messagesFile;

    public ConfigManager(CoreLinkPlugin plugin) {
        this.plugin = plugin;
        loadAll();
    }

    public void loadAll() {
        configFile = new File(plugin.getDataFolder(), "config.yml");
        securityFile = new File(plugin.getDataFolder(), "security.yml");
        privateKeyFile = new File(plugin.getDataFolder(), "key.yml");
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");

        config = loadConfig("config.yml", configFile);
        security = loadConfig("security.yml", securityFile);
        privateKeys = loadConfig("key.yml", privateKeyFile);
        messages = loadConfig("messages.yml", messagesFile);
    }

    private FileConfiguration loadConfig(String fileName, File file) {
        // saveResource with replace false copies the jar's bundled file out only when no file
        // exists, so edits already on disk are kept.
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
        }

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        InputStream defaultStream = plugin.getResource(fileName);
        if (defaultStream != null) {
            YamlConfiguration defaultCfg = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            // Bundled values become defaults, and copyDefaults makes the save below write any key
            // missing on disk while leaving values already set there untouched.
            cfg.setDefaults(defaultCfg);
            cfg.options().copyDefaults(true);
        }

        // A failed save is only logged, and only when a logger service exists; the loaded
        // configuration is returned either way.
        try {
            cfg.save(file);
        } catch (IOException e) {
            if (plugin.getLoggerService() != null)
                plugin.getLoggerService().error("Failed to save " + fileName);
        }

        return cfg;
    }

    /**
     * Unlike loadAll it does not recompute the paths, so it reuses the files chosen at
     * construction.
     */
    public void reload() {
        config = loadConfig("config.yml", configFile);
        security = loadConfig("security.yml", securityFile);
        privateKeys = loadConfig("key.yml", privateKeyFile);
        messages = loadConfig("messages.yml", messagesFile);
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public FileConfiguration getSecurity() {
        return security;
    }

    public FileConfiguration getPrivateKeys() {
        return privateKeys;
    }

    public FileConfiguration getMessages() {
        return messages;
    }

    public File getPrivateKeyFile() {
        return privateKeyFile;
    }

    public int getApiPort() {
        return config.getInt("port", 8000);
    }

    public boolean isDebug() {
        return config.getBoolean("debug", false);
    }

    /**
     * A missing key counts as enabled, so a group is off only when api.<group>.enabled is
     * explicitly false.
     */
    public boolean isEndpointGroupEnabled(String group) {
        return security.getBoolean("api." + group + ".enabled", true);
    }

    /**
     * The group switch wins: with api.players.enabled false and api.players.routes.kick true, the
     * route kick is still reported off.
     */
    public boolean isEndpointRouteEnabled(String group, String route) {
        if (!isEndpointGroupEnabled(group))
            return false;
        return security.getBoolean("api." + group + ".routes." + route, true);
    }

    public boolean isWsGroupEnabled(String group) {
        return security.getBoolean("ws." + group + ".enabled", true);
    }

    public boolean isWebhookEnabled() {
        return config.getBoolean("webhook.enabled", false);
    }

    public String getWebhookUrl() {
        return config.getString("webhook.url", "");
    }

    public List<String> getWebhookPings() {
        return config.getStringList("webhook.ping_users");
    }

    public String getBroadcastPrefix() {
        return "§8[§bCoreLink§8] §r";
    }

    public String getBroadcastErrorPrefix() {
        return "§8[§cAlert§8] §c";
    }

    public int getWsHeartbeatSeconds() {
        return config.getInt("websocket.heartbeat_interval_seconds", 10);
    }

    public int getWsDisconnectSeconds() {
        return config.getInt("websocket.disconnect_timeout_seconds", 60);
    }

    public double getTpsWarningThreshold() {
        return config.getDouble("metrics_alerts.tps_warning_threshold", 18.0);
    }

    public double getRamWarningPercent() {
        return config.getDouble("metrics_alerts.ram_warning_percent", 90.0);
    }

    /**
     * Lowercased so a value written as MongoDB is returned as mongodb.
     */
    public String getStorageType() {
        return config.getString("storage.type", "local").toLowerCase();
    }

    public String getMongoUri() {
        return config.getString("storage.mongodb.uri", "mongodb://localhost:27017");
    }

    public String getMongoDatabase() {
        return config.getString("storage.mongodb.database", "CoreLink");
    }

    /**
     * The pings switch is read from security.yml and the enabled flag from config.yml; both must
     * be true or absent for a ping.
     */
    public boolean shouldPingWs(String category) {
        if (!security.getBoolean("pings.ws." + category, true))
            return false;
        return config.getBoolean("ws." + category + ".enabled", true);
    }

    /**
     * Checks run in order: pings switch, then group flag, then route flag, and the route check is
     * skipped when route is null.
     */
    public boolean shouldPingApi(String category, String route) {
        if (!security.getBoolean("pings.api." + category, true))
            return false;
        if (!config.getBoolean("api." + category + ".enabled", true))
            return false;
        if (route != null && !config.getBoolean("api." + category + ".routes." + route, true))
            return false;
        return true;
    }
}
