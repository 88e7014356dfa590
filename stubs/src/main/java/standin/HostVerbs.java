// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.net.InetAddress;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The host's part, typed at the console:
 *   player join <name>                      player quit <name>
 *   player chat <name> <message>            player cmd <name> <command line>
 *   player move <name> <x> <y> <z> [yaw pitch]
 *   player world <name> <world>             player hit <attacker> <victim> [damage]
 *   player shoot <attacker> <victim> [damage] (an arrow hits the victim)
 *   player die <name> [killer]              player advance <name> <key> [title]
 *   player give <name> <material> [amount]  ping
 *   spawn <entity type> [count] [world]     sleep <seconds>
 * Join's pre-login event, chat and ping run on the calling thread (off the main thread), the rest on the main thread.
 */
final class HostVerbs {
    private HostVerbs() {}

    static boolean handles(String verb) {
        return verb.equals("player") || verb.equals("ping") || verb.equals("spawn") || verb.equals("sleep");
    }

    static void run(StandInServer s, String line) {
        String[] a = line.trim().split(" +");
        switch (a[0].toLowerCase()) {
            case "ping" -> ping(s);
            case "sleep" -> sleep(s, a);
            case "spawn" -> s.runSync(() -> spawn(s, a));
            default -> player(s, a, line);
        }
    }

    private static void player(StandInServer s, String[] a, String line) {
        if (a.length < 3) {
            s.print("Usage: player <join|quit|chat|cmd|move|world|hit|shoot|die|advance|give> <name> ...");
            return;
        }
        String verb = a[1].toLowerCase();
        String name = a[2];
        if (verb.equals("join")) {
            s.join(name);
            return;
        }
        StandInPlayer p = s.player(name);
        if (p == null) {
            s.print(name + " is not online");
            return;
        }
        String rest = rest(line, 3);
        switch (verb) {
            case "quit" -> s.runSync(() -> {
                s.print(p.getName() + " lost connection: Disconnected");
                s.disconnect(p, "\u00A7e" + p.getName() + " left the game");
            });
            case "chat" -> {
                if (rest.startsWith("/")) command(s, p, rest); else chat(s, p, rest);
            }
            case "cmd" -> command(s, p, rest.startsWith("/") ? rest : "/" + rest);
            case "move" -> s.runSync(() -> move(s, p, a));
            case "world" -> s.runSync(() -> world(s, p, a));
            case "hit", "shoot" -> s.runSync(() -> hit(s, p, a, verb.equals("shoot")));
            case "die" -> s.runSync(() -> die(s, p, a.length > 3 ? s.player(a[3]) : null));
            case "advance" -> s.runSync(() -> advance(s, p, a, line));
            case "give" -> s.runSync(() -> give(s, p, a));
            default -> s.print("Unknown player verb: " + verb);
        }
    }

    private static String rest(String line, int words) {
        String r = line.trim();
        for (int i = 0; i < words; i++) {
            int sp = r.indexOf(' ');
            if (sp < 0) return "";
            r = r.substring(sp + 1).trim();
        }
        return r;
    }

    /** AsyncPlayerChatEvent on this thread; printed with its format unless cancelled. */
    private static void chat(StandInServer s, StandInPlayer p, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, message);
        s.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // The line is only printed: the event's recipients are never used, whereas Paper sends the
        // formatted line to each of them.
        s.print(String.format(event.getFormat(), p.getDisplayName(), event.getMessage()));
    }

    /** PlayerCommandPreprocessEvent, then the command runs as the player. */
    private static void command(StandInServer s, StandInPlayer p, String message) {
        s.runSync(() -> {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, message);
            s.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
            s.print(p.getName() + " issued server command: " + event.getMessage());
            String cmd = event.getMessage();
            s.dispatchCommand(p, cmd.startsWith("/") ? cmd.substring(1) : cmd);
        });
    }

    private static void move(StandInServer s, StandInPlayer p, String[] a) {
        if (a.length < 6) {
            s.print("Usage: player move <name> <x> <y> <z> [yaw pitch]");
            return;
        }
        Location from = p.getLocation();
        Location to = new Location(from.getWorld(), Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]),
                a.length > 7 ? Float.parseFloat(a[6]) : from.getYaw(), a.length > 7 ? Float.parseFloat(a[7]) : from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
        s.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            s.print(p.getName() + " could not move (cancelled), stays at " + StandInServer.describe(from));
            return;
        }
        p.setLocation(event.getTo());
        // The whole straight-line distance counts as walking, so a 3 m step adds 300 to
        // WALK_ONE_CM; a real server splits movement into walking, sprinting, swimming, flying and
        // so on, and counts walking only on the ground.
        p.record.add(Statistic.WALK_ONE_CM, null, (int) Math.round(from.distance(event.getTo()) * 100));
        s.print(p.getName() + " moved to " + StandInServer.describe(event.getTo()));
    }

    private static void world(StandInServer s, StandInPlayer p, String[] a) {
        World w = a.length > 3 ? s.getWorld(a[3]) : null;
        if (w == null) {
            s.print("No such world" + (a.length > 3 ? ": " + a[3] : ""));
            return;
        }
        p.teleport(w.getSpawnLocation());
        s.print(p.getName() + " is now in " + StandInServer.describe(p.getLocation()));
    }

    /** EntityDamageByEntityEvent (the damager is an arrow when shot); dealt damage lowers health, and at 0 the victim dies. */
    private static void hit(StandInServer s, StandInPlayer attacker, String[] a, boolean shoot) {
        StandInPlayer victim = a.length > 3 ? s.player(a[3]) : null;
        if (victim == null) {
            s.print("Usage: player hit|shoot <attacker> <victim> [damage] (both online)");
            return;
        }
        double damage = a.length > 4 ? Double.parseDouble(a[4]) : 1.0;
        EntityDamageByEntityEvent event = shoot
                ? new EntityDamageByEntityEvent(new StandInEntity.Arrow(s, attacker), victim, EntityDamageEvent.DamageCause.PROJECTILE, damage)
                : new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage);
        s.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            s.print("Damage by " + attacker.getName() + " to " + victim.getName() + " was cancelled");
            return;
        }
        // Damage comes straight off health, with no reduction for armour, enchantments or
        // invulnerability ticks as on a real server; for example, 19 damage at 20 health leaves 1.
        victim.setHealth(Math.max(0, victim.getHealth() - event.getDamage()));
        attacker.record.add(Statistic.DAMAGE_DEALT, null, (int) Math.round(event.getDamage() * 10));
        victim.record.add(Statistic.DAMAGE_TAKEN, null, (int) Math.round(event.getDamage() * 10));
        s.print(attacker.getName() + " hit " + victim.getName() + " for " + event.getDamage() + " damage (health " + victim.getHealth() + ")");
        if (victim.getHealth() <= 0) die(s, victim, attacker);
    }

    /** PlayerDeathEvent (getKiller() is killer), death message, inventory dropped; then respawn at the world spawn. */
    static void die(StandInServer s, StandInPlayer p, StandInPlayer killer) {
        p.killer = killer;
        String message = killer != null ? p.getName() + " was slain by " + killer.getName() : p.getName() + " died";
        PlayerDeathEvent event = new PlayerDeathEvent(p, message);
        s.getPluginManager().callEvent(event);
        if (event.getDeathMessage() != null) s.broadcastMessage(event.getDeathMessage());
        p.record.add(Statistic.DEATHS, null, 1);
        p.record.set(Statistic.TIME_SINCE_DEATH, null, 0);
        if (killer != null) {
            killer.record.add(Statistic.PLAYER_KILLS, null, 1);
            killer.record.add(Statistic.KILL_ENTITY, EntityType.PLAYER, 1);
            p.record.add(Statistic.ENTITY_KILLED_BY, EntityType.PLAYER, 1);
        }
        // No item entities are dropped and no respawn screen or PlayerRespawnEvent follows, unlike
        // a real server: the inventory is cleared, health and food are reset, and the player is
        // moved at once to the first world's spawn.
        p.getInventory().clear();
        p.setHealth(20);
        p.setFoodLevel(20);
        p.teleport(s.getWorlds().get(0).getSpawnLocation());
    }

    private static void advance(StandInServer s, StandInPlayer p, String[] a, String line) {
        if (a.length < 4) {
            s.print("Usage: player advance <name> <key> [title]");
            return;
        }
        String title = rest(line, 4);
        StandInAdvancement adv = new StandInAdvancement(a[3], title.isEmpty() ? null : title);
        // Fires on every call, even for an advancement already done, and the broadcast below reads
        // nothing back from the event; a real server awards an advancement to a player only once.
        s.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(p, adv));
        s.broadcastMessage(p.getName() + " has made the advancement [" + adv.title() + "]");
    }

    private static void give(StandInServer s, StandInPlayer p, String[] a) {
        Material m = a.length > 3 ? Material.matchMaterial(a[3]) : null;
        if (m == null || m == Material.AIR) {
            s.print("Unknown item" + (a.length > 3 ? ": " + a[3] : ""));
            return;
        }
        int amount = a.length > 4 ? Integer.parseInt(a[4]) : 1;
        p.getInventory().addItem(new ItemStack(m, amount));
        p.record.add(Statistic.PICKUP, m, amount);
        s.print("Gave " + amount + " [" + m.name().toLowerCase() + "] to " + p.getName());
    }

    /** PaperServerListPingEvent on this thread; prints what a client would see. */
    private static void ping(StandInServer s) {
        PaperServerListPingEvent event = new PaperServerListPingEvent(InetAddress.getLoopbackAddress(), s.getMotd(),
                s.onlineCount(), s.getMaxPlayers(), "Paper " + StandInServer.MINECRAFT_VERSION, StandInServer.PROTOCOL_VERSION);
        s.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            s.print("Ping: no answer (cancelled)");
            return;
        }
        s.print("Ping: motd=\"" + event.getMotd().replace("\n", "\\n") + "\" players="
                + (event.shouldHidePlayers() ? "hidden" : String.valueOf(event.getNumPlayers())) + "/" + event.getMaxPlayers()
                + " version=\"" + event.getVersion() + "\" protocol=" + event.getProtocolVersion());
    }

    private static void spawn(StandInServer s, String[] a) {
        EntityType type;
        try {
            type = EntityType.valueOf(a.length > 1 ? a[1].toUpperCase() : "");
        } catch (IllegalArgumentException e) {
            s.print("Usage: spawn <entity type> [count] [world]");
            return;
        }
        if (type == EntityType.PLAYER) {
            s.print("Players join with: player join <name>");
            return;
        }
        int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        StandInWorld w = (StandInWorld) (a.length > 3 ? s.getWorld(a[3]) : s.getWorlds().get(0));
        if (w == null) {
            s.print("No such world: " + a[3]);
            return;
        }
        for (int i = 0; i < count; i++) {
            // Added straight to the world's list with no spawn event, so listeners for creature or
            // entity spawns never run, unlike on a real server.
            w.entities.add(type == EntityType.ITEM ? new StandInEntity.Dropped(s, w.getSpawnLocation())
                    : new StandInEntity.Mob(s, type, w.getSpawnLocation()));
        }
        s.print("Spawned " + count + " " + type.name().toLowerCase() + " in " + w.getName());
    }

    private static void sleep(StandInServer s, String[] a) {
        try {
            Thread.sleep((long) (Double.parseDouble(a.length > 1 ? a[1] : "1") * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
