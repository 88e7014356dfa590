package com.fentelix.corelink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.WebSocketHandshakeException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import standin.outside.UpdateWebhookStandin;

/** Jobs 39 and 40: the update server (check, heartbeat, critical lockdown) and Discord webhook embeds. */
class RemoteTest {

    static TestServer start(UpdateWebhookStandin outside, String... lines) throws Exception {
        // One slot more than the extra lines: for start(outside, "a", "b") the array is the URL
        // line, then a, then b.
        String[] all = new String[lines.length + 1];
        all[0] = "remote.url: http://127.0.0.1:" + outside.port() + "/v1";
        System.arraycopy(lines, 0, all, 1, lines.length);
        return new TestServer(all);
    }

    static String request(UpdateWebhookStandin outside, String prefix) throws InterruptedException {
        // Up to 200 tries at 50 ms, about ten seconds; the first matching line wins, and the
        // failure lists everything received.
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            Optional<String> line = outside.received().stream().filter(l -> l.startsWith(prefix)).findFirst();
            if (line.isPresent()) return line.get();
        }
        throw new AssertionError("No request " + prefix + " in " + outside.received());
    }

    // Job 39: heartbeat and update check are sent; a newer version is told to ops (not others) on join.
    @Test
    void updateCheckAndHeartbeatTellOpsOfANewVersion() throws Exception {
        UpdateWebhookStandin outside = UpdateWebhookStandin.start(0, "9.9.9", false);
        TestServer t = start(outside);
        try {
            // The prefix POST /v1/heartbeat plus its trailing space is 19 characters, so the rest
            // of the line is the JSON body.
            JsonObject beat = JsonParser.parseString(request(outside, "POST /v1/heartbeat ").substring(19)).getAsJsonObject();
            assertEquals(t.port, beat.get("apiPort").getAsInt());
            assertFalse(beat.get("hwid").getAsString().isEmpty());
            request(outside, "GET /v1/check");
            assertTrue(t.await("NEW UPDATE AVAILABLE (v9.9.9)"));
            t.run("op Alex");
            // Both join outputs are joined, so one string shows Alex told and Bob not.
            String joined = t.run("player join Alex") + t.run("player join Bob");
            assertTrue(joined.contains("[to Alex] [CoreLink] NEW UPDATE AVAILABLE (v9.9.9)"), joined);
            assertFalse(joined.contains("[to Bob]"), joined);
            // A non-critical update leaves token requests working.
            assertEquals(200, t.post("/api/getjwt", null, "{\"key\":\"" + t.key("api_server") + "\"}").status());
        } finally {
            t.close();
            outside.stop();
        }
    }

    // Job 39: a critical answer locks the API (503) and the WebSocket upgrade, and ops are alerted on join.
    @Test
    void criticalUpdateIsolatesApiAndWebSocket() throws Exception {
        UpdateWebhookStandin outside = UpdateWebhookStandin.start(0, "9.9.9", true);
        TestServer t = start(outside);
        try {
            assertTrue(t.await("CRITICAL SECURITY ALERT"));
            TestServer.Reply r = t.post("/api/getjwt", null, "{\"key\":\"" + t.key("api_server") + "\"}");
            assertEquals(503, r.status());
            assertTrue(r.body().contains("CRITICAL UPDATE REQUIRED"), r.body());
            // The refused upgrade surfaces as an ExecutionException wrapping the handshake
            // failure, which carries the 503 status.
            ExecutionException refused = assertThrows(ExecutionException.class, t::connect);
            assertEquals(503, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());
            t.run("op Alex");
            String joined = t.run("player join Alex");
            assertTrue(joined.contains("[to Alex] [CoreLink] CRITICAL SECURITY ALERT"), joined);
        } finally {
            t.close();
            outside.stop();
        }
    }

    // Job 40: embeds for startup, API requests and WebSocket connects; a route switched off in config.yml sends none.
    @Test
    void webhookEmbedsForStartupApiAndWebSocket() throws Exception {
        UpdateWebhookStandin outside = UpdateWebhookStandin.start(0, "1.0.0", false);
        TestServer t = start(outside, "webhook.enabled: true", "webhook.url: http://127.0.0.1:" + outside.port() + "/webhook",
                "api.server.routes.health: false");
        try {
            String token = t.token("api_server");
            assertEquals(200, t.get("/api/server/health", token).status());
            assertEquals(200, t.get("/api/server/info", token).status());
            // The socket is aborted at once; only the connect event matters.
            t.connect().ws.abort();
            // Waiting for the last expected embed means the earlier posts have arrived before the
            // list is read.
            request(outside, "POST /webhook {\"embeds\":[{\"title\":\"WebSocket Connected\"");
            List<String> posts = outside.received().stream().filter(l -> l.startsWith("POST /webhook ")).toList();
            List<String> titles = posts.stream().map(l -> embed(l).get("title").getAsString()).toList();
            // Exact order and count: no API Accessed entry for the health call.
            assertEquals(List.of("CoreLink Started", "JWT Requested", "API Accessed", "WebSocket Connected"), titles);
            JsonObject started = embed(posts.get(0));
            assertEquals(0x00FF00, started.get("color").getAsInt());
            // The startup description shows the port in bold Markdown.
            assertTrue(started.get("description").getAsString().contains("**" + t.port + "**"));
            // The third post is the API Accessed embed for the info call.
            assertTrue(embed(posts.get(2)).get("description").getAsString().contains("/api/server/info"));
        } finally {
            t.close();
            outside.stop();
        }
    }

    static JsonObject embed(String post) {
        // Strips the recorded prefix, leaving the JSON body.
        return JsonParser.parseString(post.substring("POST /webhook ".length())).getAsJsonObject()
                .getAsJsonArray("embeds").get(0).getAsJsonObject();
    }
}
