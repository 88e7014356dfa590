/*
 * Turns a chat action from a WebSocket client into a server-wide broadcast. Sender, tag and
 * message are read with defaults, "&" codes in the tag become "§" codes, and the broadcast is
 * queued onto the server's main thread.
 */
package com.fentelix.corelink.ws.handlers;

import com.google.gson.JsonObject;
import com.fentelix.corelink.CoreLinkPlugin;

import org.bukkit.Bukkit;

public class ChatSocketHandler {

    public static void handleOutbound(JsonObject json) {
        // Formato esperado: {"action": "chat", "sender": "ExternalPlayer", "message": "Hello!", "tag": "[Discord]"}
        String sender = json.has("sender") ? json.get("sender").getAsString() : "Unknown";
        String tag = json.has("tag") ? json.get("tag").getAsString() : "§7[External]";
        String msg = json.has("message") ? json.get("message").getAsString() : "";
        
        // Only the tag is translated, so "&" inside the sender or message stays literal.
        String formattedTag = tag.replace("&", "§");
        String formatted = formattedTag + " §f" + sender + "§7» §r" + msg;

        // runTask queues the broadcast for the main server thread, since this is called from the
        // Netty channel thread.
        Bukkit.getScheduler().runTask(CoreLinkPlugin.getInstance(), () -> {
            Bukkit.broadcastMessage(formatted);
        });
    }
}
