/*
 * Wraps one log line, with level and message, in a console-channel JSON packet with an
 * epoch-second timestamp. It sends the packet to every registered session that holds the
 * CONSOLE_WS scope.
 */
package com.fentelix.corelink.ws.broadcaster;

import com.fentelix.corelink.model.PermissionScope;
import com.fentelix.corelink.util.JsonUtil;
import com.fentelix.corelink.ws.WebSocketRegistry;
import com.fentelix.corelink.ws.WebSocketSession;

import java.util.HashMap;
import java.util.Map;

public class ConsoleBroadcaster {

    private final WebSocketRegistry registry;

    public ConsoleBroadcaster() {
        this.registry = WebSocketRegistry.get();
    }

    public void broadcastLog(String level, String message) {
        Map<String, Object> packet = new HashMap<>();
        packet.put("channel", "console");
        packet.put("event", "log");
        // Whole seconds, so log lines within the same second share one timestamp.
        packet.put("timestamp", System.currentTimeMillis() / 1000L);
        Map<String, Object> data = new HashMap<>();
        data.put("level", level);
        data.put("message", message);
        packet.put("data", data);
        send(JsonUtil.toJson(packet));
    }

    /**
     * With no CONSOLE_WS sessions the loop does nothing, but the JSON has already been built by
     * then.
     */
    private void send(String json) {
        for (WebSocketSession session : registry.withScope(PermissionScope.CONSOLE_WS)) {
            session.send(json);
        }
    }
}
