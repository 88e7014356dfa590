package com.fentelix.corelink.security;

import com.fentelix.corelink.config.SecurityConfig;
import com.fentelix.corelink.model.PermissionScope;

/**
 * IP 화이트리스트 판단 로직.
 */
public class IPWhitelistManager {
    private final SecurityConfig config;

    public IPWhitelistManager(SecurityConfig config) {
        this.config = config;
    }

    /**
     * 해당 IP가 접근 허용된 IP인지 판단합니다.
     */
    public boolean isAllowed(String ip, PermissionScope scope) {
        // When the whitelist is off, every IP is allowed, whatever the scope.
        if (!config.ipWhitelistEnabled) return true;
        if (config.isGloballyWhitelisted(ip)) return true;
        // With a null scope, only the global list is checked.
        if (scope != null && config.isTaskWhitelisted(ip, scope.getKey())) return true;
        return false;
    }

    /**
     * 전역 화이트리스트만 확인합니다.
     */
    public boolean isAllowedGlobal(String ip) {
        // This checks the global list only; per-scope entries are never consulted. When the
        // whitelist is off, no IP is on it.
        if (!config.ipWhitelistEnabled) return false;
        return config.isGloballyWhitelisted(ip);
    }

    public boolean isEnabled() {
        return config.ipWhitelistEnabled;
    }
}
