/*
 * State of one WebSocket connection. It holds a random UUID id, the Netty channel, the client IP,
 * the connect time in epoch milliseconds, and the last pong time, which starts at connect and
 * moves forward on updatePong. It also keeps a list of permission scopes without repeats, which
 * the registry and broadcasters check before sending. send writes a text frame only while the
 * channel is active.
 */
package com.fentelix.corelink.ws;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import com.fentelix.corelink.model.PermissionScope;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebSocketSession {

    public final String id;
    public final Channel channel;
    public final String remoteIp;
    public final long connectedAt;
    /**
     * Volatile so a time set by updatePong on one thread is seen by threads reading it elsewhere.
     */
    public volatile long lastPong;

    /**
     * Copy-on-write list, so hasScope and getScopes can iterate safely while another thread adds a
     * scope.
     */
    private final List<PermissionScope> validatedScopes = new CopyOnWriteArrayList<>();

    public WebSocketSession(Channel channel, String remoteIp) {
        this.id = UUID.randomUUID().toString();
        this.channel = channel;
        this.remoteIp = remoteIp;
        this.connectedAt = System.currentTimeMillis();
        this.lastPong = System.currentTimeMillis();
    }

    public void addScope(PermissionScope scope) {
        // The contains check keeps each scope at most once, so repeated grants do not add
        // duplicates.
        if (!validatedScopes.contains(scope)) {
            validatedScopes.add(scope);
        }
    }

    public boolean hasScope(PermissionScope scope) {
        return validatedScopes.contains(scope);
    }

    /**
     * Returns a copy, so changing the result does not change this session's scopes.
     */
    public List<PermissionScope> getScopes() {
        return new ArrayList<>(validatedScopes);
    }

    public boolean isAlive() {
        return channel.isActive();
    }

    /**
     * A closed channel makes this a silent no-op. writeAndFlush is asynchronous, so a failed write
     * is not reported here.
     */
    public void send(String json) {
        if (channel.isActive()) {
            channel.writeAndFlush(new TextWebSocketFrame(json));
        }
    }

    public void updatePong() {
        this.lastPong = System.currentTimeMillis();
    }
}
