/*
 * Runs CoreLink's commands at the console through t.run and as players through "player cmd", then
 * checks the returned output, the plugin's managers, storage and the server's player state. One
 * server is shared by every test. It starts from a folder whose commands.yml sets warn escalation
 * to run a say at the first warn and a kick at the second. Admin joins and is opped before any
 * test, so Admin can run the commands that other players are refused. Tests that switch
 * maintenance, PvP or messages.yml switch them back in finally blocks, so later tests find the
 * defaults.
 */
package com.fentelix.corelink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Jobs 26-36 and 38: CoreLink's commands typed at the console and by players, and the rules they rest on. */
class CommandsTest {

    static TestServer t;

    @BeforeAll
    static void start() throws Exception {
        File folder = Files.createTempDirectory("corelink").toFile();
        File data = new File(folder, "plugins/CoreLink");
        data.mkdirs();
        // The file has to be in the data folder before the server starts. Threshold keys are
        // quoted strings, one per warn count, and %VICTIM% stands for the warned player, as the
        // kick of Carl shows.
        Files.writeString(new File(data, "commands.yml").toPath(), String.join("\n", "commands:", "  warn:", "    escalation:",
                "      enabled: true", "      thresholds:", "        \"1\": \"say first warning for %VICTIM%\"",
                "        \"2\": \"kick %VICTIM% too many warns\"", ""));
        t = new TestServer(folder);
        join("Admin");
        t.run("op Admin");
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    static String join(String name) {
        return t.run("player join " + name);
    }

    static String as(String player, String command) {
        return t.run("player cmd " + player + " " + command);
    }

    static boolean online(String name) {
        return t.server.player(name) != null;
    }

    static UUID uuid(String name) {
        return StandInServer.offlineUuid(name);
    }

    /**
     * Checks the condition every 50 ms, up to 100 times (about five seconds), then asserts it once
     * more, so a late success still passes and a timeout fails with the given message.
     */
    static void until(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), what);
    }

    /**
     * Each command's output must contain "ermission", which matches both "Permission" and
     * "permission".
     */
    static void assertRefused(String player, String... commands) {
        for (String c : commands) {
            String r = as(player, c);
            assertTrue(r.contains("ermission"), c + ": " + r);
        }
    }

    /**
     * Gives the whole seconds from from to expiry, rounded, so the milliseconds the command takes
     * do not matter; e.g. a gap of 5,400,012 ms gives 5400.
     */
    static long expiryIn(long from, long expiry) {
        return Math.round((expiry - from) / 1000.0);
    }

    // Job 26
    @Test
    void muteBlocksChatAndSayUntilUnmute() {
        join("Bob");
        assertRefused("Bob", "mute Admin 1m x", "unmute Admin");
        // The refused mute must have left Admin unmuted.
        assertFalse(t.plugin().getMuteManager().isMuted(uuid("Admin")));
        String r = as("Admin", "mute Bob 10m spam");
        assertTrue(r.contains("Muted Bob for") && r.contains("because of spam") && r.contains("[to Bob] You are muted."), r);
        // The muted player's line never appears; Bob gets a private notice with the reason
        // instead.
        r = t.run("player chat Bob hello there");
        assertTrue(r.contains("[to Bob] Reason: spam") && !r.contains("<Bob> hello there"), r);
        // Commands such as say are blocked too: Bob gets the notice naming who muted him, and the
        // command is never issued.
        r = as("Bob", "say hi");
        assertTrue(r.contains("[to Bob] By: Admin") && !r.contains("issued server command"), r);
        assertTrue(t.run("unmute Bob").contains("Unmuted Bob."));
        assertTrue(t.run("player chat Bob hello again").contains("<Bob> hello again"));
    }

    // Job 27
    @Test
    void warnNotifiesAndTheThresholdRunsItsCommand() throws Exception {
        join("Carl");
        assertRefused("Carl", "warn Admin");
        // The first warn reaches threshold 1, which only runs a say, so Carl stays online. The
        // second, from Admin, reaches threshold 2 and kicks him with that threshold's reason.
        String r = t.run("warn Carl language");
        assertTrue(r.contains("Warned Carl for language.") && r.contains("[to Carl] You have been warned by CONSOLE."), r);
        assertTrue(t.await("Escalation triggered for Carl (Warn #1)"));
        assertTrue(online("Carl"));
        as("Admin", "warn Carl again");
        until(() -> !online("Carl"), "kicked at the second warn");
        assertTrue(t.await("Reason: too many warns"));
    }

    // Job 28
    @Test
    void banKicksAndRefusesLoginUntilUnban() {
        join("Erin");
        assertRefused("Erin", "ban Admin 1h x", "unban Admin");
        assertTrue(online("Admin"));
        String r = t.run("ban Erin 1h griefing");
        assertFalse(online("Erin"));
        assertTrue(r.contains("Erin was kicked: You are banned from this server."), r);
        // The refused join shows the ban screen with the actor and the reason, and a moment after
        // a 1h ban the time left reads 59m.
        r = join("Erin");
        assertTrue(r.contains("Erin could not join: You are banned from this server.") && r.contains("By: CONSOLE")
                && r.contains("Reason: griefing") && r.contains("Duration: 59m"), r);
        assertFalse(online("Erin"));
        assertTrue(t.run("unban Erin").contains("Successfully unbanned Erin."));
        join("Erin");
        assertTrue(online("Erin"));
    }

    // Job 29
    @Test
    void kickDisconnectsWithTheKickScreen() {
        join("Finn");
        assertRefused("Finn", "kick Admin");
        assertTrue(online("Admin"));
        // Kicking a name that is not online only reports that fact.
        assertTrue(t.run("kick Nobody").contains("Player Nobody is not online."));
        String r = as("Admin", "kick Finn go away");
        assertFalse(online("Finn"));
        assertTrue(r.contains("Finn was kicked: You have been kicked.") && r.contains("By: Admin") && r.contains("Reason: go away"), r);
        assertTrue(r.contains("Kicked Finn for go away."), r);
    }

    // Job 30
    @Test
    void frozenPlayerCannotMoveUntilUnfrozen() {
        join("Gail");
        assertRefused("Gail", "freeze Admin", "unfreeze Admin");
        assertTrue(t.run("freeze Gail").contains("Froze Gail!"));
        org.bukkit.Location at = t.server.player("Gail").getLocation();
        // Moving three blocks along x is cancelled, the location stays the same, and freeze has
        // also set the walk speed to 0.
        String r = t.run("player move Gail " + (at.getX() + 3) + " " + at.getY() + " " + at.getZ());
        assertTrue(r.contains("Gail could not move (cancelled)"), r);
        assertEquals(at, t.server.player("Gail").getLocation());
        assertEquals(0f, t.server.player("Gail").getWalkSpeed());
        // The same coordinates with two extra numbers change only the facing; freeze blocks only a
        // change of position.
        r = t.run("player move Gail " + at.getX() + " " + at.getY() + " " + at.getZ() + " 90 10");
        assertTrue(r.contains("Gail moved to"), "turning the head is allowed: " + r);
        assertTrue(t.run("unfreeze Gail").contains("Unfroze Gail!"));
        assertTrue(t.run("player move Gail " + (at.getX() + 3) + " " + at.getY() + " " + at.getZ()).contains("Gail moved to"));
        assertEquals(at.getX() + 3, t.server.player("Gail").getLocation().getX());
    }

    // Job 31
    @Test
    void broadcastAndBoardcastReachEveryone() {
        join("Hank");
        assertRefused("Hank", "broadcast hi", "boardcast hi");
        // The &a colour code is turned into colour rather than printed, and each online player
        // also gets the text as a title; boardcast works the same way.
        String r = t.run("broadcast &aHello everyone");
        assertTrue(r.contains("Hello everyone") && !r.contains("&aHello") && r.contains("[title to Hank] Hello everyone"), r);
        r = as("Admin", "boardcast Second note");
        assertTrue(r.contains("[title to Hank] Second note"), r);
    }

    // Job 32
    @Test
    void maintenanceKicksRefusesAndChangesThePing() {
        // Jack joins and quits so he is known but offline when maintenance starts, while Ivy stays
        // online to be kicked by it.
        join("Jack");
        t.run("player quit Jack");
        join("Ivy");
        try {
            assertRefused("Ivy", "maintenance-whitelist add Ivy");
            assertFalse(t.plugin().getMaintenanceManager().isEnabled());
            // Maintenance kicks Ivy but keeps the opped Admin online. It also refuses new joins,
            // and the ping shows the maintenance text with the player count hidden.
            String r = t.run("maintenance on");
            assertTrue(r.contains("Ivy was kicked") && r.contains("SERVER MAINTENANCE"), r);
            assertFalse(online("Ivy"));
            assertTrue(online("Admin"));
            r = join("Ivy");
            assertTrue(r.contains("Ivy could not join") && r.contains("SERVER MAINTENANCE"), r);
            r = t.run("ping");
            assertTrue(r.contains("SERVER MAINTENANCE") && r.contains("players=hidden/0"), r);
            // A whitelisted Jack can join during maintenance; remove takes him off the list again.
            assertTrue(t.run("maintenance-whitelist add Jack").contains("Jack added to maintenance whitelist."));
            assertTrue(t.run("maintenance-whitelist list").contains(" - Jack"));
            join("Jack");
            assertTrue(online("Jack"));
            t.run("maintenance-whitelist remove Jack");
            assertFalse(t.run("maintenance-whitelist list").contains(" - Jack"));
        } finally {
            // Runs even when an assertion fails, so joins in later tests are not refused.
            t.run("maintenance off");
        }
        assertFalse(t.run("ping").contains("MAINTENANCE"));
        join("Ivy");
        assertTrue(online("Ivy"));
    }

    // Job 33
    @Test
    void pvpSwitchesCancelPlayerDamage() {
        join("Kim");
        join("Lou");
        assertRefused("Kim", "pvp off", "pvp-world world off");
        try {
            // With PvP off, both a melee hit and an arrow hit between players are cancelled.
            t.run("pvp off");
            assertTrue(t.run("player hit Kim Lou").contains("Damage by Kim to Lou was cancelled"));
            assertTrue(t.run("player shoot Kim Lou").contains("Damage by Kim to Lou was cancelled"), "an arrow's hit is its shooter's");
            t.run("pvp on");
            assertTrue(t.run("player hit Kim Lou").contains("Kim hit Lou"));
            // The per-world switch turns PvP off only in world, and moving both players to
            // world_nether shows that world keeps PvP.
            assertTrue(t.run("pvp-world world off").contains("PvP in world world is now OFF"));
            assertTrue(t.run("player hit Kim Lou").contains("Damage by Kim to Lou was cancelled"));
            t.run("player world Kim world_nether");
            t.run("player world Lou world_nether");
            assertTrue(t.run("player hit Kim Lou").contains("Kim hit Lou"), "other worlds keep PvP");
        } finally {
            // Both switches are turned back on whatever happens; the players then return to world,
            // where a hit lands again.
            t.run("pvp on");
            t.run("pvp-world world on");
        }
        t.run("player world Kim world");
        t.run("player world Lou world");
        assertTrue(t.run("player hit Kim Lou").contains("Kim hit Lou"));
    }

    // Job 34
    @Test
    void viewAndSimulationDistanceApplyToEveryWorld() {
        join("Mia");
        assertRefused("Mia", "view-distance 5", "simulation-distance 5");
        t.run("view-distance 12");
        t.run("simulation-distance 6");
        // 40 is outside the 2 to 32 range and far is not a number; the loop then shows every world
        // kept 12 and 6, not the refused values.
        assertTrue(t.run("view-distance 40").contains("Distance must be between 2 and 32."));
        assertTrue(t.run("simulation-distance far").contains("Invalid number: far"));
        for (World w : t.server.getWorlds()) {
            assertEquals(12, w.getViewDistance(), w.getName());
            assertEquals(6, w.getSimulationDistance(), w.getName());
        }
    }

    // Job 35
    @Test
    void maxPlayerIsStoredWrittenAndPinged() throws Exception {
        join("Ned");
        assertRefused("Ned", "max-player 5");
        // The value must reach storage, the max-players line of server.properties and the ping.
        // The trailing space in "/42 " stops /420 from passing, and -1 is refused while 42 stays.
        assertTrue(t.run("max-player 42").contains("Max players set to 42"));
        assertTrue(t.run("max-player -1").contains("Max players must be 0 or greater."));
        assertEquals("42", t.plugin().getStorageManager().getStorage().getSetting("max-players", null));
        assertTrue(Files.readAllLines(new File(t.folder, "server.properties").toPath()).contains("max-players=42"));
        assertTrue(t.run("ping").contains("/42 "));
        assertTrue(t.run("max-player").contains("Current max players: 42"));
    }

    // Job 36
    @Test
    void adminCommandsReportReloadAndRestart() throws Exception {
        join("Ola");
        // Each admin command and its long alias is refused for a plain player.
        assertRefused("Ola", "cl-reload", "cl-restart", "cl-connections", "cl-info", "corelink-info", "cl-help", "corelink-help");
        for (String info : new String[] {"cl-info", "corelink-info"})
            assertTrue(t.run(info).contains("API port   : " + t.port), info);
        for (String help : new String[] {"cl-help", "corelink-help"})
            assertTrue(t.run(help).contains("/mute <player> <duration|perm> [reason]"), help);
        // The open chat_ws socket must show in cl-connections with its IP and type.
        TestServer.Client c = t.socket("chat_ws");
        String r = t.run("cl-connections");
        assertTrue(r.contains("127.0.0.1 [CHAT_WS]") && r.contains("/api/getjwt"), r);

        // messages.yml is changed to a custom PvP broadcast, so it shows whether cl-reload took
        // effect. The original text is written back and reloaded in finally.
        File messages = new File(t.dataFolder(), "messages.yml");
        String original = Files.readString(messages.toPath());
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(messages);
        yml.set("pvp.broadcast", "PvP switched %STATUS_WORD% by %PLAYER%");
        yml.save(messages);
        try {
            assertTrue(t.run("cl-reload").contains("Reload complete!"));
            assertTrue(t.run("pvp on").contains("PvP switched ON by CONSOLE"));
        } finally {
            Files.writeString(messages.toPath(), original);
            t.run("cl-reload");
        }

        // cl-restart brings the API back on the same port and closes open sockets, and tokens can
        // still be issued after it.
        t.run("cl-restart");
        assertTrue(t.await("API/WebSocket server restarted on port " + t.port));
        until(() -> c.closed, "open sockets are closed by the restart");
        assertFalse(t.token("api_server").isEmpty());
    }

    // Job 38
    @Test
    void typedPunishmentCommandsGiveOneChatSocketEventEach() throws Exception {
        join("Nia");
        TestServer.Client c = t.socket("chat_ws");
        // tempban is reported as ban, and the namespaced litebans:mute as mute. Each punishment
        // gives exactly one event, while Nia's refused ban and the plain say give none, and
        // console commands show Console as the actor.
        t.run("tempban Zed 1d cheating");
        t.run("litebans:mute Yan 1h spam");
        t.run("mute Xan 5m flood");
        t.run("warn Wes rude");
        assertTrue(as("Nia", "ban Zed grief").contains("ermission"));
        as("Admin", "kick Nia afk");
        t.run("say not a punishment");
        List<String> events = new ArrayList<>();
        // Takes messages until none arrives within 500 ms and keeps only those naming punishment;
        // they are taken in arrival order, so the list also checks their order.
        for (String m; (m = c.messages.poll(500, TimeUnit.MILLISECONDS)) != null; ) {
            if (!m.contains("\"punishment\"")) continue;
            JsonObject d = JsonParser.parseString(m).getAsJsonObject().getAsJsonObject("data");
            events.add(d.get("action").getAsString() + " " + d.get("player").getAsString() + " " + d.get("actor").getAsString()
                    + " " + d.get("reason").getAsString());
        }
        assertEquals(List.of("ban Zed Console 1d cheating", "mute Yan Console 1h spam", "mute Xan Console 5m flood",
                "warn Wes Console rude", "kick Nia Admin afk"), events);
        c.ws.abort();
    }

    // Jobs 26, 28: a lapsed mute no longer blocks chat, a lapsed ban no longer refuses login.
    @Test
    void lapsedMuteAndBanNoLongerHold() throws Exception {
        join("Opal");
        // Sets a one-second mute, and a one-second ban on Pia, who has not joined. After 1.1 s
        // both no longer apply, with no unmute or unban.
        t.run("mute Opal 1s x");
        t.run("ban Pia 1s y");
        assertFalse(t.run("player chat Opal early").contains("<Opal> early"));
        assertTrue(join("Pia").contains("Pia could not join"));
        Thread.sleep(1100);
        assertTrue(t.run("player chat Opal late").contains("<Opal> late"));
        join("Pia");
        assertTrue(online("Pia"));
    }

    // Jobs 26, 28: duration units, perm and invalid durations of /mute and /ban.
    @Test
    void durationArguments() {
        // Each pair is the input and its expected seconds. Units ignore case (2H), a bare 15
        // counts as minutes (900 s), an unknown unit letter counts as minutes too (7x is 420), and
        // 1h30m adds up to 5400.
        String[][] cases = {{"90s", "90"}, {"2H", "7200"}, {"3d", "259200"}, {"15", "900"}, {"7x", "420"}, {"1h30m", "5400"}};
        for (String[] c : cases) {
            long from = System.currentTimeMillis();
            t.run("mute Quin " + c[0]);
            assertEquals(Long.parseLong(c[1]), expiryIn(from, t.plugin().getMuteManager().getMute(uuid("Quin")).expiryTime()), c[0]);
        }
        // Both spellings store expiry -1.
        for (String perm : new String[] {"perm", "PERMANENT"}) {
            t.run("mute Quin " + perm);
            assertEquals(-1, t.plugin().getMuteManager().getMute(uuid("Quin")).expiryTime(), perm);
        }
        t.run("unmute Quin");
        // soon and m, a unit with no number, are refused by both commands, and nothing is stored.
        for (String bad : new String[] {"soon", "m"}) {
            assertTrue(t.run("mute Quin " + bad).contains("Invalid duration format"), bad);
            assertFalse(t.plugin().getMuteManager().isMuted(uuid("Quin")), bad);
            assertTrue(t.run("ban Rex " + bad).contains("Invalid duration format"), bad);
            assertFalse(t.plugin().getBanManager().isBanned(uuid("Rex")), bad);
        }
        // Ban parses durations the same way: 3h is 10800 s and perm is -1.
        long from = System.currentTimeMillis();
        t.run("ban Rex 3h");
        assertEquals(10800, expiryIn(from, t.plugin().getBanManager().getBanInfo(uuid("Rex")).expiryTime()));
        t.run("ban Rex perm");
        assertEquals(-1, t.plugin().getBanManager().getBanInfo(uuid("Rex")).expiryTime());
        t.run("unban Rex");
    }

    // Job 27: only the exact warn count of a threshold runs its command.
    @Test
    void escalationRunsOnlyAtTheExactCount() throws Exception {
        // The first two warns reach thresholds 1 and 2; the third matches no configured count.
        for (int n = 1; n <= 3; n++) {
            t.run("warn Dave w" + n);
            if (n < 3) assertTrue(t.await("Escalation triggered for Dave (Warn #" + n + ")"));
        }
        until(() -> t.plugin().getStorageManager().getStorage().getWarns(uuid("Dave")).size() == 3, "third warn stored");
        // The extra 300 ms after the third warn is stored gives a late escalation line time to
        // show up before the output is scanned.
        Thread.sleep(300);
        // Takes the text between the parentheses of each escalation line for Dave, so the list
        // must be exactly Warn #1 then Warn #2.
        assertEquals(List.of("Warn #1", "Warn #2"), t.server.output().stream().filter(l -> l.contains("Escalation triggered for Dave"))
                .map(l -> l.substring(l.indexOf('(') + 1, l.indexOf(')'))).toList());
    }
}
