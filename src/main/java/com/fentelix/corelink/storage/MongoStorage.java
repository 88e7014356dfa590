/*
 * Stores the plugin's data in a MongoDB database with one collection per kind of record: mutes,
 * bans, warns, settings, players, punishment_history and frozen. connect quiets the driver's
 * logging, builds a pooled client from the URI and selects the database, and every other method
 * reaches its collection through getColl, so connect has to run first. Mutes, bans, settings,
 * players and frozen entries are written with upserting replaces filtered on uuid or key, so a
 * repeat save overwrites the earlier document. Warnings and punishment history are appended with
 * inserts. Reads that return maps always store the author under the key "by".
 */
package com.fentelix.corelink.storage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fentelix.corelink.CoreLinkPlugin;
import org.bson.Document;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class MongoStorage implements CoreLinkStorage {

    private final CoreLinkPlugin plugin;
    private final String uri;
    private final String dbName;
    /**
     * Null until connect runs; close skips the close call while it is null.
     */
    private MongoClient mongoClient;
    /**
     * Set together with mongoClient in connect; getColl dereferences it, so any storage call made
     * before connect throws a NullPointerException.
     */
    private MongoDatabase database;

    public MongoStorage(CoreLinkPlugin plugin, String uri, String dbName) {
        this.plugin = plugin;
        this.uri = uri;
        this.dbName = dbName;
    }

    @Override
    public void connect() throws Exception {
        // Suppress verbose MongoDB driver debug/info logs
        try {
            // The cast to the Log4j core LoggerContext throws a ClassCastException when another
            // implementation backs the Log4j API, and that lands in the catch below.
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            Configuration config = ctx.getConfiguration();
            // Registers a logger config for the "org.mongodb.driver" category at WARN, with
            // additivity off and no appender references; updateLoggers then applies the changed
            // configuration to live loggers.
            @SuppressWarnings("deprecation")
            LoggerConfig loggerConfig = LoggerConfig.createLogger(false, Level.WARN, "org.mongodb.driver", null,
                    new AppenderRef[0], null, config, null);
            config.addLogger("org.mongodb.driver", loggerConfig);
            ctx.updateLoggers();
        } catch (Exception e) {
            // Used when the Log4j core route throws: it raises the java.util.logging level for the
            // same category to WARNING instead.
            java.util.logging.Logger.getLogger("org.mongodb.driver")
                    .setLevel(java.util.logging.Level.WARNING);
        }

        plugin.getLoggerService().info("Connecting to MongoDB Atlas...");

        // The pool keeps at least 2 and at most 10 connections, and an operation that finds all 10
        // in use waits up to 5 seconds before the driver raises an error. These pool values are
        // applied after the connection string, so they take precedence over any pool options in
        // the URI.
        MongoClientSettings settings = MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(uri))
                .applyToConnectionPoolSettings(builder -> builder
                        .maxSize(10)
                        .minSize(2)
                        .maxWaitTime(5, TimeUnit.SECONDS))
                .build();

        mongoClient = MongoClients.create(settings);
        database = mongoClient.getDatabase(dbName);

        plugin.getLoggerService().info("Connected to MongoDB: " + dbName);
    }

    @Override
    public void close() {
        if (mongoClient != null) {
            mongoClient.close();
        }
    }

    /**
     * Looks up the collection by name on each call; MongoDB creates a collection on its first
     * write, so new collections need no setup step.
     */
    private MongoCollection<Document> getColl(String name) {
        return database.getCollection(name);
    }

    @Override
    public void saveMute(UUID uuid, long expiry, String reason, String mutedBy) {
        Document doc = new Document("uuid", uuid.toString())
                .append("expiry", expiry)
                .append("reason", reason)
                .append("muted_by", mutedBy);
        // Filtered on the uuid string with upsert, so a first mute inserts a document and a later
        // one replaces the whole document, including expiry, reason and muted_by.
        getColl("mutes").replaceOne(Filters.eq("uuid", uuid.toString()), doc, new ReplaceOptions().upsert(true));
    }

    @Override
    public void deleteMute(UUID uuid) {
        getColl("mutes").deleteOne(Filters.eq("uuid", uuid.toString()));
    }

    @Override
    public Map<String, Object> getMute(UUID uuid) {
        Document doc = getColl("mutes").find(Filters.eq("uuid", uuid.toString())).first();
        // Returns null, not an empty map, when the player has no mute. Otherwise the map holds
        // expiry, reason and by, with by read from muted_by.
        if (doc == null)
            return null;

        Map<String, Object> map = new HashMap<>();
        map.put("expiry", doc.getLong("expiry"));
        map.put("reason", doc.getString("reason"));
        map.put("by", doc.getString("muted_by"));
        return map;
    }

    @Override
    public void saveBan(UUID uuid, long expiry, String reason, String bannedBy) {
        Document doc = new Document("uuid", uuid.toString())
                .append("expiry", expiry)
                .append("reason", reason)
                .append("banned_by", bannedBy);
        // Uses the same upsert-by-uuid pattern as saveMute and stores the author under banned_by.
        getColl("bans").replaceOne(Filters.eq("uuid", uuid.toString()), doc, new ReplaceOptions().upsert(true));
    }

    @Override
    public void deleteBan(UUID uuid) {
        getColl("bans").deleteOne(Filters.eq("uuid", uuid.toString()));
    }

    @Override
    public Map<String, Object> getBan(UUID uuid) {
        Document doc = getColl("bans").find(Filters.eq("uuid", uuid.toString())).first();
        // Null when no ban exists; otherwise the map has expiry, reason and by, with by read from
        // banned_by.
        if (doc == null)
            return null;

        Map<String, Object> map = new HashMap<>();
        map.put("expiry", doc.getLong("expiry"));
        map.put("reason", doc.getString("reason"));
        map.put("by", doc.getString("banned_by"));
        return map;
    }

    @Override
    public void addWarning(UUID uuid, String reason, String warnedBy) {
        Document doc = new Document("uuid", uuid.toString())
                .append("timestamp", System.currentTimeMillis())
                .append("reason", reason)
                .append("warned_by", warnedBy);
        // Uses insert rather than replace, so every call adds a separate warning; saveWarn writes
        // the same shape to the same collection.
        getColl("warns").insertOne(doc);
    }

    @Override
    public List<Map<String, Object>> getWarnings(UUID uuid) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Returns warnings in the order the server yields them, with no sort; getWarns reads the
        // same records newest first. The list is empty when the player has no warnings.
        for (Document doc : getColl("warns").find(Filters.eq("uuid", uuid.toString()))) {
            Map<String, Object> map = new HashMap<>();
            map.put("timestamp", doc.getLong("timestamp"));
            map.put("reason", doc.getString("reason"));
            map.put("by", doc.getString("warned_by"));
            list.add(map);
        }
        return list;
    }

    @Override
    public void saveSetting(String key, String value) {
        Document doc = new Document("key", key).append("value", value);
        // Upsert on key, so each save replaces the previous value for that key.
        getColl("settings").replaceOne(Filters.eq("key", key), doc, new ReplaceOptions().upsert(true));
    }

    @Override
    public String getSetting(String key, String def) {
        Document doc = getColl("settings").find(Filters.eq("key", key)).first();
        // def is used only when no document exists; a stored document without a value field yields
        // null instead.
        return doc != null ? doc.getString("value") : def;
    }

    @Override
    public void savePlayerData(UUID uuid, JsonObject data) {
        // The player's JSON becomes the stored document, and the uuid field is then set on it,
        // replacing any uuid key the JSON already had, so the filter below matches what was
        // stored.
        Document doc = Document.parse(data.toString());
        doc.append("uuid", uuid.toString());
        getColl("players").replaceOne(Filters.eq("uuid", uuid.toString()), doc, new ReplaceOptions().upsert(true));
    }

    @Override
    public JsonObject getPlayerData(UUID uuid) {
        Document doc = getColl("players").find(Filters.eq("uuid", uuid.toString())).first();
        // A player with no stored data gets a fresh empty object rather than null.
        if (doc == null)
            return new JsonObject();

        // The result is the whole stored document converted through its JSON text. It therefore
        // also carries the uuid field and MongoDB's _id, the latter in extended-JSON form such as
        // an object holding $oid.
        return JsonParser.parseString(doc.toJson()).getAsJsonObject();
    }

    @Override
    public void addPunishmentRecord(UUID uuid, String type, String reason, String actor) {
        // Each call inserts a new record stamped with the current epoch milliseconds; records are
        // not deduplicated.
        Document doc = new Document("uuid", uuid.toString())
                .append("type", type)
                .append("reason", reason)
                .append("actor", actor)
                .append("timestamp", System.currentTimeMillis());
        getColl("punishment_history").insertOne(doc);
    }

    @Override
    public List<Map<String, Object>> getPunishmentHistory(UUID uuid) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Unsorted, in server order; keys are type, reason, timestamp and by, with by read from
        // actor.
        for (Document doc : getColl("punishment_history").find(Filters.eq("uuid", uuid.toString()))) {
            Map<String, Object> map = new HashMap<>();
            map.put("type", doc.getString("type"));
            map.put("reason", doc.getString("reason"));
            map.put("by", doc.getString("actor"));
            map.put("timestamp", doc.getLong("timestamp"));
            list.add(map);
        }
        return list;
    }

    @Override
    public List<Map<String, Object>> getAllMutes() {
        List<Map<String, Object>> list = new ArrayList<>();
        // A find with no filter reads the whole collection, so expired mutes are included, since
        // nothing filters on expiry. Unlike getMute, each map also carries uuid.
        for (Document doc : getColl("mutes").find()) {
            Map<String, Object> map = new HashMap<>();
            map.put("uuid", doc.getString("uuid"));
            map.put("expiry", doc.getLong("expiry"));
            map.put("reason", doc.getString("reason"));
            map.put("by", doc.getString("muted_by"));
            list.add(map);
        }
        return list;
    }

    @Override
    public List<Map<String, Object>> getAllBans() {
        List<Map<String, Object>> list = new ArrayList<>();
        // Scans every ban the same way and adds uuid to each map.
        for (Document doc : getColl("bans").find()) {
            Map<String, Object> map = new HashMap<>();
            map.put("uuid", doc.getString("uuid"));
            map.put("expiry", doc.getLong("expiry"));
            map.put("reason", doc.getString("reason"));
            map.put("by", doc.getString("banned_by"));
            list.add(map);
        }
        return list;
    }

    @Override
    public void setFrozen(UUID uuid, boolean frozen) {
        // A freeze exists only as a document's presence: freezing upserts a document holding just
        // the uuid and unfreezing deletes it, so repeating either call leaves the same state.
        if (frozen) {
            Document doc = new Document("uuid", uuid.toString());
            getColl("frozen").replaceOne(Filters.eq("uuid", uuid.toString()), doc, new ReplaceOptions().upsert(true));
        } else {
            getColl("frozen").deleteOne(Filters.eq("uuid", uuid.toString()));
        }
    }

    @Override
    public boolean isFrozen(UUID uuid) {
        // The player is frozen exactly when a document with this uuid exists.
        return getColl("frozen").find(Filters.eq("uuid", uuid.toString())).first() != null;
    }

    @Override
    public List<String> getAllFrozen() {
        List<String> list = new ArrayList<>();
        for (Document doc : getColl("frozen").find()) {
            // Returns the raw uuid strings, not UUID objects.
            list.add(doc.getString("uuid"));
        }
        return list;
    }

    @Override
    public void saveWarn(UUID uuid, String reason, String operator) {
        Document doc = new Document("uuid", uuid.toString())
                .append("timestamp", System.currentTimeMillis())
                .append("reason", reason)
                .append("warned_by", operator);
        // Writes the same document shape to the same warns collection as addWarning, so records
        // from both methods are read back by getWarnings and getWarns alike.
        getColl("warns").insertOne(doc);
    }

    @Override
    public List<Map<String, Object>> getWarns(UUID uuid) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Document doc : getColl("warns").find(Filters.eq("uuid", uuid.toString()))
                .sort(new Document("timestamp", -1))) {
            Map<String, Object> map = new HashMap<>();
            map.put("timestamp", doc.getLong("timestamp"));
            map.put("reason", doc.getString("reason"));
            map.put("by", doc.getString("warned_by"));
            list.add(map);
        }
        return list;
    }

    @Override
    public void saveMaintenanceWhitelist(List<String> uuids) {
        // Stored as one comma-joined setting; an empty list saves the empty string, which
        // getMaintenanceWhitelist reads back as an empty list.
        saveSetting("maintenance.whitelist", String.join(",", uuids));
    }

    @Override
    public List<String> getMaintenanceWhitelist() {
        String joined = getSetting("maintenance.whitelist", "");
        List<String> list = new ArrayList<>();
        // The null check covers a settings document whose value field is missing. Entries are
        // trimmed and blanks dropped, so " a, ,b" yields ["a", "b"].
        if (joined != null && !joined.isEmpty()) {
            for (String s : joined.split(",")) {
                if (!s.trim().isEmpty())
                    list.add(s.trim());
            }
        }
        return list;
    }
}
