/*
 * Implements CoreLinkStorage over the SQLite connection held by DatabaseManager plus the
 * player-data manager. connect must run before any other call, because every statement goes
 * through db. Writes pass through update and reads through query, and both log SQL errors instead
 * of throwing. A failed write is therefore silent to its caller, and a failed read yields an empty
 * or partial list, or the default. List-valued settings are stored comma-joined and split back by
 * getList.
 */
package com.fentelix.corelink.storage;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.db.DatabaseManager;
import com.fentelix.corelink.player.PlayerDataManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Local backend: mutes, bans, warns and settings in SQLite (db/corelink.db through
 * DatabaseManager); player data and the punishment record in the per-player JSON files of
 * PlayerDataManager. Frozen players and the maintenance whitelist are comma-joined settings.
 */
public class LocalFileStorage implements CoreLinkStorage {

    private final CoreLinkPlugin plugin;
    /**
     * This is null until connect runs; every statement helper dereferences it.
     */
    private DatabaseManager db;

    public LocalFileStorage(CoreLinkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void connect() throws Exception {
        // DatabaseManager opens the database itself; only its connection is checked afterwards.
        db = new DatabaseManager(plugin);
        // DatabaseManager only logs a failed open, so report it to StorageManager here.
        if (db.getConnection() == null) throw new SQLException("Could not open db/corelink.db");
    }

    @Override
    public void close() {
        // The null guard lets close run when connect never ran.
        if (db != null) db.close();
    }

    /**
     * Parameters bind in order to JDBC's 1-based indices, and setObject picks the SQL type from
     * the Java type, so a long expiry binds as an integer. The caller must close the statement.
     */
    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = db.getConnection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    /**
     * Runs and closes the statement; an SQLException is logged and swallowed.
     */
    private void update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLoggerService().error("SQLite write failed: " + e.getMessage());
        }
    }

    /**
     * Maps the current row to a map, so query can share one loop across table shapes.
     */
    private interface RowReader {
        Map<String, Object> read(ResultSet rs) throws SQLException;
    }

    /**
     * The statement and result set close through try-with-resources. If an error comes
     * mid-iteration, the rows read so far are still returned.
     */
    private List<Map<String, Object>> query(String sql, RowReader reader, Object... params) {
        List<Map<String, Object>> list = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) list.add(reader.read(rs));
        } catch (SQLException e) {
            plugin.getLoggerService().error("SQLite read failed: " + e.getMessage());
        }
        return list;
    }

    /**
     * Mute and ban rows; expiry goes in as a boxed Long, which MuteManager and BanManager cast.
     */
    private static RowReader punishment(String byColumn) {
        // Only the operator column differs, muted_by or banned_by, and both appear under the key
        // "by".
        return rs -> {
            Map<String, Object> map = new HashMap<>();
            map.put("uuid", rs.getString("uuid"));
            // getLong gives 0 for SQL NULL, which BanEntry treats as never expiring, the same as
            // the -1 that BanManager stores for permanent bans.
            map.put("expiry", rs.getLong("expiry_time"));
            map.put("reason", rs.getString("reason"));
            map.put("by", rs.getString(byColumn));
            return map;
        };
    }

    /**
     * Warning rows carry no uuid key, since callers already query by UUID.
     */
    private static Map<String, Object> warn(ResultSet rs) throws SQLException {
        Map<String, Object> map = new HashMap<>();
        map.put("timestamp", rs.getLong("timestamp"));
        map.put("reason", rs.getString("reason"));
        map.put("by", rs.getString("warned_by"));
        return map;
    }

    /**
     * With no row the result is null; otherwise only the first row is used.
     */
    private static Map<String, Object> first(List<Map<String, Object>> rows) {
        if (rows.isEmpty()) return null;
        // The single-record readers leave out the uuid, as MongoStorage does.
        rows.get(0).remove("uuid");
        return rows.get(0);
    }

    @Override
    public void saveMute(UUID uuid, long expiry, String reason, String mutedBy) {
        // INSERT OR REPLACE lets SQLite overwrite a row that conflicts on the table's key, so
        // muting again replaces the previous expiry and reason.
        update("INSERT OR REPLACE INTO mutes (uuid, expiry_time, reason, muted_by) VALUES (?, ?, ?, ?)",
                uuid.toString(), expiry, reason, mutedBy);
    }

    @Override
    public void deleteMute(UUID uuid) {
        update("DELETE FROM mutes WHERE uuid = ?", uuid.toString());
    }

    @Override
    public Map<String, Object> getMute(UUID uuid) {
        return first(query("SELECT * FROM mutes WHERE uuid = ?", punishment("muted_by"), uuid.toString()));
    }

    @Override
    public List<Map<String, Object>> getAllMutes() {
        return query("SELECT * FROM mutes", punishment("muted_by"));
    }

    @Override
    public void saveBan(UUID uuid, long expiry, String reason, String bannedBy) {
        // Same upsert as saveMute, for the bans table.
        update("INSERT OR REPLACE INTO bans (uuid, expiry_time, reason, banned_by) VALUES (?, ?, ?, ?)",
                uuid.toString(), expiry, reason, bannedBy);
    }

    @Override
    public void deleteBan(UUID uuid) {
        update("DELETE FROM bans WHERE uuid = ?", uuid.toString());
    }

    @Override
    public Map<String, Object> getBan(UUID uuid) {
        return first(query("SELECT * FROM bans WHERE uuid = ?", punishment("banned_by"), uuid.toString()));
    }

    @Override
    public List<Map<String, Object>> getAllBans() {
        // Expired rows are included too; BanManager drops and deletes them when it loads.
        return query("SELECT * FROM bans", punishment("banned_by"));
    }

    @Override
    public void addWarning(UUID uuid, String reason, String warnedBy) {
        // Delegates, so both warning entry points write the same warns table.
        saveWarn(uuid, reason, warnedBy);
    }

    @Override
    public List<Map<String, Object>> getWarnings(UUID uuid) {
        // There is no ORDER BY, so the row order is whatever SQLite returns, unlike getWarns.
        return query("SELECT * FROM warns WHERE uuid = ?", LocalFileStorage::warn, uuid.toString());
    }

    @Override
    public void saveWarn(UUID uuid, String reason, String operator) {
        // The timestamp is taken from the server clock in milliseconds at the moment of the write.
        update("INSERT INTO warns (uuid, timestamp, reason, warned_by) VALUES (?, ?, ?, ?)",
                uuid.toString(), System.currentTimeMillis(), reason, operator);
    }

    @Override
    public List<Map<String, Object>> getWarns(UUID uuid) {
        // Newest first, by the stored timestamp.
        return query("SELECT * FROM warns WHERE uuid = ? ORDER BY timestamp DESC", LocalFileStorage::warn, uuid.toString());
    }

    @Override
    public void saveSetting(String key, String value) {
        update("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)", key, value);
    }

    @Override
    public String getSetting(String key, String def) {
        // Reads a single column directly. A missing row and a read error both return def.
        try (PreparedStatement ps = prepare("SELECT value FROM settings WHERE key = ?", key); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString("value") : def;
        } catch (SQLException e) {
            plugin.getLoggerService().error("SQLite read failed: " + e.getMessage());
            return def;
        }
    }

    private PlayerDataManager players() {
        // Looked up on each call: PlayerDataManager is built after storage.
        return plugin.getPlayerDataManager();
    }

    @Override
    public void savePlayerData(UUID uuid, JsonObject data) {
        players().savePlayerData(uuid, data);
    }

    @Override
    public JsonObject getPlayerData(UUID uuid) {
        return players().getPlayerData(uuid);
    }

    @Override
    public void addPunishmentRecord(UUID uuid, String type, String reason, String actor) {
        // The timestamp is taken here, in milliseconds, before the lock is taken.
        JsonObject entry = new JsonObject();
        entry.addProperty("type", type);
        entry.addProperty("reason", reason);
        entry.addProperty("actor", actor);
        entry.addProperty("timestamp", System.currentTimeMillis());
        PlayerDataManager pdm = players();
        // Held on the manager's own lock, so a quit flush cannot drop the cached object mid-append.
        synchronized (pdm) {
            JsonObject data = pdm.getPlayerData(uuid);
            // The array is created on the first punishment for this player.
            if (!data.has("punishments")) data.add("punishments", new JsonArray());
            data.getAsJsonArray("punishments").add(entry);
            pdm.savePlayerData(uuid, data);
            // Flushed to the player's file at once rather than waiting for a quit.
            pdm.flushPlayerData(uuid, false);
        }
    }

    @Override
    public List<Map<String, Object>> getPunishmentHistory(UUID uuid) {
        List<Map<String, Object>> list = new ArrayList<>();
        JsonObject data = players().getPlayerData(uuid);
        // A player with no record gets an empty list.
        if (!data.has("punishments")) return list;
        for (var el : data.getAsJsonArray("punishments")) {
            JsonObject o = el.getAsJsonObject();
            Map<String, Object> map = new HashMap<>();
            map.put("type", o.get("type").getAsString());
            map.put("reason", o.get("reason").getAsString());
            // The stored key "actor" is exposed as "by", matching the mute, ban and warn readers.
            map.put("by", o.get("actor").getAsString());
            map.put("timestamp", o.get("timestamp").getAsLong());
            list.add(map);
        }
        return list;
    }

    private List<String> getList(String key) {
        // Splits on commas and drops blanks after trimming; "a, ,b" gives [a, b], and a missing
        // setting gives an empty list.
        String joined = getSetting(key, "");
        List<String> list = new ArrayList<>();
        if (joined != null && !joined.isEmpty()) {
            for (String s : joined.split(",")) {
                if (!s.trim().isEmpty()) list.add(s.trim());
            }
        }
        return list;
    }

    @Override
    public synchronized void setFrozen(UUID uuid, boolean frozen) {
        List<String> list = getList("frozen");
        // Removing first keeps a UUID from being listed twice when frozen again; unfreezing then
        // just skips the add.
        list.remove(uuid.toString());
        if (frozen) list.add(uuid.toString());
        saveSetting("frozen", String.join(",", list));
    }

    @Override
    public boolean isFrozen(UUID uuid) {
        // Each check reads and splits the setting from SQLite again.
        return getList("frozen").contains(uuid.toString());
    }

    @Override
    public List<String> getAllFrozen() {
        return getList("frozen");
    }

    @Override
    public void saveMaintenanceWhitelist(List<String> uuids) {
        // The list is joined as given, with no deduplication.
        saveSetting("maintenance.whitelist", String.join(",", uuids));
    }

    @Override
    public List<String> getMaintenanceWhitelist() {
        return getList("maintenance.whitelist");
    }
}
