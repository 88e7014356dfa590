/*
 * Sends an announcement in chat to the whole server and also shows it as a title to each online
 * player. The text is trimmed and its & color codes are translated first. Null or blank messages
 * are dropped.
 */
package com.fentelix.corelink.manager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class BroadcastManager {

    public void broadcast(String message) {
        if (message == null || message.trim().isEmpty()) return;

        String colored = color(message.trim());

        Bukkit.broadcast(Component.text(colored));

        // Also show the message as a title to every online player
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendTitle(colored, "", 10, 80, 20);
        }
    }

    public void broadcastWithTag(String tag, String message) {
        // A tag is added in front with a single space only when it is non-null and non-empty;
        // otherwise the message is sent unchanged.
        String fullMsg = tag != null && !tag.isEmpty() ? tag + " " + message : message;
        broadcast(fullMsg);
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
