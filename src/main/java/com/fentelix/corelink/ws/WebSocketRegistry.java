/*
 * Process-wide registry of open WebSocket sessions, stored in a concurrent map keyed by session
 * id. Connection handling adds and removes sessions, and the broadcasters call withScope to find
 * which sessions get each message. getConnectionInfos turns the same map into ConnectionInfo
 * records.
 */
package com.fentelix.corelink.ws;

import io.netty.channel.Channel;
import com.fentelix.corelink.model.ConnectionInfo;
import com.fentelix.corelink.model.PermissionScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class WebSocketRegistry {

    /**
     * Built eagerly and reached only through get(), so every caller shares one map.
     */
    private static final WebSocketRegistry INSTANCE = new WebSocketRegistry();

    /**
     * A register call with an id that is already present replaces the older session.
     */
    private final ConcurrentHashMap<String, WebSocketSession> sessions = new ConcurrentHashMap<>();

    private WebSocketRegistry() {}

    public static WebSocketRegistry get() {
        return INSTANCE;
    }

    public void register(WebSocketSession session) {
        sessions.put(session.id, session);
    }

    public void unregister(String id) {
        sessions.remove(id);
    }

    public void unregisterByChannel(Channel channel) {
        // Matches by reference to the Netty Channel, and removes every session on that channel.
        sessions.values().removeIf(s -> s.channel == channel);
    }

    public Collection<WebSocketSession> all() {
        // A live view of the map, not a copy, so it reflects later register and unregister calls.
        return sessions.values();
    }

    /**
     * Returns a new list filled at call time, so a session registered after the call does not get
     * that broadcast.
     */
    public List<WebSocketSession> withScope(PermissionScope scope) {
        List<WebSocketSession> result = new ArrayList<>();
        for (WebSocketSession s : sessions.values()) {
            if (s.hasScope(scope)) result.add(s);
        }
        return result;
    }

    public List<ConnectionInfo> getConnectionInfos() {
        List<ConnectionInfo> infos = new ArrayList<>();
        for (WebSocketSession s : sessions.values()) {
            // getScopes gives a copy, so each info holds the scopes the session had at that
            // moment.
            infos.add(new ConnectionInfo(s.id, s.remoteIp, s.getScopes(), s.connectedAt));
        }
        return infos;
    }

    public int count() {
        return sessions.size();
    }
}
