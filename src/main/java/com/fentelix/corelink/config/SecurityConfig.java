/*
 * Copies the IP whitelist settings, brute-force limits and API rate limit out of an already loaded
 * security configuration into public fields, and answers whether an IP is listed globally or for a
 * scope. Values are read once in the constructor, so a reloaded configuration needs a new
 * instance.
 */
package com.fentelix.corelink.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public class SecurityConfig {

    public boolean ipWhitelistEnabled;
    public List<String> globalWhitelist = new ArrayList<>();
    public Map<String, List<String>> taskWhitelist = new HashMap<>();
    public int bruteForceDelayMs;
    public int bruteForceMaxAttempts;
    public int bruteForceBlockSeconds;
    public int apiRequestsPerMinute;

    public SecurityConfig(FileConfiguration sec) {
        this.ipWhitelistEnabled = sec.getBoolean("ip_whitelist_enabled", false);
        this.globalWhitelist = sec.getStringList("global_whitelist");
        // Blank list entries are dropped before any lookup.
        this.globalWhitelist.removeIf(String::isEmpty);

        // Only these scopes are read into taskWhitelist.
        List<String> scopes = Arrays.asList("chat_ws", "console_ws", "stats_public_ws",
                "stats_private_ws", "api_server", "api_action", "api_console", "api_players");
        for (String scope : scopes) {
            this.taskWhitelist.put(scope, sec.getStringList("task_whitelist." + scope));
        }

        this.bruteForceDelayMs = sec.getInt("brute_force.delay_ms", 100);
        this.bruteForceMaxAttempts = sec.getInt("brute_force.max_attempts", 5);
        this.bruteForceBlockSeconds = sec.getInt("brute_force.block_duration_seconds", 300);
        this.apiRequestsPerMinute = sec.getInt("rate_limit.api_requests_per_minute", 100);
    }

    public boolean isGloballyWhitelisted(String ip) {
        return globalWhitelist.contains(ip);
    }

    public boolean isTaskWhitelisted(String ip, String scope) {
        // Matching is exact string equality; a scope outside the list above gets an empty list and
        // so returns false.
        List<String> ips = taskWhitelist.getOrDefault(scope, Collections.emptyList());
        return ips.contains(ip);
    }
}
