/*
 * Public server info, plus player data reused from ServerStats.
 */
package com.fentelix.corelink.model;

public class PublicStats {
    public ServerData server;
    public ServerStats.PlayersData players;

    public static class ServerData {
        public long uptime;
        public String version;
        public String software;
    }
}
