// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.event.server;

import java.net.InetAddress;

/** Fired when a client asks for the server-list entry. */
public class ServerListPingEvent extends ServerEvent {
    private final InetAddress address;
    private String motd;
    private int numPlayers;
    private int maxPlayers;

    public ServerListPingEvent(InetAddress address, String motd, int numPlayers, int maxPlayers) {
        super(true);
        this.address = address;
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public InetAddress getAddress() { return address; }
    public String getMotd() { return motd; }
    public void setMotd(String motd) { this.motd = motd; }
    public int getNumPlayers() { return numPlayers; }
    protected void setNumPlayersValue(int numPlayers) { this.numPlayers = numPlayers; }
    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }
}
