// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    /** The online player, or null. */
    Player getPlayer();
    boolean hasPlayedBefore();
    boolean isOp();
    void setOp(boolean value);
    boolean isWhitelisted();
    void setWhitelisted(boolean value);
    /** Banned in the server's name ban list. */
    boolean isBanned();
    int getStatistic(Statistic statistic);
    int getStatistic(Statistic statistic, Material material);
    int getStatistic(Statistic statistic, EntityType entityType);
}
