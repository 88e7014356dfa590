// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** An online player. What the server sends him is printed as "[to name] ...". */
public class StandInPlayer implements Player {
    private final StandInServer server;
    final PlayerRecord record;
    private final boolean playedBefore;
    private final InetSocketAddress address;
    private final StandInInventory inventory = new StandInInventory(41, true);
    private final StandInInventory enderChest = new StandInInventory(27, false);
    private volatile Location location;
    private volatile GameMode gameMode;
    private volatile double health = 20;
    private volatile int foodLevel = 20;
    private volatile int level;
    private volatile float exp;
    private volatile float walkSpeed = 0.2f;
    private volatile float flySpeed = 0.1f;
    private volatile int freezeTicks;
    volatile Player killer;

    StandInPlayer(StandInServer server, PlayerRecord record, boolean playedBefore, Location location, int port) {
        this.server = server;
        this.record = record;
        this.playedBefore = playedBefore;
        this.location = location;
        this.gameMode = GameMode.valueOf(record.gameMode);
        // Every player gets the loopback address with a port handed out by the server; Paper
        // reports the client's remote address.
        this.address = new InetSocketAddress("127.0.0.1", port);
    }

    /** Moves the player without any event (after a move event allowed it). */
    void setLocation(Location location) { this.location = location.clone(); }

    @Override public String getName() { return record.name; }
    @Override public UUID getUniqueId() { return record.uuid; }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Server getServer() { return server; }
    @Override public String getDisplayName() { return record.name; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public int getPing() { return 0; }
    /**
     * Always "vanilla" here; Paper returns the brand the client sent, or null before it arrives.
     */
    @Override public String getClientBrandName() { return "vanilla"; }

    @Override
    public boolean teleport(Location target) {
        // No PlayerTeleportEvent is fired, so a plug-in cannot cancel or change the move as it can
        // on Paper; only a world change raises PlayerChangedWorldEvent.
        World from = getWorld();
        this.location = target.clone();
        if (from != target.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + getName() + "] " + message.replace("\n", "\n[to " + getName() + "] "));
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[title to " + getName() + "] " + title + (subtitle == null || subtitle.isEmpty() ? "" : " | " + subtitle));
    }

    @Override public void kickPlayer(String message) { server.kick(this, message); }
    @Override public void kick(Component message) { kickPlayer(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public void kick() { kickPlayer("Kicked by an operator"); }

    /** Op players hold every permission (corelink.* included); others none. */
    @Override public boolean hasPermission(String permission) { return isOp(); }
    @Override public boolean isOp() { return server.isOp(record.uuid); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return server.defaultPermissions(isOp()); }
    @Override public void setOp(boolean value) { server.setOp(record.uuid, record.name, value); }
    @Override public boolean isOnline() { return server.getPlayer(record.uuid) == this; }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isWhitelisted() { return server.isWhitelisted(record.uuid); }
    @Override public void setWhitelisted(boolean value) { server.setWhitelisted(record.uuid, record.name, value); }
    @Override public boolean isBanned() { return server.nameBans.isBanned(record.name); }

    @Override public int getStatistic(Statistic statistic) { return record.get(statistic, null); }
    @Override public int getStatistic(Statistic statistic, Material material) { return record.get(statistic, material); }
    @Override public int getStatistic(Statistic statistic, EntityType entityType) { return record.get(statistic, entityType); }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent is fired, unlike Paper, where a plug-in may cancel the
        // change.
        this.gameMode = mode;
        record.gameMode = mode.name();
    }

    @Override public double getHealth() { return health; }
    /**
     * No range check here; Paper throws IllegalArgumentException outside 0 to the maximum health.
     */
    @Override public void setHealth(double health) { this.health = health; }
    @Override public double getMaxHealth() { return 20; }
    @Override public Player getKiller() { return killer; }
    @Override public int getFoodLevel() { return foodLevel; }
    @Override public void setFoodLevel(int value) { this.foodLevel = value; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public float getExp() { return exp; }
    @Override public float getWalkSpeed() { return walkSpeed; }
    @Override public void setWalkSpeed(float value) { this.walkSpeed = value; }
    @Override public float getFlySpeed() { return flySpeed; }
    @Override public void setFlySpeed(float value) { this.flySpeed = value; }
    @Override public int getMaxFreezeTicks() { return 140; }
    @Override public void setFreezeTicks(int ticks) { this.freezeTicks = ticks; }

    @Override
    public String toString() { return "StandInPlayer{name=" + getName() + "}"; }
}
