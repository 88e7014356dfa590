package com.fentelix.corelink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentelix.corelink.TestServer.Client;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Jobs 19-25: the /ws endpoint, its four streams, inbound actions and the heartbeat. */
class WebSocketTest {

    static TestServer t;
    static Client statsPublic;
    static Client statsPrivate;

    @BeforeAll
    static void start() throws Exception {
        // The short heartbeat and timeout let the heartbeat test finish within seconds.
        t = new TestServer("websocket.heartbeat_interval_seconds: 1", "websocket.disconnect_timeout_seconds: 2");
        statsPublic = t.socket("stats_public_ws");
        statsPrivate = t.socket("stats_private_ws");
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    /**
     * Returns every message taken up to and including the first match. A single poll that times
     * out with nothing ends the loop and fails, showing what was received.
     */
    static List<String> until(Client c, String fragment, long millis) throws InterruptedException {
        List<String> got = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            String m = c.messages.poll(left, TimeUnit.MILLISECONDS);
            if (m == null) break;
            got.add(m);
            if (m.contains(fragment)) return got;
        }
        throw new AssertionError("No message with " + fragment + " in " + got);
    }

    static JsonObject json(String m) {
        return JsonParser.parseString(m).getAsJsonObject();
    }

    static JsonObject data(String m) {
        return json(m).getAsJsonObject("data");
    }

    // Job 19: each scope's handshake succeeds; bad or wrong-scope tokens grant nothing.
    @Test
    void handshakeGrantsOnlyTheScopeOfAValidToken() throws Exception {
        // Each scope's handshake is tried on its own connection, which is then aborted.
        for (String scope : new String[] {"chat_ws", "console_ws", "stats_public_ws", "stats_private_ws"}) {
            Client c = t.connect();
            c.send("{\"" + scope + "_jwt\":\"" + t.token(scope) + "\"}");
            JsonObject auth = json(c.await("\"auth\""));
            assertEquals("success", auth.get("status").getAsString(), scope);
            c.ws.abort();
        }
        String chatToken = t.token("chat_ws");
        Client c = t.connect();
        // Sent in order: a malformed token, a chat token presented as console_ws, a console action
        // that must not run, then a chat token and a chat action in one message. The last must
        // both authenticate and act.
        c.send("{\"console_ws_jwt\":\"not.a.jwt\"}");
        c.send("{\"console_ws_jwt\":\"" + chatToken + "\"}");
        c.send("{\"action\":\"console\",\"command\":\"say should-not-run\"}");
        c.send("{\"chat_ws_jwt\":\"" + chatToken + "\",\"action\":\"chat\",\"sender\":\"W\",\"message\":\"marker19\"}");
        assertTrue(t.await("W» marker19"));
        // Console-only output that a chat session must never receive.
        t.run("say console-only-19");
        t.run("player join Dana");
        List<String> got = until(c, "\"join\"", 5_000);
        // The first message taken is the success, and it is the only auth message. So the two
        // refused handshakes sent no auth reply at all.
        assertTrue(got.get(0).contains("\"success\""), got.toString());
        assertEquals(1, got.stream().filter(m -> m.contains("\"auth\"")).count(), got.toString());
        assertFalse(got.stream().anyMatch(m -> m.contains("\"console\"")), got.toString());
        assertFalse(String.join("\n", t.server.output()).contains("should-not-run"));
        c.ws.abort();
    }

    // security.yml ws.chat.enabled: false: a chat_ws token grants nothing, while console_ws still does.
    @Test
    void switchedOffGroupGrantsNoScope() throws Exception {
        // security.yml is edited and cl-reload is run. The finally block writes back the original
        // text and reloads again, so later tests keep chat enabled.
        File security = new File(t.dataFolder(), "security.yml");
        String original = Files.readString(security.toPath());
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(security);
        yml.set("ws.chat.enabled", false);
        yml.save(security);
        t.run("cl-reload");
        try {
            Client chat = t.connect();
            chat.send("{\"chat_ws_jwt\":\"" + t.token("chat_ws") + "\"}");
            Client console = t.socket("console_ws");
            t.run("player join Wes");
            t.run("say after-join-wes");
            // Once the console client has seen the later say line, the join has been handled. Only
            // then is the empty chat queue meaningful.
            console.await("after-join-wes");
            assertTrue(chat.messages.isEmpty(), chat.messages.toString());
            chat.ws.abort();
            console.ws.abort();
        } finally {
            Files.writeString(security.toPath(), original);
            t.run("cl-reload");
        }
    }

    // Job 20: chat, join, advancement, death, kill, punishment and leave reach chat sessions, in order.
    @Test
    void chatStreamCarriesPlayerEvents() throws Exception {
        // Expected order: two joins, chat, advancement, death, a kill and a mute as punishment
        // events, then leave. Chat sent while muted must not appear.
        Client c = t.socket("chat_ws");
        t.run("player join Alex");
        t.run("player join Bob");
        t.run("player chat Alex hello all");
        t.run("player advance Alex story/mine_stone");
        t.run("player die Alex");
        t.run("player die Alex Bob");
        t.run("mute Alex 10m spam");
        t.run("player chat Alex muted words");
        t.run("player quit Alex");
        List<String> got = until(c, "\"leave\"", 5_000);
        List<String> events = got.stream().map(m -> json(m).get("event").getAsString()).toList();
        assertEquals(List.of("join", "join", "chat", "advancement", "death", "punishment", "punishment", "leave"), events, got.toString());
        assertEquals(StandInServer.offlineUuid("Alex").toString(), data(got.get(0)).get("uuid").getAsString());
        assertEquals("hello all", data(got.get(2)).get("message").getAsString());
        // The advancement key story/mine_stone must arrive as "[Mine Stone]".
        assertEquals("[Mine Stone]", data(got.get(3)).get("message").getAsString());
        assertEquals("Alex died", data(got.get(4)).get("message").getAsString());
        JsonObject kill = data(got.get(5));
        assertEquals("kill", kill.get("action").getAsString());
        assertEquals("Bob", kill.get("actor").getAsString());
        JsonObject mute = data(got.get(6));
        assertEquals("mute", mute.get("action").getAsString());
        assertEquals("Alex", mute.get("player").getAsString());
        // The reason must end with the text given to mute.
        assertTrue(mute.get("reason").getAsString().endsWith("spam"));
        c.ws.abort();
    }

    // Job 21: Log4j lines of any logger and typed console and player commands reach console sessions.
    @Test
    void consoleStreamCarriesLogLinesAndTypedCommands() throws Exception {
        Client c = t.socket("console_ws");
        t.run("player join Cody");
        t.run("say hello console");
        t.run("player cmd Cody spawn");
        t.run("player cmd Cody login hunter2");
        LogManager.getLogger("OtherPlugin").warn("disk nearly full");
        LogManager.getLogger("OtherPlugin").info("WebSocket noise");
        LogManager.getLogger("OtherPlugin").info("after noise");
        List<String> got = until(c, "after noise", 5_000);
        // Each message is reduced to "LEVEL message" for easy matching.
        List<String> lines = got.stream().map(m -> data(m).get("level").getAsString() + " " + data(m).get("message").getAsString()).toList();
        assertTrue(lines.contains("INFO CONSOLE: say hello console"), lines.toString());
        assertTrue(lines.contains("INFO [Server] hello console"), lines.toString());
        assertTrue(lines.contains("INFO Cody: /spawn"), lines.toString());
        // A login command must appear with its arguments left out.
        assertTrue(lines.contains("INFO Cody: /login"), "a password command's arguments are left out: " + lines);
        assertTrue(lines.contains("WARN disk nearly full"), lines.toString());
        // The line containing "WebSocket noise" must be kept off the stream, while "after noise"
        // from the same logger, logged next, arrives and marks the end.
        assertFalse(lines.stream().anyMatch(l -> l.contains("WebSocket noise")), lines.toString());
        assertTrue(got.stream().allMatch(m -> json(m).get("channel").getAsString().equals("console")));
        c.ws.abort();
    }

    // Job 22: stats sessions get their update every 200 ticks; public ones never the private snapshot.
    @Test
    void statsStreamSendsPublicAndPrivateUpdates() throws Exception {
        // 15 s allows for one full update cycle of the stats stream.
        List<String> pub = until(statsPublic, "public_update", 15_000);
        JsonObject p = data(pub.get(pub.size() - 1));
        assertTrue(p.has("server") && p.has("players") && !p.has("ram"), p.toString());
        List<String> priv = until(statsPrivate, "private_update", 15_000);
        JsonObject d = data(priv.get(priv.size() - 1));
        assertTrue(d.has("tps") && d.has("ram"), d.toString());
        assertEquals(2, d.getAsJsonArray("worlds").size());
        // After a short wait, any queued public messages are added to the list without removing
        // them, so no private update can slip past the check.
        Thread.sleep(200);
        pub.addAll(statsPublic.messages);
        assertFalse(pub.stream().anyMatch(m -> m.contains("private_update")), pub.toString());
    }

    // Job 23: an inbound chat action is broadcast in game with its tag (colour codes) or the default tag.
    @Test
    void inboundChatIsBroadcastInGame() throws Exception {
        Client c = t.socket("chat_ws");
        c.send("{\"action\":\"chat\",\"sender\":\"WebUser\",\"message\":\"hi from web\",\"tag\":\"&9[Discord]\"}");
        // The "&9" colour code must be removed from the tag. Without a tag, "[External]" is used.
        assertTrue(t.await("[Discord] WebUser» hi from web"));
        c.send("{\"action\":\"chat\",\"sender\":\"Anon\",\"message\":\"untagged\"}");
        assertTrue(t.await("[External] Anon» untagged"));
        c.ws.abort();
    }

    // Job 24: an inbound console action runs as the console and its output comes back on the socket.
    @Test
    void inboundConsoleCommandRunsAndStreamsBack() throws Exception {
        Client c = t.socket("console_ws");
        c.send("{\"action\":\"console\",\"command\":\"say hi from ws\"}");
        // The command's console output must come back on the same socket as a data message.
        JsonObject line = data(c.await("hi from ws"));
        assertEquals("[Server] hi from ws", line.get("message").getAsString());
        assertTrue(t.await("[Server] hi from ws"));
        c.ws.abort();
    }

    // Job 25: pings every second; a client answering stays, one silent past the timeout is closed.
    @Test
    void heartbeatClosesOnlyASilentClient() throws Exception {
        // The handshake is done by hand on a raw socket, so the test alone decides when pongs are
        // sent.
        try (Socket s = new Socket("127.0.0.1", t.port)) {
            OutputStream out = s.getOutputStream();
            out.write(("GET /ws HTTP/1.1\r\nHost: 127.0.0.1:" + t.port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            DataInputStream in = new DataInputStream(s.getInputStream());
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) head.append((char) in.read());
            assertTrue(head.toString().startsWith("HTTP/1.1 101"), head.toString());
            // A server that never closes fails with a 10 s read timeout instead of hanging.
            s.setSoTimeout(10_000);
            long start = System.currentTimeMillis();
            long lastPong = start;
            int pings = 0;
            // Server frames are unmasked. The second byte's low 7 bits give the payload length,
            // which is skipped, so only payloads up to 125 bytes are parsed right. 0x89 is a final
            // ping frame.
            for (int b; (b = in.read()) != -1; ) {
                in.skipNBytes(in.read() & 0x7f);
                if (b != 0x89) continue;
                pings++;
                // The test answers pings only during the first 3.5 s and then stays silent.
                if (System.currentTimeMillis() - start < 3_500) {
                    // A pong frame with the mask bit set and no payload, followed by the four-byte
                    // masking key that a client frame must carry.
                    out.write(new byte[] {(byte) 0x8A, (byte) 0x80, 0, 0, 0, 0});
                    lastPong = System.currentTimeMillis();
                }
            }
            long closed = System.currentTimeMillis();
            // At one ping per second, 3.5 s of answering gives at least four pings.
            assertTrue(pings >= 4, "pings " + pings);
            assertTrue(closed - start > 3_500, "closed while answering, after " + (closed - start));
            // With the 2 s timeout, the close must come 1.9 to 4 s after the last pong. For
            // example, a last pong near 3.0 s means a close near 5 to 7 s.
            assertTrue(closed - lastPong >= 1_900 && closed - lastPong < 4_000, "closed " + (closed - lastPong) + " ms after the last pong");
        }
        // The long-lived stats client answers pings through the JDK, so it must still be open.
        assertFalse(statsPublic.closed);
    }
}
