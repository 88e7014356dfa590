/*
 * Keeps one API key per permission scope in a YAML file and answers whether a presented key
 * matches a scope. The constructor loads the file, generates a "uuid.secret" key for every scope
 * whose entry is missing or empty, and saves the file only when at least one key was generated.
 * After that the in-memory map is the only source used by validateKey and resolveScope; the file
 * is not reread.
 */
package com.fentelix.corelink.security;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.model.PermissionScope;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

public class KeyManager {

    private static final Logger LOG = CoreLinkPlugin.getInstance().getLogger();

    private static final SecureRandom RANDOM = new SecureRandom();

    private final File keyFile;
    /** scope → "uuid.secret" 형식의 API 키 */
    private final Map<PermissionScope, String> keys = new EnumMap<>(PermissionScope.class);

    // key.yml에 저장할 키 이름 (scope 별)
    private static final Map<PermissionScope, String> SCOPE_YML_KEY = new EnumMap<>(PermissionScope.class);
    static {
        // These strings are the YAML paths under which each scope's key is stored.
        SCOPE_YML_KEY.put(PermissionScope.CHAT_WS,           "chat_ws_private_key");
        SCOPE_YML_KEY.put(PermissionScope.CONSOLE_WS,        "console_ws_private_key");
        SCOPE_YML_KEY.put(PermissionScope.STATS_PUBLIC_WS,   "stats_public_ws_private_key");
        SCOPE_YML_KEY.put(PermissionScope.STATS_PRIVATE_WS,  "stats_private_ws_private_key");
        SCOPE_YML_KEY.put(PermissionScope.API_SERVER,        "api_server_private_key");
        SCOPE_YML_KEY.put(PermissionScope.API_ACTION,        "api_action_private_key");
        SCOPE_YML_KEY.put(PermissionScope.API_CONSOLE,       "api_console_private_key");
        SCOPE_YML_KEY.put(PermissionScope.API_PLAYERS,       "api_players_private_key");
    }

    public KeyManager(File keyFile) {
        this.keyFile = keyFile;
        loadOrGenerate();
    }

    // -----------------------------------------------------------------------
    // 초기화
    // -----------------------------------------------------------------------

    private void loadOrGenerate() {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(keyFile);
        boolean changed = false;

        for (PermissionScope scope : PermissionScope.values()) {
            String ymlKey = SCOPE_YML_KEY.get(scope);
            // The empty default makes an absent entry and an empty one take the same branch.
            String stored = yml.getString(ymlKey, "");

            if (stored == null || stored.isEmpty()) {
                // 키가 없으면 새로 생성하여 저장
                String generated = UUID.randomUUID() + "." + generate256BitSecret();
                keys.put(scope, generated);
                yml.set(ymlKey, generated);
                changed = true;
                LOG.info("[CoreLink] Generated new key for scope: " + scope.getKey());
            } else {
                keys.put(scope, stored);
            }
        }

        if (changed) {
            try {
                yml.save(keyFile);
            } catch (IOException e) {
                // If saving fails, the new keys still work for this run, but the next load finds
                // no stored value and generates different ones.
                LOG.severe("[CoreLink] Failed to save key.yml: " + e.getMessage());
            }
        }
    }

    // -----------------------------------------------------------------------
    // 검증
    // -----------------------------------------------------------------------

    /**
     * 키 문자열이 주어진 scope에 유효한지 확인합니다.
     */
    public boolean validateKey(String rawKey, PermissionScope scope) {
        if (rawKey == null) return false;
        // Exact, case-sensitive match; a scope with no stored key gives null, which never equals a
        // string.
        return rawKey.equals(keys.get(scope));
    }

    /**
     * 주어진 rawKey에 해당하는 scope를 반환합니다 (일치 없으면 null).
     */
    public PermissionScope resolveScope(String rawKey) {
        if (rawKey == null) return null;
        // EnumMap iterates in enum declaration order, so if two scopes held the same key the
        // earlier one would be returned.
        for (Map.Entry<PermissionScope, String> entry : keys.entrySet()) {
            if (rawKey.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------
    // 유틸
    // -----------------------------------------------------------------------

    private static String generate256BitSecret() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // 32 random bytes are 256 bits; URL-safe Base64 without padding turns them into 43
        // characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

}
