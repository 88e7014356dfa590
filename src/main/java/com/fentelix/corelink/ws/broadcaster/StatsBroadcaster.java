/*
 * Sends server statistics to stats subscribers in two forms. Sessions with STATS_PUBLIC_WS get the
 * monitor's public snapshot as "public_update". Sessions with STATS_PRIVATE_WS get the private
 * snapshot as "private_update". Each snapshot is built only when at least one session holds that
 * scope. A session holding both scopes gets both packets.
 */
package com.fentelix.corelink.ws.broadcaster;

import com.fentelix.corelink.metrics.ResourceMonitor;
import com.fentelix.corelink.model.PermissionScope;
import com.fentelix.corelink.model.PublicStats;
import com.fentelix.corelink.model.ServerStats;
import com.fentelix.corelink.util.JsonUtil;
import com.fentelix.corelink.ws.WebSocketRegistry;
import com.fentelix.corelink.ws.WebSocketSession;

import java.util.HashMap;
import java.util.Map;

public class StatsBroadcaster {

    private final ResourceMonitor monitor;
    private final WebSocketRegistry registry;

    public StatsBroadcaster(ResourceMonitor monitor) {
        this.monitor = monitor;
        this.registry = WebSocketRegistry.get();
    }

    public void broadcastStats() {
        // Taken once, so the public and private packets from one call carry the same epoch-second
        // timestamp.
        long timestamp = System.currentTimeMillis() / 1000L;

        // 1. Build the public snapshot only when public subscribers exist
        boolean hasPublic = !registry.withScope(PermissionScope.STATS_PUBLIC_WS).isEmpty();
        // The registry is queried again for the send loop, so a session that joins or leaves
        // between the check and the loop is taken into account there.
        if (hasPublic) {
            PublicStats pubStats = monitor.getPublicSnapshot();
            Map<String, Object> pubPacket = new HashMap<>();
            pubPacket.put("channel", "stats");
            pubPacket.put("event", "public_update");
            pubPacket.put("timestamp", timestamp);
            // The snapshot object goes in as data and is serialised by JsonUtil along with the
            // rest of the packet.
            pubPacket.put("data", pubStats);
            
            String pubJson = JsonUtil.toJson(pubPacket);
            for (WebSocketSession session : registry.withScope(PermissionScope.STATS_PUBLIC_WS)) {
                session.send(pubJson);
            }
        }

        // 2. Build the private snapshot only when private subscribers exist
        boolean hasPrivate = !registry.withScope(PermissionScope.STATS_PRIVATE_WS).isEmpty();
        // Done after the public send, so a slow private snapshot does not hold up the public
        // subscribers.
        if (hasPrivate) {
            ServerStats privStats = monitor.getPrivateSnapshot();
            Map<String, Object> privPacket = new HashMap<>();
            privPacket.put("channel", "stats");
            privPacket.put("event", "private_update");
            privPacket.put("timestamp", timestamp);
            // The private snapshot goes only to STATS_PRIVATE_WS sessions, and never to
            // public-only subscribers.
            privPacket.put("data", privStats);

            String privJson = JsonUtil.toJson(privPacket);
            for (WebSocketSession session : registry.withScope(PermissionScope.STATS_PRIVATE_WS)) {
                session.send(privJson);
            }
        }
    }
}
