package com.fentelix.corelink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fentelix.corelink.storage.CoreLinkStorage;
import com.google.gson.JsonObject;
import org.bukkit.Difficulty;
import org.bukkit.World;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Jobs 5 to 12: the /api/server routes. */
class ServerApiTest {

    static TestServer t;
    /**
     * The cache key is the scope plus the identity hash of the current StandInServer. After
     * start() replaces the server object, a new token is requested.
     */
    private static final Map<String, String> TOKENS = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        t = new TestServer();
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    /**
     * A null body sends a GET. Any other body, including "", sends a POST, which is how routes
     * without parameters are called.
     */
    static TestServer.Reply call(TestServer s, String scope, String path, String body) throws Exception {
        String key = scope + "@" + System.identityHashCode(s.server);
        String token = TOKENS.get(key);
        if (token == null) TOKENS.put(key, token = s.token(scope));
        return body == null ? s.get(path, token) : s.post(path, token, body);
    }

    /**
     * The condition is checked before each 20 ms sleep, so a condition that is already true
     * returns at once. After 5 s it throws an AssertionError naming what was awaited.
     */
    static void until(String what, BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5_000; !ok.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
    }

    static CoreLinkStorage storage() {
        return CoreLinkPlugin.getInstance().getStorageManager().getStorage();
    }

    static String setting(String key) {
        // The null default makes a missing key read as null, so the "value".equals(...) checks in
        // until stay false until the key is written.
        return storage().getSetting(key, null);
    }

    private TestServer.Reply server(String route, String body) throws Exception {
        return call(t, "api_server", "/api/server/" + route, body);
    }

    private static String message(TestServer.Reply r) {
        // Command routes answer with their message as a plain string under "data".
        return r.json().get("data").getAsString();
    }

    /**
     * The test waits both for isRunning to turn false and for awaitStop. This way shutdown has
     * finished before start() reuses the same folder and port.
     */
    private static void awaitStopped(TestServer s) throws InterruptedException {
        until("the server to stop", () -> !s.server.isRunning());
        s.server.awaitStop();
    }

    // Job 5
    @Test
    void infoAndHealth() throws Exception {
        t.run("player join Ina");
        JsonObject info = server("info", null).json().getAsJsonObject("data");
        assertTrue(info.get("version").getAsString().contains(StandInServer.MINECRAFT_VERSION), info.toString());
        assertEquals(t.server.getOnlinePlayers().size(), info.get("online_players").getAsInt());
        assertTrue(info.get("uptime_ms").getAsLong() > 0);
        // No WebSocket is opened by this class, so the count must be zero.
        assertEquals(0, info.get("ws_connections").getAsInt());
        TestServer.Reply health = server("health", null);
        assertEquals(200, health.status());
        assertEquals("ok", health.json().get("status").getAsString());
        t.run("player quit Ina");
    }

    // Job 6: restart waits its delay, stop stops, kill halts the process at once.
    @Test
    void restartStopAndKill() throws Exception {
        // A delay of 1 second with a reason. The announcement must carry both.
        TestServer.Reply r = server("restart", "{\"delay\":1,\"reason\":\"Update\"}");
        long sent = System.currentTimeMillis();
        assertEquals("Server restart initiated", message(r));
        assertTrue(t.await("Server restarting in 1 seconds: Update"));
        awaitStopped(t);
        // The check allows 200 ms less than the nominal second, since sent is taken only after the
        // reply has arrived.
        assertTrue(System.currentTimeMillis() - sent >= 800, "the delay is kept");
        t.start();

        assertEquals("Server stopping", message(server("stop", "")));
        awaitStopped(t);
        t.start();

        File folder = Files.createTempDirectory("corelink-kill").toFile();
        File out = new File(folder, "out.txt");
        // A child JVM with the same java command and classpath runs ServerApiTest.main on a new
        // temp folder. Its stdout and stderr are merged into out.txt.
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), ServerApiTest.class.getName(), folder.getPath())
                .redirectErrorStream(true).redirectOutput(out).start();
        try {
            Pattern ready = Pattern.compile("READY (\\d+) (\\S+)");
            Matcher m = ready.matcher("");
            // The test rereads out.txt every 100 ms for up to 30 s, waiting for the "READY port
            // token" line. It fails early if the child process has exited.
            for (long end = System.currentTimeMillis() + 30_000; !m.find(); Thread.sleep(100)) {
                assertTrue(System.currentTimeMillis() < end && p.isAlive(), "child server did not start");
                m = ready.matcher(Files.readString(out.toPath()));
            }
            HttpRequest kill = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + m.group(1) + "/api/server/kill"))
                    .header("Authorization", "Bearer " + m.group(2)).POST(HttpRequest.BodyPublishers.noBody()).build();
            String reply = TestServer.HTTP.send(kill, HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(reply.contains("Server killed"), reply);
            assertTrue(p.waitFor(10, TimeUnit.SECONDS), "the process ends");
            // The kill route must end the process with exit code 0. No "Stopping server" in the
            // output shows the normal stop path never ran.
            assertEquals(0, p.exitValue());
            assertFalse(Files.readString(out.toPath()).contains("Stopping server"), "killed, not stopped");
        } finally {
            // The child is destroyed in finally, so it cannot outlive a failed assertion.
            p.destroyForcibly();
        }
    }

    /**
     * Entry point of the child JVM. It prints the port and an api_server token for the parent,
     * then blocks until the server stops.
     */
    public static void main(String[] args) throws Exception {
        TestServer s = new TestServer(new File(args[0]));
        System.out.println("READY " + s.port + " " + s.token("api_server"));
        s.server.awaitStop();
    }

    // Job 7
    @Test
    void saveAllOffOn() throws Exception {
        t.run("player join Sam");
        t.run("player move Sam 5 64 7");
        File dat = new File(t.folder, "world/playerdata/" + StandInServer.offlineUuid("Sam") + ".dat");
        assertEquals("Saved all", message(server("save-all", "")));
        assertTrue(t.await("Saved the game"));
        // After save-all, the file must hold the position set by the move command above.
        assertTrue(Files.readString(dat.toPath()).contains("x=5.0"));
        assertEquals("Auto-save disabled", message(server("save-off", "")));
        assertTrue(t.await("Automatic saving is now disabled"));
        assertEquals("Auto-save enabled", message(server("save-on", "")));
        assertTrue(t.await("Automatic saving is now enabled"));
        t.run("player quit Sam");
    }

    // Job 8
    @Test
    void pvpSwitchesArePersisted() throws Exception {
        // The reply is ignored. The effect is checked through the stored setting, the PvP manager
        // and the console announcement.
        server("pvp-off", "");
        until("pvp off stored", () -> "false".equals(setting("pvp.enabled")));
        assertFalse(t.plugin().getPvpManager().isEnabled());
        assertTrue(t.await("Global PvP is now OFF"));
        // "pvp" flips the current state: it was off, so now it is ON. The stored value is read
        // without polling, so the toggle must store before it replies.
        assertEquals("PVP toggled to ON", message(server("pvp", "")));
        assertEquals("true", setting("pvp.enabled"));
        assertEquals("PVP toggled to OFF", message(server("pvp", "")));
        server("pvp-on", "");
        until("pvp on stored", () -> "true".equals(setting("pvp.enabled")));
        assertTrue(t.plugin().getPvpManager().isEnabled());
    }

    // Job 9
    @Test
    void broadcastMessageTagAndTitle() throws Exception {
        t.run("player join Bea");
        // A message-only broadcast must show as a title to each online player, with the "&a"
        // colour code removed.
        assertEquals("Broadcasted", message(server("broadcast", "{\"message\":\"&aHello all\"}")));
        assertTrue(t.await("[title to Bea] Hello all"));
        server("broadcast", "{\"tag\":\"[News]\",\"message\":\"Big update\"}");
        assertTrue(t.await("[News] Big update"));
        server("broadcast", "{\"title\":\"Welcome back\"}");
        assertTrue(t.await("[title to Bea] Welcome back"));
        server("broadcast", "{\"title\":\"Notice\",\"message\":\"Restart at 8\"}");
        assertTrue(t.await("[title to Bea] Notice Restart at 8"));
        // A body that is not JSON must give 400.
        assertEquals(400, server("broadcast", "not json").status());
        t.run("player quit Bea");
    }

    // Job 10
    @Test
    void maintenanceAndItsWhitelist() throws Exception {
        // The whitelist stores offline UUIDs as strings.
        UUID vip = StandInServer.offlineUuid("Vip");
        assertEquals("Vip added to maintenance whitelist",
                message(server("maintenance-whitelist", "{\"action\":\"add\",\"player\":\"Vip\"}")));
        assertTrue(storage().getMaintenanceWhitelist().contains(vip.toString()));
        t.run("player join Vip");
        t.run("player join Guest");
        // Turning maintenance on must kick the non-whitelisted Guest, keep Vip and refuse any
        // later non-whitelisted join.
        server("maintenance-on", "");
        until("maintenance stored", () -> "true".equals(setting("maintenance.enabled")));
        assertTrue(t.await("Guest was kicked"));
        assertTrue(t.server.player("Vip") != null);
        assertTrue(t.run("player join Guest2").contains("Guest2 could not join"));

        // The toggle goes from ON to OFF, and its stored value is read right after the reply.
        assertEquals("Maintenance toggled to OFF", message(server("maintenance", "")));
        assertEquals("false", setting("maintenance.enabled"));
        assertEquals("Maintenance toggled to ON", message(server("maintenance", "")));
        server("maintenance-off", "");
        until("maintenance off stored", () -> "false".equals(setting("maintenance.enabled")));
        server("maintenance-whitelist", "{\"action\":\"remove\",\"player\":\"Vip\"}");
        assertFalse(storage().getMaintenanceWhitelist().contains(vip.toString()));
        // An add action without a player must give 400.
        assertEquals(400, server("maintenance-whitelist", "{\"action\":\"add\"}").status());
        t.run("player quit Vip");
    }

    // Job 11: applied to worlds, server.properties and storage, and again ~2 s after the next start.
    @Test
    void worldSettingsAppliedStoredAndReappliedAfterStart() throws Exception {
        // The difficulty name is accepted in lower case and echoed in upper case.
        assertEquals("Difficulty set to HARD", message(server("difficulty", "{\"difficulty\":\"hard\"}")));
        server("view-distance", "{\"distance\":6}");
        server("simulation-distance", "{\"distance\":5}");
        until("settings applied", () -> worldsAre(Difficulty.HARD, 6, 5));
        File props = new File(t.folder, "server.properties");
        until("server.properties", () -> read(props).contains("simulation-distance=5"));
        String text = read(props);
        assertTrue(text.contains("difficulty=hard") && text.contains("view-distance=6"), text);
        assertEquals("HARD", setting("difficulty"));
        assertEquals("6", setting("view-distance"));
        assertEquals("5", setting("simulation-distance"));

        // With the server stopped, server.properties is overwritten with other values.
        t.close();
        Files.writeString(props.toPath(), "difficulty=peaceful\nview-distance=12\nsimulation-distance=12\n");
        t.start();
        // The check runs right after start, before the delayed reapply. The worlds must first show
        // the file's values.
        assertTrue(worldsAre(Difficulty.PEACEFUL, 12, 12), "server.properties applies first");
        // The stored HARD/6/5 must then replace them within the 5 s poll.
        until("stored settings reapplied", () -> worldsAre(Difficulty.HARD, 6, 5));
    }

    /**
     * Every world must match all three values. An empty world list counts as a match.
     */
    private static boolean worldsAre(Difficulty d, int view, int simulation) {
        for (World w : t.server.getWorlds())
            if (w.getDifficulty() != d || w.getViewDistance() != view || w.getSimulationDistance() != simulation) return false;
        return true;
    }

    /**
     * Any read failure returns "", so a missing or unwritten file just keeps a poll going.
     */
    static String read(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (Exception e) {
            return "";
        }
    }

    // Job 12
    @Test
    void weather() throws Exception {
        // The weather type is case-insensitive. Thunder must set both storm and thundering on
        // every world.
        assertEquals("Weather set to thunder", message(server("weather", "{\"type\":\"THUNDER\"}")));
        until("thunder", () -> t.server.getWorlds().stream().allMatch(w -> w.hasStorm() && w.isThundering()));
        server("weather", "{\"type\":\"rain\"}");
        until("rain", () -> t.server.getWorlds().stream().allMatch(w -> w.hasStorm() && !w.isThundering()));
        server("weather", "{\"type\":\"clear\"}");
        until("clear", () -> t.server.getWorlds().stream().noneMatch(w -> w.hasStorm() || w.isThundering()));
        // An unknown route must give 404.
        assertEquals(404, server("nope", "").status());
    }
}
