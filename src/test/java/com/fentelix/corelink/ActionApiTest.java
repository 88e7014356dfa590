/*
 * Drives the /api/action and /api/console routes of one shared TestServer and checks their effects
 * in the printed output, in storage and in live player state. action posts a JSON body to
 * /api/action/<route> through ServerApiTest.call. printed scans the server's output for a line
 * holding every given fragment. Every test that joins players makes them quit or get kicked before
 * it ends, so the next test meets an empty server. Effects that may land after the reply are
 * checked through until; checks made right after a reply expect the route to have done its work by
 * then.
 */
package com.fentelix.corelink;

import static com.fentelix.corelink.ServerApiTest.setting;
import static com.fentelix.corelink.ServerApiTest.storage;
import static com.fentelix.corelink.ServerApiTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Jobs 13 to 15: the /api/action and /api/console routes. */
class ActionApiTest {

    /**
     * One server serves the whole class: it is built before the first test and closed after the
     * last.
     */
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
     * The route name is appended to /api/action/, and the api_action key type is passed to call
     * along with the path and the body.
     */
    private static TestServer.Reply action(String route, String body) throws Exception {
        return ServerApiTest.call(t, "api_action", "/api/action/" + route, body);
    }

    /**
     * All fragments must be on the same line, so "Bob was kicked" and "Griefing" printed on two
     * separate lines do not count.
     */
    private static boolean printed(String... fragments) {
        return t.server.output().stream().anyMatch(l -> java.util.Arrays.stream(fragments).allMatch(l::contains));
    }

    // Job 13
    @Test
    void moderationActions() throws Exception {
        // Storage is keyed by UUID, so the offlineUuid of each name is worked out first for the
        // lookups below.
        UUID bob = StandInServer.offlineUuid("Bob");
        UUID kim = StandInServer.offlineUuid("Kim");
        t.run("player join Bob");
        t.run("player join Kim");

        assertEquals(200, action("ban", "{\"player\":\"Bob\",\"reason\":\"Griefing\"}").status());
        until("Bob banned and kicked", () -> printed("Bob was kicked", "Griefing") && t.server.player("Bob") == null);
        until("ban stored", () -> storage().getBan(bob) != null);
        assertEquals("Griefing", storage().getBan(bob).get("reason"));
        // While the ban is stored, a join is refused; once unban has removed it, the same join
        // succeeds.
        assertTrue(t.run("player join Bob").contains("Bob could not join"));
        action("unban", "{\"player\":\"Bob\"}");
        until("ban removed", () -> storage().getBan(bob) == null);
        t.run("player join Bob");
        assertNotNull(t.server.player("Bob"));

        // before is read ahead of the request and the upper bound after it, so a 10m expiry must
        // lie between before + 600000 and now + 600000 (10 minutes is 600,000 ms).
        long before = System.currentTimeMillis();
        assertEquals(200, action("mute", "{\"player\":\"Kim\",\"duration\":\"10m\",\"reason\":\"Caps\"}").status());
        until("mute stored", () -> storage().getMute(kim) != null);
        long expiry = (long) storage().getMute(kim).get("expiry");
        assertTrue(expiry >= before + 600_000 && expiry <= System.currentTimeMillis() + 600_000, "10 minutes");
        assertFalse(t.run("player chat Kim shouting now").contains("shouting now"));
        // Unmute names the player by UUID rather than by name, and the mute is checked gone at
        // once, without until.
        action("unmute", "{\"player\":\"" + kim + "\"}");
        assertNull(storage().getMute(kim));
        assertTrue(t.run("player chat Kim quiet now").contains("quiet now"));
        long from = System.currentTimeMillis();
        // A compound duration: 1h30m is 3600 + 1800 = 5400 s. The expiry is read from the mute
        // manager and rounded to whole seconds so that request time does not count.
        action("mute", "{\"player\":\"Kim\",\"duration\":\"1h30m\"}");
        assertEquals(5400, Math.round((t.plugin().getMuteManager().getMute(kim).expiryTime() - from) / 1000.0), "1h30m is 90 minutes");
        action("unmute", "{\"player\":\"" + kim + "\"}");

        action("warn", "{\"player\":\"Kim\",\"reason\":\"Language\"}");
        until("warned", () -> printed("[to Kim] You have been warned!"));
        until("warn stored", () -> storage().getWarns(kim).size() == 1);
        assertEquals("Language", storage().getWarns(kim).get(0).get("reason"));

        action("freeze", "{\"player\":\"Kim\"}");
        until("frozen", () -> storage().isFrozen(kim));
        // While frozen, the move is refused; after unfreeze the same move goes through.
        assertTrue(t.run("player move Kim 10 64 10").contains("could not move"));
        action("unfreeze", "{\"player\":\"Kim\"}");
        until("unfrozen", () -> !storage().isFrozen(kim));
        assertTrue(t.run("player move Kim 10 64 10").contains("Kim moved to"));

        action("kick", "{\"player\":\"Kim\",\"reason\":\"Spam\"}");
        until("Kim kicked", () -> printed("Kim was kicked", "Spam") && t.server.player("Kim") == null);
        // Bob is still online from his rejoin, so he quits here.
        t.run("player quit Bob");
    }

    // Job 14
    @Test
    void gamemodeTeleportAndMaxPlayers() throws Exception {
        t.run("player join Gus");
        t.run("player join Hal");
        // Hal is placed at 30 70 -5 first, so the teleport has a known target.
        t.run("player move Hal 30 70 -5");
        action("gamemode", "{\"player\":\"Gus\",\"mode\":\"creative\"}");
        until("creative", () -> t.server.player("Gus").getGameMode() == GameMode.CREATIVE);
        // The destination is Hal's UUID, and Gus must land on Hal's exact coordinates.
        action("tp", "{\"player\":\"Gus\",\"destination\":\"" + StandInServer.offlineUuid("Hal") + "\"}");
        until("teleported", () -> {
            Location l = t.server.player("Gus").getLocation();
            return l.getX() == 30 && l.getY() == 70 && l.getZ() == -5;
        });

        // The new limit must show up in the reply, in the stored setting, in server.properties and
        // in the ping. The ping check includes the trailing space, so /420 would not match.
        assertEquals("Max players set to 42", action("max-players", "{\"max\":42}").json().get("data").getAsString());
        until("max players stored", () -> "42".equals(setting("max-players"))
                && ServerApiTest.read(new File(t.folder, "server.properties")).contains("max-players=42"));
        assertTrue(t.run("ping").contains("/42 "));
        t.run("player quit Gus");
        t.run("player quit Hal");
    }

    // Jobs 13, 14: missing players and extra command words are refused.
    @Test
    void actionErrors() throws Exception {
        t.run("player join Ivy");
        // A ban with no player gets 400, while a mute with only a reason gets 404, so the two
        // routes answer a missing player with different codes.
        assertEquals(400, action("ban", "{}").status());
        assertEquals(404, action("mute", "{\"reason\":\"x\"}").status());
        // Extra words in mode or destination are refused with 400, and the game-mode check below
        // shows they changed nothing.
        assertEquals(400, action("gamemode", "{\"player\":\"Ivy\",\"mode\":\"creative Ivy\"}").status());
        assertEquals(400, action("tp", "{\"player\":\"Ivy\",\"destination\":\"0 100 0\"}").status());
        assertEquals(404, action("explode", "{}").status());
        assertEquals(GameMode.SURVIVAL, t.server.player("Ivy").getGameMode());
        t.run("player quit Ivy");
    }

    // Job 15
    @Test
    void consoleSend() throws Exception {
        // The console route uses its own key type. The reply echoes the command, the say shows as
        // a [Server] line, and the dispatch itself is logged.
        TestServer.Reply r = ServerApiTest.call(t, "api_console", "/api/console/send", "{\"command\":\"say Hello from API\"}");
        assertEquals("Command dispatched: say Hello from API", r.json().get("data").getAsString());
        until("said", () -> printed("[Server] Hello from API"));
        assertTrue(printed("dispatched console command: say Hello from API"));
        // Text that is not JSON, a body with no command, and a command of only spaces are each
        // refused with 400; the bad body is used as the failure message.
        for (String bad : new String[] {"not json", "{}", "{\"command\":\"  \"}"})
            assertEquals(400, ServerApiTest.call(t, "api_console", "/api/console/send", bad).status(), bad);
    }
}
