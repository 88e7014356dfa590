/*
 * A mutable holder for one connection's session id, remote IP, granted permission scopes and
 * connection time, all set by the constructor.
 */
package com.fentelix.corelink.model;

import java.util.List;

public class ConnectionInfo {
    public String sessionId;
    public String remoteIp;
    public List<PermissionScope> scopes;
    public long connectedAt;

    public ConnectionInfo(String sessionId, String remoteIp, List<PermissionScope> scopes, long connectedAt) {
        this.sessionId = sessionId;
        this.remoteIp = remoteIp;
        this.scopes = scopes;
        this.connectedAt = connectedAt;
    }
}
