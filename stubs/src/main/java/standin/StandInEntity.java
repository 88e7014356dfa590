// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

/** A non-player entity in a world (spawned with the console verb "spawn"). */
public abstract class StandInEntity implements Entity {
    private final StandInServer server;
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private Location location;
    private int freezeTicks;

    StandInEntity(StandInServer server, EntityType type, Location location) {
        this.server = server;
        this.type = type;
        this.location = location.clone();
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public int getMaxFreezeTicks() { return 140; }
    @Override public void setFreezeTicks(int ticks) { this.freezeTicks = ticks; }
    @Override public String getName() { return type.name().charAt(0) + type.name().substring(1).toLowerCase(); }
    @Override public void sendMessage(String message) {}
    @Override public void sendMessage(Component message) {}
    @Override public boolean hasPermission(String permission) { return false; }
    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean value) {}
    @Override public Server getServer() { return server; }

    @Override
    public boolean teleport(Location target) {
        StandInWorld from = (StandInWorld) getWorld();
        this.location = target.clone();
        if (from != target.getWorld()) {
            from.entities.remove(this);
            ((StandInWorld) target.getWorld()).entities.add(this);
        }
        return true;
    }

    /** A mob. */
    static final class Mob extends StandInEntity implements LivingEntity {
        private double health = 20;

        Mob(StandInServer server, EntityType type, Location location) { super(server, type, location); }

        @Override public double getHealth() { return health; }
        /**
         * No range check here; Paper throws IllegalArgumentException for health below 0 or above
         * the maximum.
         */
        @Override public void setHealth(double health) { this.health = health; }
        /**
         * Fixed at 20 for every mob type, while Paper reads the mob's max health attribute, which
         * differs by type.
         */
        @Override public double getMaxHealth() { return 20; }
        /**
         * Always null here; Paper gives the player who last killed the mob.
         */
        @Override public Player getKiller() { return null; }
    }

    /** An arrow in flight, shot by a player (console verb "player shoot"). */
    static final class Arrow extends StandInEntity implements Projectile {
        private final ProjectileSource shooter;

        Arrow(StandInServer server, StandInPlayer shooter) {
            super(server, EntityType.ARROW, shooter.getLocation());
            this.shooter = shooter;
        }

        @Override public ProjectileSource getShooter() { return shooter; }
    }

    /** An item lying on the ground. */
    static final class Dropped extends StandInEntity implements Item {
        Dropped(StandInServer server, Location location) {
            super(server, EntityType.ITEM, location);
        }

    }
}
