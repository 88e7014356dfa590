/*
 * A mutable holder for token claims: id, bound IP, scopes, issue and expiry times, and a refresh
 * flag. The empty constructor leaves every field at its default.
 */
package com.fentelix.corelink.model;

import java.util.List;

public class JwtPayload {
    public String jti;
    public String bindIp;
    public List<PermissionScope> scopes;
    public long issuedAt;
    public long expiresAt;
    public boolean isRefresh;

    public JwtPayload() {}

    public JwtPayload(String jti, String bindIp, List<PermissionScope> scopes, long issuedAt, long expiresAt, boolean isRefresh) {
        this.jti = jti;
        this.bindIp = bindIp;
        this.scopes = scopes;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.isRefresh = isRefresh;
    }
}
