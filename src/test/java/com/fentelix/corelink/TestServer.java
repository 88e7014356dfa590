package com.fentelix.corelink;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * CoreLink enabled in the server stand-in on a temporary folder and a free port, with helpers
 * that talk to it over that port the way a client does.
 */
public class TestServer implements AutoCloseable {

    /**
     * One shared client, also used by ServerApiTest to reach the child JVM.
     */
    public static final HttpClient HTTP = HttpClient.newHttpClient();

    public final File folder;
    public final int port;
    /**
     * Replaced by each start(), so hold no older reference across a restart.
     */
    public StandInServer server;

    /** Starts CoreLink with config.yml lines added to the port (each "key: value" at top level). */
    public TestServer(String... configLines) throws Exception {
        this(Files.createTempDirectory("corelink").toFile(), configLines);
    }

    public TestServer(File folder, String... configLines) throws Exception {
        this.folder = folder;
        this.port = freePort();
        File data = dataFolder();
        data.mkdirs();
        File config = new File(data, "config.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(config);
        yml.set("port", port);
        // No update server unless a test starts one: a closed local port.
        yml.set("remote.url", "http://127.0.0.1:" + freePort() + "/v1");
        // Each line is split at its first colon. A line without one makes substring throw. The
        // value is parsed as YAML through a "v:" wrapper, so typed values keep their type. For
        // example, "websocket.heartbeat_interval_seconds: 1" sets the integer 1. Bukkit's set
        // treats the dots as nested sections.
        for (String line : configLines) {
            int colon = line.indexOf(':');
            yml.set(line.substring(0, colon).trim(), YamlConfiguration.loadConfiguration(
                    new java.io.StringReader("v:" + line.substring(colon + 1))).get("v"));
        }
        yml.save(config);
        start();
    }

    /** Starts the stand-in again on the same folder (after close). */
    public void start() throws Exception {
        // The test polls a TCP connect every 50 ms for up to 10 s and closes each socket at once.
        // Only a listening port counts as started.
        server = StandInServer.start(folder, CoreLinkPlugin.class);
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException("CoreLink is not listening", e);
                Thread.sleep(50);
            }
        }
    }

    public File dataFolder() {
        return new File(folder, "plugins/CoreLink");
    }

    public CoreLinkPlugin plugin() {
        return CoreLinkPlugin.getInstance();
    }

    /** Runs a console line and returns what was printed meanwhile, joined. */
    public String run(String line) {
        return String.join("\n", server.run(line));
    }

    public boolean await(String fragment) {
        // Waits up to 5 s for console output that contains the fragment.
        return server.awaitOutput(fragment, 5_000);
    }

    public String key(String scope) {
        // key.yml is reread on each call, so keys stay current after a restart. A missing entry
        // returns null.
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), "key.yml")).getString(scope + "_private_key");
    }

    /** An access token for one scope, e.g. "api_server". */
    public String token(String scope) throws Exception {
        // The request is sent without a bearer token. The key is put into the JSON as it stands,
        // without escaping.
        JsonObject r = post("/api/getjwt", null, "{\"key\":\"" + key(scope) + "\"}").json();
        return r.getAsJsonObject("data").get("access_token").getAsString();
    }

    public Reply get(String path, String token) throws Exception {
        return send("GET", path, token, null);
    }

    public Reply post(String path, String token, String body) throws Exception {
        return send("POST", path, token, body);
    }

    /**
     * Content-Type is always JSON, even for a GET with no body. The Authorization header is added
     * only when a token is given.
     */
    public Reply send(String method, String path, String token, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (token != null) b.header("Authorization", "Bearer " + token);
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(r.statusCode(), r.body());
    }

    /** Opens /ws and sends the handshake for the scope (e.g. "chat_ws"); returns the open client. */
    public Client socket(String scope) throws Exception {
        // The handshake is a single JSON message {"<scope>_jwt":"<token>"}. await then drops
        // everything before the first message that contains "auth".
        Client c = connect();
        String jwt = token(scope);
        c.send("{\"" + scope + "_jwt\":\"" + jwt + "\"}");
        c.await("\"auth\"");
        return c;
    }

    public Client connect() throws Exception {
        Client c = new Client();
        // The Client is both the listener and the holder of the socket, and opening must finish
        // within 5 s.
        c.ws = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws"), c).get(5, TimeUnit.SECONDS);
        return c;
    }

    @Override
    public void close() {
        // Only stops the server. The folder stays, so start() can boot it again.
        if (server != null) server.stop();
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public record Reply(int status, String body) {
        public JsonObject json() {
            // Throws if the body is not a JSON object, for example an HTML error page.
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** A WebSocket client that queues every text message it receives. */
    public static class Client implements WebSocket.Listener {
        public WebSocket ws;
        public final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
        public volatile boolean closed;
        /**
         * Collects the fragments of one text message until the last one arrives.
         */
        private final StringBuilder part = new StringBuilder();

        public void send(String text) {
            ws.sendText(text, true).join();
        }

        /** The first received message containing fragment (earlier ones are dropped); fails after 5 s. */
        public String await(String fragment) throws InterruptedException {
            return await(fragment, 5_000);
        }

        /**
         * Polls with the time left. Messages that do not match are taken off the queue and lost,
         * so later checks never see them.
         */
        public String await(String fragment, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                String m = messages.poll(left, TimeUnit.MILLISECONDS);
                if (m != null && m.contains(fragment)) return m;
            }
            throw new AssertionError("No message with " + fragment);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                messages.add(part.toString());
                part.setLength(0);
            }
            // The JDK WebSocket delivers messages only as they are requested. Without this call,
            // no further onText would come after the first one.
            webSocket.request(1);
            // Returning null tells the JDK the data may be reused at once. That is allowed here
            // because it was already copied into part.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed = true;
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // An error counts as closed too, so closed covers both normal and failed ends.
            closed = true;
        }
    }

    public static List<String> lines(String text) {
        // split drops trailing empty strings, so a trailing newline adds no blank entry.
        return List.of(text.split("\n"));
    }
}
