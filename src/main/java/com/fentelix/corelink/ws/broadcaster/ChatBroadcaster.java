/*
 * Builds chat-channel JSON packets (chat lines, other player events and punishments) and sends
 * them to every session holding the CHAT_WS scope. Each packet has channel, event, a timestamp in
 * epoch seconds and a data map. broadcastPunishment keeps the last key and time in fields to skip
 * quick repeats. broadcastIncoming goes the other way, showing text from outside in the server's
 * own chat.
 */
package com.fentelix.corelink.ws.broadcaster;

import com.fentelix.corelink.model.PermissionScope;
import com.fentelix.corelink.util.JsonUtil;
import com.fentelix.corelink.util.ThreadUtil;
import com.fentelix.corelink.ws.WebSocketRegistry;
import com.fentelix.corelink.ws.WebSocketSession;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;

public class ChatBroadcaster {

    private final WebSocketRegistry registry;

    public ChatBroadcaster() {
        this.registry = WebSocketRegistry.get();
    }

    public void broadcastChat(String playerName, String uuid, String message) {
        Map<String, Object> packet = new HashMap<>();
        packet.put("channel", "chat");
        packet.put("event", "chat");
        // Seconds, not milliseconds, as in the other broadcasters' packets.
        packet.put("timestamp", System.currentTimeMillis() / 1000L);
        Map<String, Object> data = new HashMap<>();
        data.put("player", playerName);
        data.put("uuid", uuid);
        data.put("message", message);
        packet.put("data", data);
        send(JsonUtil.toJson(packet));
    }

    public void broadcastEvent(String event, String playerName, String uuid, String detail) {
        Map<String, Object> packet = new HashMap<>();
        packet.put("channel", "chat");
        packet.put("event", event);
        packet.put("timestamp", System.currentTimeMillis() / 1000L);
        Map<String, Object> data = new HashMap<>();
        data.put("player", playerName);
        data.put("uuid", uuid);
        // With a null detail the data map has no message key at all, instead of a JSON null.
        if (detail != null) data.put("message", detail);
        packet.put("data", data);
        send(JsonUtil.toJson(packet));
    }

    /**
     * Shared by every caller of this instance. Only the last punishment is remembered, so the
     * repeat check compares against that single one.
     */
    private String lastPunishmentKey = "";
    private long lastPunishmentTime = 0;

    public void broadcastPunishment(String action, String player, String uuid, String actor, String reason, String duration) {
        String key = action + ":" + (uuid != null ? uuid : player);
        // Skips a repeat only when both the key and the time window match. For example,
        // "ban:<uuid>" sent twice 400 ms apart is sent once, but sending it, then "kick:<uuid>",
        // then "ban:<uuid>" again sends all three, because the key changed between them.
        if (System.currentTimeMillis() - lastPunishmentTime < 1000 && key.equals(lastPunishmentKey)) {
            return; // Skip the same action for the same player within one second
        }
        lastPunishmentKey = key;
        lastPunishmentTime = System.currentTimeMillis();

        Map<String, Object> packet = new HashMap<>();
        packet.put("channel", "chat");
        packet.put("event", "punishment");
        packet.put("timestamp", System.currentTimeMillis() / 1000L);
        Map<String, Object> data = new HashMap<>();
        data.put("action", action);
        data.put("player", player);
        if (uuid != null) data.put("uuid", uuid);
        data.put("actor", actor);
        data.put("reason", reason);
        if (duration != null && !duration.isEmpty()) data.put("duration", duration);
        packet.put("data", data);
        send(JsonUtil.toJson(packet));
    }

    public void broadcastIncoming(String tag, String sender, String message, Server server) {
        // Every "&" becomes "§", the section sign Minecraft reads as a colour code. Player text in
        // sender and message is not changed, so any "§" it holds also takes effect.
        String formattedTag = tag.replace("&", "§");
        String formatted = formattedTag + " §f" + sender + "§7» §r" + message;
        // broadcastMessage is handed to ThreadUtil.sync to run there, so the message is not sent
        // from the calling thread.
        ThreadUtil.sync(() -> server.broadcastMessage(formatted));
    }

    private void send(String json) {
        // The scope filter is taken again on every send, so a newly connected subscriber gets the
        // next packet.
        for (WebSocketSession session : registry.withScope(PermissionScope.CHAT_WS)) {
            session.send(json);
        }
    }
}
