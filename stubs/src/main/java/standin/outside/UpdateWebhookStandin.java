package standin.outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for two outside servers CoreLink talks to: the update server (config.yml remote.url,
 * GET /v1/check, POST /v1/heartbeat and /v1/log) and the Discord webhook (config.yml webhook.url,
 * any other POST). Listens on 127.0.0.1 only.
 *
 * <pre>java -cp server-standin-1.0.0-server.jar standin.outside.UpdateWebhookStandin &lt;port&gt; &lt;latest&gt; &lt;critical&gt;</pre>
 */
public class UpdateWebhookStandin {

    private final HttpServer server;
    private final List<String> received = new ArrayList<>();

    private UpdateWebhookStandin(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        UpdateWebhookStandin s = start(Integer.parseInt(args[0]), args[1], Boolean.parseBoolean(args[2]));
        System.out.println("Update/webhook stand-in on http://127.0.0.1:" + s.port()
                + " (check: latest=" + args[1] + ", critical=" + Boolean.parseBoolean(args[2]) + ")");
    }

    /** Port 0 picks a free port; see port(). */
    public static UpdateWebhookStandin start(int port, String latest, boolean critical) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        UpdateWebhookStandin s = new UpdateWebhookStandin(server);
        String check = "{\"latest\":\"" + latest + "\",\"critical\":" + critical + "}";
        server.createContext("/", exchange -> s.handle(exchange, check));
        server.start();
        return s;
    }

    private void handle(HttpExchange exchange, String check) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = method + " " + path + (body.isEmpty() ? "" : " " + body);
        synchronized (received) {
            received.add(line);
        }
        System.out.println(line);

        if (method.equals("GET") && path.equals("/v1/check")) {
            byte[] out = check.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } else if (method.equals("POST")) {
            // Discord answers a webhook post with 204 No Content.
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every request so far, oldest first, as "METHOD path body". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
