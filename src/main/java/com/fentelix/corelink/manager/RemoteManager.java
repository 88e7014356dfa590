/*
 * Talks to a remote HTTP service on background threads to fetch update status, post heartbeats and
 * post error reports. Every call goes through sendRequest, which adds the configured secret-key
 * header and returns the body only for a 2xx reply, otherwise null. An update check parses the
 * reply into latestVersion and criticalUpdate, which the two getters expose. When either value
 * changes, notifyAdmins moves back to the main server thread to message operators and the console.
 * Both fields are written from the async update-check thread and read from other threads.
 */
package com.fentelix.corelink.manager;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.util.HWIDUtil;
import com.fentelix.corelink.util.JsonUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class RemoteManager
{
    private final CoreLinkPlugin plugin;

    /**
     * Starts false and changes only when processUpdateResponse parses a reply successfully;
     * isIsolated reports this value.
     */
    private boolean criticalUpdate = false;
    /**
     * Baseline that a fetched "latest" value is compared against to decide whether admins are
     * notified.
     */
    private String latestVersion = "1.0.0";
    /**
     * Computed once from the plugin data folder and sent with each heartbeat and error report.
     */
    private final String hwid;
    private final String remoteUrl;
    private final String secretKey;

    private static final String MASTER_KEY = "YOUR_SECRET_KEY";


    private static final String CLOUDFLARE_URL = "https://api.corelink.example/v1";
    private static final String FIREBASE_URL = "https://your-project-id.firebaseio.com/status.json";

    /**
     * URL and secret key are read from config once here, so they stay fixed for the life of this
     * instance.
     */
    public RemoteManager(CoreLinkPlugin plugin)
    {
        this.plugin = plugin;
        this.hwid = HWIDUtil.getID(plugin.getDataFolder());
        this.remoteUrl = plugin.getConfigManager().getConfig().getString("remote.url", CLOUDFLARE_URL);
        this.secretKey = plugin.getConfigManager().getConfig().getString("remote.secret_key", MASTER_KEY);
    }

    public boolean isIsolated()
    {
        return criticalUpdate;
    }

    public String getLatestVersion()
    {
        return latestVersion;
    }

    /**
     * Fire-and-forget with no retry: a null reply (non-2xx status or failed request) or any
     * exception leaves the stored version and flag unchanged.
     */
    public void startUpdateCheck()
    {
        CompletableFuture.runAsync(() ->
        {
            try
            {
                String response = sendRequest(remoteUrl + "/check", "GET", null);
                if (response == null) return;

                processUpdateResponse(response);
            }
            catch (Exception ignored) {}
        });
    }

    /**
     * The reply is discarded, so a failed heartbeat is silent and nothing is retried.
     */
    public void sendHeartbeat()
    {
        CompletableFuture.runAsync(() ->
        {
            Map<String, Object> data = new HashMap<>();
            data.put("hwid", hwid);
            data.put("mcPort", Bukkit.getPort());
            data.put("apiPort", plugin.getConfigManager().getApiPort());
            data.put("version", plugin.getDescription().getVersion());

            sendRequest(remoteUrl + "/heartbeat", "POST", JsonUtil.toJson(data));
        });
    }

    public void reportError(Throwable t)
    {
        CompletableFuture.runAsync(() ->
        {
            // Renders the full stack trace, including causes, as text so it can travel as one JSON
            // string.
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));

            Map<String, Object> data = new HashMap<>();
            data.put("hwid", hwid);
            data.put("stacktrace", sw.toString());
            data.put("version", plugin.getDescription().getVersion());

            sendRequest(remoteUrl + "/log", "POST", JsonUtil.toJson(data));
        });
    }

    /**
     * Expects a "latest" string and a "critical" boolean. If either is missing or has the wrong
     * type, the cast, unboxing or equals throws before any field is assigned, so the state is
     * never half-updated.
     */
    private void processUpdateResponse(String json)
    {
        try
        {
            Map<?, ?> map = JsonUtil.fromJson(json, Map.class);
            String newLatest = (String) map.get("latest");
            boolean newCritical = (Boolean) map.get("critical");

            // Example: stored "1.0.0"/false and reply "1.1.0"/false gives changed=true and
            // lifted=false.
            boolean changed = !newLatest.equals(latestVersion) || newCritical != criticalUpdate;
            // Must be computed before criticalUpdate is overwritten, because it needs the old
            // flag.
            boolean lifted = criticalUpdate && !newCritical;

            latestVersion = newLatest;
            criticalUpdate = newCritical;

            if (changed)
            {
                notifyAdmins(lifted);
            }
        }
        catch (Exception ignored) {}
    }

    private void notifyAdmins(boolean lifted)
    {
        // Player and console messaging is scheduled on the main server thread. The task reads
        // criticalUpdate and latestVersion when it runs, not when it is scheduled.
        Bukkit.getScheduler().runTask(plugin, () ->
        {
            String currentVersion = plugin.getDescription().getVersion();
            List<String> broadcastLines = new ArrayList<>();

            // Critical takes precedence over the version comparison. The last branch prints the
            // "lockdown lifted" text only when the flag went from true to false and the running
            // version equals the latest; any other change prints nothing.
            if (criticalUpdate)
            {
                broadcastLines.add("§8§m                                                ");
                broadcastLines.add("§8[§bCoreLink§8] §4§lCRITICAL SECURITY ALERT");
                broadcastLines.add("§8 » §cGlobal Lockdown has been engaged by the administrator.");
                broadcastLines.add("§8 » §7All external API connections & WebSockets are §cfrozen§7.");
                broadcastLines.add("§8 » §cACTION REQUIRED: §7Update to §av" + latestVersion + " §7immediately.");
                broadcastLines.add("§8§m                                                ");
            }
            else if (!currentVersion.equals(latestVersion))
            {
                broadcastLines.add("§8§m                                                ");
                broadcastLines.add("§8[§bCoreLink§8] §6§lNEW UPDATE AVAILABLE §7(§ev" + latestVersion + "§7)");
                broadcastLines.add("§8 » §7You are currently running version §cv" + currentVersion + "§7.");
                broadcastLines.add("§8 » §7Please download the latest stable build from the dashboard.");
                broadcastLines.add("§8§m                                                ");
            }
            else if (lifted)
            {
                broadcastLines.add("§8§m                                                ");
                broadcastLines.add("§8[§bCoreLink§8] §a§lSYSTEMS NORMAL");
                broadcastLines.add("§8 » §7The Global Lockdown has been lifted.");
                broadcastLines.add("§8 » §7External connections are now secured and operating.");
                broadcastLines.add("§8§m                                                ");
            }

            // Only operators get the lines, while the console always gets them too; an empty list
            // sends nothing to anyone.
            for (Player player : Bukkit.getOnlinePlayers())
            {
                if (player.isOp())
                {
                    for (String line : broadcastLines) player.sendMessage(line);
                }
            }

            ConsoleCommandSender console = Bukkit.getConsoleSender();
            for (String line : broadcastLines) console.sendMessage(line);
        });
    }

    private String sendRequest(String urlStr, String method, String body)
    {
        try
        {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // Connect and read each give up after 5 seconds, and the failure is reported as null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            conn.setRequestProperty("X-CoreLink-Secret-Key", secretKey);
            // The secret header and JSON content type are sent on every request, including GETs
            // without a body.
            conn.setRequestProperty("Content-Type", "application/json");

            // A null body (the GET update check) opens no output stream; the POST callers always
            // pass JSON.
            if (body != null)
            {
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream())
                {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            // Non-2xx replies return null without reading the error stream, so callers see them
            // the same way as a network failure.
            if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300)
            {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream())))
                {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined without separators, so newlines in the reply are dropped.
                    while ((line = br.readLine()) != null)
                    {
                        sb.append(line);
                    }
                    return sb.toString();
                }
            }
            return null;
        }
        catch (Exception e)
        {
            // Malformed URLs, timeouts and I/O errors all collapse to null.
            return null;
        }
    }
}
