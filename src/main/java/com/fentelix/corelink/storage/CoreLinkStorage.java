/*
 * Declares the persistence operations the plugin uses for mutes, bans, warnings, settings,
 * per-player JSON data, punishment history, frozen players and a maintenance whitelist. Player
 * records are keyed by UUID and settings by a string key. StorageManager picks an implementation,
 * calls connect on it right after construction, hands it out through getStorage and calls close on
 * shutdown.
 */
package com.fentelix.corelink.storage;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface CoreLinkStorage {
    /**
     * Throws when setup fails, so StorageManager can log the error and, for a non-local backend,
     * switch to local file storage.
     */
    void connect() throws Exception;
    void close();

    void saveMute(UUID uuid, long expiry, String reason, String mutedBy);

    void deleteMute(UUID uuid);

    Map<String, Object> getMute(UUID uuid);

    List<Map<String, Object>> getAllMutes();

    void saveBan(UUID uuid, long expiry, String reason, String bannedBy);

    void deleteBan(UUID uuid);

    Map<String, Object> getBan(UUID uuid);

    List<Map<String, Object>> getAllBans();

    void addWarning(UUID uuid, String reason, String warnedBy);

    List<Map<String, Object>> getWarnings(UUID uuid);

    void saveSetting(String key, String value);

    String getSetting(String key, String def);

    void savePlayerData(UUID uuid, JsonObject data);

    JsonObject getPlayerData(UUID uuid);

    void addPunishmentRecord(UUID uuid, String type, String reason, String actor);

    List<Map<String, Object>> getPunishmentHistory(UUID uuid);

    void setFrozen(UUID uuid, boolean frozen);
    boolean isFrozen(UUID uuid);
    List<String> getAllFrozen();

    void saveWarn(UUID uuid, String reason, String operator);

    List<Map<String, Object>> getWarns(UUID uuid);

    void saveMaintenanceWhitelist(List<String> uuids);
    List<String> getMaintenanceWhitelist();
}
