/*
 * Exercises the /api/players routes against one TestServer shared by all tests, created once and
 * closed after them. players sends a request with the api_players scope through
 * ServerApiTest.call. data requires status 200 and unwraps the data member. byName indexes an
 * array reply by player name and fails if a name is listed twice. Each test sets up players with
 * console commands through t.run and quits every player it joined. This matters because the server
 * is shared and the online list is compared as an exact set.
 */
package com.fentelix.corelink;

import static com.fentelix.corelink.ServerApiTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Jobs 16 to 18: the /api/players routes. */
class PlayersApiTest {

    static TestServer t;

    @BeforeAll
    static void start() throws Exception {
        t = new TestServer();
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    /**
     * The route is appended to /api/players/, so an empty route hits the bare prefix; the body is
     * passed on unchanged, including null.
     */
    private static TestServer.Reply players(String route, String body) throws Exception {
        return ServerApiTest.call(t, "api_players", "/api/players/" + route, body);
    }

    private static JsonElement data(String route) throws Exception {
        TestServer.Reply r = players(route, null);
        assertEquals(200, r.status(), route + " " + r.body());
        return r.json().get("data");
    }

    private static Map<String, JsonObject> byName(String route) throws Exception {
        Map<String, JsonObject> m = new HashMap<>();
        for (JsonElement e : data(route).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            // Map.put returns the earlier value for a repeated key, so a non-null result means the
            // name was listed twice.
            assertTrue(m.put(o.get("name").getAsString(), o) == null, "listed once: " + o);
        }
        return m;
    }

    // Job 16
    @Test
    void listOnlineOfflineBanned() throws Exception {
        t.run("player join Pat");
        t.run("player join Quin");
        t.run("player quit Quin");
        // Quin is banned through the plug-in's command, while Zed, who never joined, is banned
        // through the vanilla command. The banned list must carry both reasons.
        t.run("ban Quin perm Cheating");
        t.run("minecraft:ban Zed Hacking");

        Map<String, JsonObject> list = byName("list");
        assertTrue(list.get("Pat").get("online").getAsBoolean());
        assertFalse(list.get("Quin").get("online").getAsBoolean());
        assertTrue(list.get("Quin").get("banned").getAsBoolean());
        assertEquals(StandInServer.offlineUuid("Quin").toString(), list.get("Quin").get("uuid").getAsString());
        // Quin has quit, so Pat alone is online.
        assertEquals(java.util.Set.of("Pat"), byName("online").keySet());
        assertTrue(byName("offline").containsKey("Quin") && !byName("offline").containsKey("Pat"));
        Map<String, JsonObject> banned = byName("banned");
        assertEquals("Cheating", banned.get("Quin").get("reason").getAsString());
        assertEquals("Hacking", banned.get("Zed").get("reason").getAsString());
        t.run("player quit Pat");
    }

    // Job 17
    @Test
    void whitelist() throws Exception {
        File json = new File(t.folder, "whitelist.json");
        // The add goes through the API, but the list file changes later, so until polls
        // whitelist.json in the server folder.
        players("whitelist-add", "{\"player\":\"Wes\"}");
        until("whitelisted", () -> ServerApiTest.read(json).contains("Wes"));
        assertEquals(StandInServer.offlineUuid("Wes").toString(), byName("whitelist-list").get("Wes").get("uuid").getAsString());
        players("whitelist-remove", "{\"player\":\"Wes\"}");
        until("removed", () -> !ServerApiTest.read(json).contains("Wes"));
        assertFalse(byName("whitelist-list").containsKey("Wes"));
    }

    // Job 18: an online op holds the corelink.* permissions that plugin.yml gives ops; a non-op none of them.
    @Test
    void permissionsFollowOpStatus() throws Exception {
        // Alice is made op before joining, so she joins already holding the op permissions.
        t.run("op Alice");
        t.run("player join Alice");
        t.run("player join Bob");
        String alice = data("Alice/permissions").getAsJsonObject().getAsJsonArray("permissions").toString();
        String bob = data("Bob/permissions").getAsJsonObject().getAsJsonArray("permissions").toString();
        t.run("player quit Alice");
        t.run("player quit Bob");
        assertTrue(alice.contains("\"corelink.ban\"") && alice.contains("\"corelink.admin\""), alice);
        // Bob's list must not contain the string corelink. anywhere, not just the two nodes
        // checked for Alice.
        assertFalse(bob.contains("corelink."), bob);
    }

    // Job 18
    @Test
    void playerDetails() throws Exception {
        String uuid = StandInServer.offlineUuid("Uma").toString();
        t.run("player join Uma");
        t.run("player give Uma DIAMOND 3");
        t.run("player move Uma 12.345 65 -3");
        t.run("warn Uma Spamming");

        JsonObject profile = data("Uma").getAsJsonObject();
        assertEquals(uuid, profile.getAsJsonObject("identity").get("uuid").getAsString());
        assertTrue(profile.getAsJsonObject("status").get("online").getAsBoolean());
        // The move to 12.345 comes back as 12.35, so the location is rounded to two decimals.
        assertEquals(12.35, profile.getAsJsonObject("location").get("x").getAsDouble());
        // The same profile is reachable by UUID as well as by name.
        assertEquals("Uma", data(uuid).getAsJsonObject().getAsJsonObject("identity").get("name").getAsString());

        JsonObject stats = data("Uma/stats").getAsJsonObject();
        // The three diamonds given show up as picked-up statistics.
        assertEquals(3, stats.getAsJsonObject("minecraft:picked_up").get("minecraft:diamond").getAsInt());
        JsonArray joins = data("Uma/history").getAsJsonObject().getAsJsonArray("joins");
        assertEquals("127.0.0.1", joins.get(0).getAsJsonObject().get("ip").getAsString());
        JsonObject item = data("Uma/inventory").getAsJsonObject().getAsJsonArray("inventory").get(0).getAsJsonObject();
        assertEquals("DIAMOND", item.get("material").getAsString());
        assertEquals(3, item.get("amount").getAsInt());
        JsonObject loc = data(uuid + "/location").getAsJsonObject();
        assertEquals("world", loc.get("world").getAsString());
        assertEquals(-3, loc.getAsJsonObject("coordinates").get("z").getAsDouble());
        assertEquals("default", data("Uma/permissions").getAsJsonObject().get("primaryGroup").getAsString());
        // The warning reaches storage later, so this waits for it before reading the punishments
        // route.
        until("warning recorded", () -> !ServerApiTest.storage().getPunishmentHistory(java.util.UUID.fromString(uuid)).isEmpty());
        JsonArray warnings = data("Uma/punishments").getAsJsonObject().getAsJsonArray("warnings");
        assertEquals("Spamming", warnings.get(0).getAsJsonObject().get("reason").getAsString());

        assertEquals(200, players("Uma/message", "{\"message\":\"Hello Uma\"}").status());
        // One message request must produce both a title and a chat line for Uma.
        assertTrue(t.await("[title to Uma] Message | Hello Uma"));
        assertTrue(t.server.output().contains("[to Uma] Hello Uma"));

        t.run("player quit Uma");
        // Once Uma is offline, the inventory still comes from the backup taken at quit, while her
        // location answers 404.
        assertTrue(data("Uma/inventory").toString().contains("DIAMOND"), "offline: the quit backup");
        assertEquals(404, players("Uma/location", null).status());
        assertEquals(404, players("", null).status());
    }
}
