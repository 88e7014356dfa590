/*
 * Sends embed messages to a Discord webhook without blocking callers. Callers build a JSON payload
 * through queueEmbed, or through the category filters in queueApiEmbed and queueWsEmbed, and put
 * it on an in-memory queue. One background worker takes each payload in order, POSTs it to the
 * configured URL and waits a second before the next. The worker starts only from the constructor,
 * and only when the config enables it and gives a usable URL. stop() clears the running flag that
 * queueEmbed and the worker loop both check.
 */
package com.fentelix.corelink.webhook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fentelix.corelink.CoreLinkPlugin;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;

public class WebhookManager {

    private final CoreLinkPlugin plugin;
    private final boolean enabled;
    private final String webhookUrl;
    private final List<String> pingUsers;

    /**
     * Unbounded queue handing payloads from caller threads to the single worker; offer always
     * succeeds, so nothing is dropped for lack of room.
     */
    private final BlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
    private Thread workerThread;
    /**
     * Volatile so the worker sees stop() from another thread. Once cleared, it is never set again,
     * so a stopped manager accepts no new payloads.
     */
    private volatile boolean running = true;

    /**
     * Enabled, URL and ping list are read from config once here, so later config changes have no
     * effect on this instance.
     */
    public WebhookManager(CoreLinkPlugin plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfigManager().isWebhookEnabled();
        this.webhookUrl = plugin.getConfigManager().getWebhookUrl();
        this.pingUsers = plugin.getConfigManager().getWebhookPings();

        // A null or empty URL, or one still holding the "YOUR_DISCORD" marker text, leaves
        // workerThread null. queueEmbed then drops every payload.
        if (enabled && webhookUrl != null && !webhookUrl.isEmpty() && !webhookUrl.contains("YOUR_DISCORD")) {
            startWorker();
            plugin.getLoggerService().success("Discord Webhook integration enabled.");
        }
    }

    /**
     * interrupt wakes the worker if it is blocked in take() or sleep, so it can see running is
     * false and leave the loop.
     */
    public void stop() {
        running = false;
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

    /**
     * Payloads are sent one at a time in queue order. The one-second pause follows each post that
     * returns normally, and a send that throws is logged and skips the pause.
     */
    private void startWorker() {
        workerThread = new Thread(() -> {
            while (running) {
                try {
                    JsonObject payload = queue.take();
                    sendToDiscord(payload);
                    // Wait one second between webhook posts
                    Thread.sleep(1000); 
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, and the while check then ends the loop when
                    // stop() has cleared running.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    plugin.getLoggerService().error("Webhook dispatch failed: " + e.getMessage());
                }
            }
        });
        // Daemon, so a worker still waiting on the queue does not keep the JVM alive at shutdown.
        workerThread.setDaemon(true);
        workerThread.setName("CoreLink-Webhook-Worker");
        workerThread.start();
    }

    /**
     * Category and route are lowercased before the config check, so matching ignores case. A null
     * route is passed through as null, but category must not be null.
     */
    public void queueApiEmbed(String category, String route, String title, String description, String colorHex) {
        if (plugin.getConfigManager().shouldPingApi(category.toLowerCase(), route != null ? route.toLowerCase() : null)) {
            queueEmbed(title, description, colorHex);
        }
    }

    public void queueWsEmbed(String category, String title, String description, String colorHex) {
        if (plugin.getConfigManager().shouldPingWs(category.toLowerCase())) {
            queueEmbed(title, description, colorHex);
        }
    }

    public void queueEmbed(String title, String description, String colorHex) {
        // Nothing is queued when the worker was never started, as nothing would drain it.
        if (!enabled || !running || workerThread == null) return;

        // colorHex must be hex digits with an optional "#". "#FF0000" becomes 16711680, and
        // anything else makes parseInt throw to the caller before anything is queued.
        int colorInt = Integer.parseInt(colorHex.replace("#", ""), 16);

        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        embed.addProperty("color", colorInt);
        
        JsonObject footer = new JsonObject();
        // Bukkit.getName() adds the server implementation's name to the footer text.
        footer.addProperty("text", "CoreLink by Jane Doe • " + Bukkit.getName());
        embed.add("footer", footer);

        JsonArray embedsArray = new JsonArray();
        embedsArray.add(embed);

        JsonObject payload = new JsonObject();
        payload.add("embeds", embedsArray);

        // Each configured ping is joined with a space into the message content, so the mentions go
        // outside the embed.
        if (pingUsers != null && !pingUsers.isEmpty()) {
            StringBuilder pings = new StringBuilder();
            for (String ping : pingUsers) {
                pings.append(ping).append(" ");
            }
            payload.addProperty("content", pings.toString().trim());
            
            // allowed_mentions with parse ["users", "roles"] lets the webhook resolve user and
            // role mentions in the content.
            JsonObject allowedMentions = new JsonObject();
            JsonArray parseArray = new JsonArray();
            parseArray.add("users");
            parseArray.add("roles");
            allowedMentions.add("parse", parseArray);
            payload.add("allowed_mentions", allowedMentions);
        }

        queue.offer(payload);
    }

    /**
     * Opens a new connection for each payload and sends the JSON as a UTF-8 body.
     */
    private void sendToDiscord(JsonObject payload) throws Exception {
        URL url = URI.create(webhookUrl).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", "CoreLink-Plugin");
        conn.setDoOutput(true);

        String json = payload.toString();
        try (OutputStream os = conn.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }

        // getResponseCode waits for the reply. A non-2xx code is only logged and does not throw,
        // so the worker still pauses and goes on.
        int responseCode = conn.getResponseCode();
        if (responseCode < 200 || responseCode >= 300) {
            plugin.getLoggerService().error("Discord webhook returned HTTP " + responseCode);
        }
        conn.disconnect();
    }
}
