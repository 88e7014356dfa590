/*
 * Checks token issue, token refresh and the route guards against a server started from a temporary
 * folder that holds a prepared security.yml. That file turns off the console group and the server
 * group's health route, and the guard test depends on both. Tests run in @Order order. The last
 * one closes the server, rewrites security.yml with whitelist, brute-force and rate-limit
 * settings, and starts it again. It must stay last, because its blocks and limits would get in the
 * way of the other tests.
 */
package com.fentelix.corelink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 2, 3, 4: JWT issue and refresh, and the guards in front of every protected route. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AuthApiTest {

    static TestServer t;

    @BeforeAll
    static void start() throws Exception {
        // security.yml has to exist before TestServer starts, so it is written into the new folder
        // first.
        File folder = Files.createTempDirectory("corelink").toFile();
        writeSecurity(folder, "api:\n  console:\n    enabled: false\n  server:\n    routes:\n      health: false\n");
        t = new TestServer(folder);
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    /**
     * Writes under plugins/CoreLink in the server folder; mkdirs lets this run before the first
     * start.
     */
    static void writeSecurity(File folder, String yml) throws Exception {
        File data = new File(folder, "plugins/CoreLink");
        data.mkdirs();
        Files.writeString(new File(data, "security.yml").toPath(), yml);
    }

    /**
     * Builds a body whose key is a JSON array, e.g. keys("a","b") gives {"key":["a","b"]}. The
     * keys are joined without escaping, so they must not contain quotes.
     */
    static String keys(String... keys) {
        return "{\"key\":[\"" + String.join("\",\"", keys) + "\"]}";
    }

    // Job 2: one key, a list of keys (bad ones skipped), a bad key.
    @Test
    void getJwtIssuesOnePairPerValidKey() throws Exception {
        // A single key sent as a plain string gives one pair object under data, with a 900-second
        // lifetime and different access and refresh tokens.
        TestServer.Reply one = t.post("/api/getjwt", null, "{\"key\":\"" + t.key("api_server") + "\"}");
        assertEquals(200, one.status(), one.body());
        JsonObject pair = one.json().getAsJsonObject("data");
        assertEquals("api_server", pair.get("type").getAsString());
        assertEquals(900, pair.get("expires_in").getAsLong());
        assertNotEquals(pair.get("access_token").getAsString(), pair.get("refresh_token").getAsString());
        assertEquals(200, t.get("/api/server/info", pair.get("access_token").getAsString()).status());

        // With an array, the bad key is skipped and one pair comes back per valid key, so three
        // keys give two pairs. The api_players pair is found by its type because the order is not
        // asserted.
        TestServer.Reply many = t.post("/api/getjwt", null, keys(t.key("api_server"), "nope", t.key("api_players")));
        assertEquals(200, many.status(), many.body());
        JsonArray pairs = many.json().getAsJsonArray("data");
        assertEquals(2, pairs.size());
        String players = null;
        for (var e : pairs)
            if (e.getAsJsonObject().get("type").getAsString().equals("api_players"))
                players = e.getAsJsonObject().get("access_token").getAsString();
        assertEquals(200, t.get("/api/players/online", players).status());

        // When no key in the list is valid, the whole request fails with 401 and success false.
        TestServer.Reply bad = t.post("/api/getjwt", null, keys("nope", "still-nope"));
        assertEquals(401, bad.status(), bad.body());
        assertFalse(bad.json().get("success").getAsBoolean());
    }

    // Job 3: refresh gives a working new pair; the used refresh token and access tokens are refused.
    @Test
    void refreshIssuesNewPairAndRevokesTheOldRefreshToken() throws Exception {
        JsonObject first = t.post("/api/getjwt", null, "{\"key\":\"" + t.key("api_server") + "\"}").json().getAsJsonObject("data");
        String oldRefresh = first.get("refresh_token").getAsString();
        TestServer.Reply r = t.post("/api/refreshjwt", null, "{\"refresh_token\":\"" + oldRefresh + "\"}");
        assertEquals(200, r.status(), r.body());
        JsonObject next = r.json().getAsJsonObject("data");
        assertEquals(900, next.get("expires_in").getAsLong());
        assertEquals(200, t.get("/api/server/info", next.get("access_token").getAsString()).status());

        // Reusing the spent refresh token is refused, and so is an access token sent as a refresh
        // token. The newly issued refresh token still works.
        assertEquals(401, t.post("/api/refreshjwt", null, "{\"refresh_token\":\"" + oldRefresh + "\"}").status());
        assertEquals(401, t.post("/api/refreshjwt", null, "{\"refresh_token\":\"" + first.get("access_token").getAsString() + "\"}").status());
        assertEquals(200, t.post("/api/refreshjwt", null, "{\"refresh_token\":\"" + next.get("refresh_token").getAsString() + "\"}").status());
    }

    // Job 4: missing/bad token 401, wrong scope 403, group and route switched off 403.
    @Test
    void guardsRejectMissingTokensWrongScopesAndDisabledGroupsOrRoutes() throws Exception {
        // No token and a malformed token both give 401; a valid token of the wrong type gives 403.
        assertEquals(401, t.get("/api/server/info", null).status());
        assertEquals(401, t.get("/api/server/info", "not.a.jwt").status());
        TestServer.Reply wrong = t.get("/api/server/info", t.token("api_players"));
        assertEquals(403, wrong.status(), wrong.body());
        assertTrue(wrong.body().contains("insufficient scope"), wrong.body());

        // The console group is off in the start-up security.yml, so even a token of the right type
        // gets 403.
        TestServer.Reply group = t.post("/api/console/send", t.token("api_console"), "{\"command\":\"say hi\"}");
        assertEquals(403, group.status(), group.body());
        assertTrue(group.body().contains("Endpoint disabled"), group.body());

        String server = t.token("api_server");
        // Only health is turned off, so the same server token is refused there but still reaches
        // info.
        TestServer.Reply route = t.get("/api/server/health", server);
        assertEquals(403, route.status(), route.body());
        assertTrue(route.body().contains("Route disabled"), route.body());
        assertEquals(200, t.get("/api/server/info", server).status());
    }

    // Jobs 2 and 4 (restarts last): global whitelist lifts the scope check, brute-force block 429, per-IP rate limit 429.
    @Test
    @Order(Integer.MAX_VALUE)
    void whitelistBruteForceBlockAndRateLimit() throws Exception {
        t.close();
        writeSecurity(t.folder, "ip_whitelist_enabled: true\nglobal_whitelist: ['127.0.0.1']\n"
                + "brute_force:\n  delay_ms: 0\n  max_attempts: 2\nrate_limit:\n  api_requests_per_minute: 5\n");
        t.start();
        assertEquals(200, t.get("/api/server/info", t.token("api_players")).status());
        // The block stops a list of keys before its valid one.
        assertEquals(401, t.post("/api/getjwt", null, keys("nope", "nope", t.key("api_server"))).status());
        // With max_attempts at 2, the bad keys of the request before have used up the allowance,
        // so even a lone valid key now gets 429.
        TestServer.Reply blocked = t.post("/api/getjwt", null, "{\"key\":\"" + t.key("api_server") + "\"}");
        assertEquals(429, blocked.status(), blocked.body());
        assertTrue(blocked.body().contains("Too many failed attempts"), blocked.body());
        // Requests without a token also get 429 now, and the next one shows, by its message, that
        // the 5-per-minute API limit is what refuses it.
        assertEquals(429, t.get("/api/server/info", null).status());
        TestServer.Reply limited = t.get("/api/server/info", null);
        assertEquals(429, limited.status(), limited.body());
        assertTrue(limited.body().contains("API rate limit exceeded"), limited.body());
    }
}
