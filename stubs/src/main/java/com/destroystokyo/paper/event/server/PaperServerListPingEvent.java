// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package com.destroystokyo.paper.event.server;

import java.net.InetAddress;

import org.bukkit.event.Cancellable;
import org.bukkit.event.server.ServerListPingEvent;

/** Paper's server-list ping: also the protocol version, player count and hidden player list. */
public class PaperServerListPingEvent extends ServerListPingEvent implements Cancellable {
    /**
     * Final with no setter here, while Paper's event lets listeners change the version text
     * through setVersion.
     */
    private final String version;
    private int protocolVersion;
    private boolean hidePlayers;
    private boolean cancelled;

    public PaperServerListPingEvent(InetAddress address, String motd, int numPlayers, int maxPlayers,
                                    String version, int protocolVersion) {
        super(address, motd, numPlayers, maxPlayers);
        this.version = version;
        this.protocolVersion = protocolVersion;
    }

    public void setNumPlayers(int numPlayers) { setNumPlayersValue(numPlayers); }
    public String getVersion() { return version; }
    public int getProtocolVersion() { return protocolVersion; }
    public void setProtocolVersion(int protocolVersion) { this.protocolVersion = protocolVersion; }
    public boolean shouldHidePlayers() { return hidePlayers; }
    public void setHidePlayers(boolean hidePlayers) { this.hidePlayers = hidePlayers; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
