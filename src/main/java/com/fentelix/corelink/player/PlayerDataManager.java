/*
 * Caches one JSON document per player, loaded from db/players/<uuid>.json on first access, changed
 * in memory by the join, quit and world-change recorders, and written to disk only by
 * flushPlayerData or flushAll. Each recorder fetches the document with getPlayerData, appends to
 * its history arrays and puts it back with savePlayerData. recordQuit also snapshots inventory,
 * armor, offhand and ender chest, then schedules an asynchronous flush that evicts the player. The
 * recorders, getPlayerData and the flushes share the instance lock, so a flush never runs in the
 * middle of a recorder.
 */
package com.fentelix.corelink.player;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fentelix.corelink.CoreLinkPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class PlayerDataManager {

    private final CoreLinkPlugin plugin;
    private final File dataDir;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Entries stay until a flush with removal, so documents of players who never quit remain in
     * memory until flushAll.
     */
    private final Map<UUID, JsonObject> cache = new ConcurrentHashMap<>();

    public PlayerDataManager(CoreLinkPlugin plugin) {
        this.plugin = plugin;
        // One file per UUID under db/players inside the plugin data folder; mkdirs creates both
        // levels on first start.
        this.dataDir = new File(plugin.getDataFolder(), "db" + File.separator + "players");
        if (!dataDir.exists()) dataDir.mkdirs();
    }

    /**
     * Gets or loads player data JSON object. Cache avoids disk I/O.
     */
    public synchronized JsonObject getPlayerData(UUID uuid) {
        // The cached object itself is returned, so callers that mutate it change the cached copy
        // even before savePlayerData.
        if (cache.containsKey(uuid)) return cache.get(uuid);
        
        File file = new File(dataDir, uuid.toString() + ".json");
        // A player without a file gets a skeleton with empty joins, ips and worldChanges arrays
        // and an empty inventory object; it exists only in the cache until flushed.
        if (!file.exists()) {
            JsonObject root = new JsonObject();
            root.add("history", new JsonObject());
            root.get("history").getAsJsonObject().add("joins", new JsonArray());
            root.get("history").getAsJsonObject().add("ips", new JsonArray());
            root.get("history").getAsJsonObject().add("worldChanges", new JsonArray());
            root.add("inventory", new JsonObject());
            cache.put(uuid, root);
            return root;
        }

        try (Reader reader = new FileReader(file)) {
            JsonObject data = gson.fromJson(reader, JsonObject.class);
            cache.put(uuid, data);
            return data;
        } catch (IOException e) {
            // A read failure is thrown, not answered with an empty object that a later flush
            // would write over the file.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Updates the cache; the data is written to disk when flushed.
     */
    public void savePlayerData(UUID uuid, JsonObject data) {
        cache.put(uuid, data);
    }

    /**
     * Explicitly flush to disk (Thread-Safe)
     */
    public synchronized void flushPlayerData(UUID uuid, boolean removeFromCache) {
        // With removeFromCache the entry is taken out before writing, so the next getPlayerData
        // reloads from the file just written.
        JsonObject data = removeFromCache ? cache.remove(uuid) : cache.get(uuid);
        if (data == null) return;

        File file = new File(dataDir, uuid.toString() + ".json");
        // FileWriter truncates the file, so each flush replaces the whole document.
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(data, writer);
        } catch (IOException e) {
            plugin.getLoggerService().error("Failed to save player data for " + uuid + ": " + e.getMessage());
        }
    }

    public synchronized void flushAll() {
        // Walks a copy of the keys because each flush removes its entry from the map.
        for (UUID uuid : new HashSet<>(cache.keySet())) {
            flushPlayerData(uuid, true);
        }
    }

    public synchronized void recordJoin(Player player) {
        UUID uuid = player.getUniqueId();
        JsonObject data = getPlayerData(uuid);

        // history and joins are created and attached when missing, so files lacking them gain the
        // structure.
        JsonObject history = data.has("history") ? data.get("history").getAsJsonObject() : new JsonObject();
        if (!data.has("history")) data.add("history", history);

        JsonArray joins = history.has("joins") ? history.get("joins").getAsJsonArray() : new JsonArray();
        if (!history.has("joins")) history.add("joins", joins);

        JsonObject joinEntry = new JsonObject();
        joinEntry.addProperty("join", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
        joinEntry.addProperty("ip", player.getAddress().getAddress().getHostAddress());
        joins.add(joinEntry);

        // record IP
        JsonArray ips = history.has("ips") ? history.get("ips").getAsJsonArray() : new JsonArray();
        if (!history.has("ips")) history.add("ips", ips);
        String currentIp = player.getAddress().getAddress().getHostAddress();
        boolean found = false;
        // Linear match on the IP string: joining twice from one address adds two join entries but
        // one ips entry, whose lastSeen moves to the second join while firstSeen stays.
        for (int i = 0; i < ips.size(); i++) {
            JsonObject ipEntry = ips.get(i).getAsJsonObject();
            if (ipEntry.get("ip").getAsString().equals(currentIp)) {
                ipEntry.addProperty("lastSeen", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
                found = true;
                break;
            }
        }
        if (!found) {
            JsonObject ipEntry = new JsonObject();
            ipEntry.addProperty("ip", currentIp);
            ipEntry.addProperty("firstSeen", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
            ipEntry.addProperty("lastSeen", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
            ips.add(ipEntry);
        }

        // first join
        String now = DateTimeFormatter.ISO_INSTANT.format(Instant.now());
        // firstJoin is written only once; lastSeen changes on every join.
        if (!data.has("firstJoin")) data.addProperty("firstJoin", now);
        data.addProperty("lastSeen", now);

        savePlayerData(uuid, data);
    }

    public synchronized void recordQuit(Player player) {
        UUID uuid = player.getUniqueId();
        JsonObject data = getPlayerData(uuid);

        // 1. Close the last join session
        JsonObject history = data.has("history") ? data.get("history").getAsJsonObject() : new JsonObject();
        JsonArray joins = history.has("joins") ? history.get("joins").getAsJsonArray() : new JsonArray();
        if (joins.size() > 0) {
            JsonObject lastJoin = joins.get(joins.size() - 1).getAsJsonObject();
            // An entry that already has leave keeps it, so a second quit without a new join does
            // not move the recorded leave time.
            if (!lastJoin.has("leave")) {
                lastJoin.addProperty("leave", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
            }
        }

        // 2. Perform Full Inventory Backup
        JsonObject invData = new JsonObject();
        
        // Inventory contents
        JsonArray items = new JsonArray();
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            // Only occupied slots are stored, each with its index; items in slots 0 and 8 give a
            // two-element array tagged slot 0 and slot 8.
            if (contents[i] != null && contents[i].getType() != Material.AIR) {
                items.add(serializeItemToJson(i, contents[i]));
            }
        }
        invData.add("inventory", items);

        // Armor
        JsonObject armor = new JsonObject();
        // Armor and offhand pass slot -1 so no slot field is written; an empty piece yields null,
        // which Gson stores as JSON null under that key.
        armor.add("helmet", serializeItemToJson(-1, player.getInventory().getHelmet()));
        armor.add("chestplate", serializeItemToJson(-1, player.getInventory().getChestplate()));
        armor.add("leggings", serializeItemToJson(-1, player.getInventory().getLeggings()));
        armor.add("boots", serializeItemToJson(-1, player.getInventory().getBoots()));
        invData.add("armor", armor);

        // Offhand
        invData.add("offhand", serializeItemToJson(-1, player.getInventory().getItemInOffHand()));

        // Ender Chest
        JsonArray ecItems = new JsonArray();
        ItemStack[] ecContents = player.getEnderChest().getContents();
        for (int i = 0; i < ecContents.length; i++) {
            if (ecContents[i] != null && ecContents[i].getType() != Material.AIR) {
                ecItems.add(serializeItemToJson(i, ecContents[i]));
            }
        }
        invData.add("enderChest", ecItems);

        // 3. Serialized String for Restoration
        invData.addProperty("serialized", serializeInventoryToBase64(player.getInventory()));

        // Replaces the previous backup as a whole, so only the latest quit's snapshot is kept.
        data.add("inventory", invData);
        // The document is put back before the flush is scheduled, so the asynchronous flush finds
        // it in the cache, writes it and evicts it.
        savePlayerData(uuid, data);
        
        // Flush on quit and remove from cache
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> flushPlayerData(uuid, true));
    }

    private JsonObject serializeItemToJson(int slot, ItemStack item) {
        // Empty or air items give null instead of an object.
        if (item == null || item.getType() == Material.AIR) return null;
        JsonObject j = new JsonObject();
        // Negative slots mark armor and offhand, whose position is carried by the JSON key
        // instead.
        if (slot >= 0) j.addProperty("slot", slot);
        j.addProperty("material", item.getType().name());
        j.addProperty("amount", item.getAmount());
        
        JsonObject nbt = new JsonObject();
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) nbt.addProperty("customName", meta.getDisplayName());
            if (meta.hasEnchants()) {
                JsonArray enchants = new JsonArray();
                for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                    JsonObject enchant = new JsonObject();
                    // Keeps only the key part of the namespaced key, e.g. sharpness for
                    // minecraft:sharpness.
                    enchant.addProperty("id", entry.getKey().getKey().getKey());
                    enchant.addProperty("lvl", entry.getValue());
                    enchants.add(enchant);
                }
                nbt.add("enchants", enchants);
            }
        }
        // nbt is always present, as an empty object for items without meta.
        j.add("nbt", nbt);
        return j;
    }

    private String serializeInventoryToBase64(Inventory inv) {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(os)) {
            // Writes the slot count, then every slot in order including empty ones, so position in
            // the stream matches the slot index.
            dataOutput.writeInt(inv.getSize());
            for (int i = 0; i < inv.getSize(); i++) {
                dataOutput.writeObject(inv.getItem(i));
            }
            return Base64.getEncoder().encodeToString(os.toByteArray());
        } catch (Exception e) {
            // Any failure is swallowed and the serialized field gets an empty value, so the rest
            // of the quit record is still saved.
            return "";
        }
    }

    public synchronized void recordWorldChange(Player player, String from, String to) {
        UUID uuid = player.getUniqueId();
        JsonObject data = getPlayerData(uuid);

        JsonObject history = data.has("history") ? data.get("history").getAsJsonObject() : new JsonObject();
        // worldChanges is attached to history when missing; a history that is missing from data is
        // not added here.
        JsonArray changes = history.has("worldChanges") ? history.get("worldChanges").getAsJsonArray() : new JsonArray();
        if (!history.has("worldChanges")) history.add("worldChanges", changes);

        JsonObject entry = new JsonObject();
        entry.addProperty("from", from);
        entry.addProperty("to", to);
        // Each change appends one from/to/time entry, with from and to stored exactly as passed.
        entry.addProperty("time", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
        changes.add(entry);

        savePlayerData(uuid, data);
    }
}
