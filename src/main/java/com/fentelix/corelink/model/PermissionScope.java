/*
 * Lists the permission scopes, and pairs each one with a lowercase text key.
 */
package com.fentelix.corelink.model;

public enum PermissionScope {
    CHAT_WS("chat_ws"),
    CONSOLE_WS("console_ws"),
    STATS_PUBLIC_WS("stats_public_ws"),
    STATS_PRIVATE_WS("stats_private_ws"),
    API_SERVER("api_server"),
    API_ACTION("api_action"),
    API_CONSOLE("api_console"),
    API_PLAYERS("api_players");

    private final String key;

    PermissionScope(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Looks up a scope by key, ignoring case, so "CHAT_WS" and "chat_ws" both give CHAT_WS. An
     * unknown key or a null key returns null.
     */
    public static PermissionScope fromKey(String key) {
        for (PermissionScope scope : values()) {
            if (scope.key.equalsIgnoreCase(key)) {
                return scope;
            }
        }
        return null;
    }
}
