// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** A player as the server knows him whether online or not (found by name or UUID). */
public class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final PlayerRecord record;

    StandInOfflinePlayer(StandInServer server, PlayerRecord record) {
        this.server = server;
        this.record = record;
    }

    @Override public String getName() { return record.name; }
    @Override public UUID getUniqueId() { return record.uuid; }
    @Override public boolean isOnline() { return server.getPlayer(record.uuid) != null; }
    @Override public Player getPlayer() { return server.getPlayer(record.uuid); }
    @Override public boolean hasPlayedBefore() { return server.datFile(record.uuid).exists(); }
    @Override public boolean isOp() { return server.isOp(record.uuid); }
    @Override public void setOp(boolean value) { server.setOp(record.uuid, record.name, value); }
    @Override public boolean isWhitelisted() { return server.isWhitelisted(record.uuid); }
    @Override public void setWhitelisted(boolean value) { server.setWhitelisted(record.uuid, record.name, value); }
    @Override public boolean isBanned() { return record.name != null && server.nameBans.isBanned(record.name); }
    @Override public int getStatistic(Statistic statistic) { return record.get(statistic, null); }
    @Override public int getStatistic(Statistic statistic, Material material) { return record.get(statistic, material); }
    @Override public int getStatistic(Statistic statistic, EntityType entityType) { return record.get(statistic, entityType); }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInOfflinePlayer p && p.record.uuid.equals(record.uuid);
    }

    @Override
    public int hashCode() { return record.uuid.hashCode(); }

    @Override
    public String toString() { return "StandInOfflinePlayer{name=" + record.name + ", uuid=" + record.uuid + "}"; }
}
