// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.permissions.Permissible;

public interface Player extends HumanEntity, OfflinePlayer, Permissible {
    String getDisplayName();
    InetSocketAddress getAddress();
    int getPing();
    String getClientBrandName();
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void kickPlayer(String message);
    void kick(Component message);
    void kick();
    int getLevel();
    void setLevel(int level);
    float getExp();
    float getWalkSpeed();
    void setWalkSpeed(float value);
    float getFlySpeed();
    void setFlySpeed(float value);
}
