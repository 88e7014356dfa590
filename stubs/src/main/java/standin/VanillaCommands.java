// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The vanilla commands CoreLink dispatches, doing their plain work: gamemode, tp, save-all,
 * save-off, save-on, say, op, deop, whitelist, ban, pardon, restart, stop ("minecraft:" prefix
 * allowed). Only the console and ops may use them; to others they are unknown.
 */
final class VanillaCommands {
    private static final Set<String> NAMES = Set.of("gamemode", "tp", "teleport", "save-all", "save-off", "save-on", "say",
            "op", "deop", "whitelist", "ban", "pardon", "restart", "stop");

    private VanillaCommands() {}

    static boolean run(StandInServer s, CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        String label = parts[0].toLowerCase();
        if (label.startsWith("minecraft:")) label = label.substring("minecraft:".length());
        if (!NAMES.contains(label) || !sender.isOp()) return false;
        String[] a = Arrays.copyOfRange(parts, 1, parts.length);
        switch (label) {
            case "gamemode" -> gamemode(s, sender, a);
            case "tp", "teleport" -> tp(s, sender, a);
            case "save-all" -> {
                sender.sendMessage("Saving the game (this may take a moment!)");
                s.saveAll();
                sender.sendMessage("Saved the game");
            }
            // Only replies, and automatic saving goes on unchanged, unlike vanilla, where save-off
            // stops the world from autosaving until save-on.
            case "save-off" -> sender.sendMessage("Automatic saving is now disabled");
            case "save-on" -> sender.sendMessage("Automatic saving is now enabled");
            case "say" -> {
                if (a.length == 0) sender.sendMessage("\u00A7cUsage: /say <message>");
                else s.broadcastMessage("[" + (sender instanceof Player ? sender.getName() : "Server") + "] " + String.join(" ", a));
            }
            case "op", "deop" -> {
                if (a.length == 0) {
                    sender.sendMessage("\u00A7cUsage: /" + label + " <player>");
                } else {
                    OfflinePlayer p = s.getOfflinePlayer(a[0]);
                    p.setOp(label.equals("op"));
                    sender.sendMessage(label.equals("op") ? "Made " + p.getName() + " a server operator" : "Made " + p.getName() + " no longer a server operator");
                }
            }
            case "whitelist" -> whitelist(s, sender, a);
            case "ban" -> {
                if (a.length == 0) {
                    sender.sendMessage("\u00A7cUsage: /ban <player> [reason]");
                } else {
                    String reason = a.length > 1 ? String.join(" ", Arrays.copyOfRange(a, 1, a.length)) : "Banned by an operator.";
                    s.nameBans.addBan(a[0], reason, null, sender.getName());
                    StandInPlayer online = s.player(a[0]);
                    if (online != null) s.kick(online, "You are banned from this server.\nReason: " + reason);
                    sender.sendMessage("Banned " + a[0] + ": " + reason);
                }
            }
            case "pardon" -> {
                if (a.length == 0) {
                    sender.sendMessage("\u00A7cUsage: /pardon <player>");
                } else {
                    s.nameBans.pardon(a[0]);
                    sender.sendMessage("Unbanned " + a[0]);
                }
            }
            case "restart" -> {
                sender.sendMessage("Restarting: the stand-in has no restart script, so it stops");
                s.stop();
            }
            case "stop" -> {
                sender.sendMessage("Stopping the server");
                s.stop();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void gamemode(StandInServer s, CommandSender sender, String[] a) {
        GameMode mode = a.length > 0 ? mode(a[0]) : null;
        // The target is found by exact name only, unlike vanilla, which also takes selectors such
        // as @a and several targets at once.
        Player target = a.length > 1 ? s.getPlayerExact(a[1]) : sender instanceof Player p ? p : null;
        if (mode == null) {
            sender.sendMessage("\u00A7cUsage: /gamemode <survival|creative|adventure|spectator> [player]");
        } else if (target == null) {
            sender.sendMessage("\u00A7cNo player was found");
        } else {
            target.setGameMode(mode);
            String name = mode.name().charAt(0) + mode.name().substring(1).toLowerCase() + " Mode";
            if (target == sender) {
                sender.sendMessage("Set own game mode to " + name);
            } else {
                target.sendMessage("Your game mode has been updated to " + name);
                sender.sendMessage("Set " + target.getName() + "'s game mode to " + name);
            }
        }
    }

    private static GameMode mode(String s) {
        for (GameMode m : GameMode.values()) {
            if (m.name().equalsIgnoreCase(s) || String.valueOf(m.ordinal()).equals(s)) return m;
        }
        return null;
    }

    /** tp <player> <x> <y> <z> | tp <player> <target> | tp <x> <y> <z> | tp <target> (the last two for a player). */
    private static void tp(StandInServer s, CommandSender sender, String[] a) {
        // Only plain numbers count as coordinates, so relative ones such as ~ or ^ are not parsed.
        // Player names go through getPlayerExact, so selectors such as @p find no one. Vanilla
        // accepts both.
        boolean coords = a.length >= 3 && isNumber(a[a.length - 1]) && isNumber(a[a.length - 2]) && isNumber(a[a.length - 3]);
        Player who = (coords ? a.length == 4 : a.length == 2) ? s.getPlayerExact(a[0]) : sender instanceof Player p ? p : null;
        if (who == null || a.length == 0) {
            sender.sendMessage(a.length == 0 ? "\u00A7cUsage: /tp <player> <x> <y> <z> | /tp <player> <target>" : "\u00A7cNo player was found");
            return;
        }
        if (coords) {
            int i = a.length - 3;
            Location to = new Location(who.getWorld(), Double.parseDouble(a[i]), Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]),
                    who.getLocation().getYaw(), who.getLocation().getPitch());
            who.teleport(to);
            sender.sendMessage(String.format("Teleported %s to %.1f, %.1f, %.1f", who.getName(), to.getX(), to.getY(), to.getZ()));
        } else {
            Player target = s.getPlayerExact(a[a.length - 1]);
            if (target == null) {
                sender.sendMessage("\u00A7cNo player was found");
                return;
            }
            who.teleport(target.getLocation());
            sender.sendMessage("Teleported " + who.getName() + " to " + target.getName());
        }
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void whitelist(StandInServer s, CommandSender sender, String[] a) {
        String sub = a.length > 0 ? a[0].toLowerCase() : "";
        switch (sub) {
            case "on" -> {
                s.setWhitelist(true);
                sender.sendMessage("Whitelist is now turned on");
            }
            case "off" -> {
                s.setWhitelist(false);
                sender.sendMessage("Whitelist is now turned off");
            }
            case "add", "remove" -> {
                if (a.length < 2) {
                    sender.sendMessage("\u00A7cUsage: /whitelist " + sub + " <player>");
                    return;
                }
                s.getOfflinePlayer(a[1]).setWhitelisted(sub.equals("add"));
                sender.sendMessage((sub.equals("add") ? "Added " : "Removed ") + a[1] + (sub.equals("add") ? " to" : " from") + " the whitelist");
            }
            case "list" -> {
                List<String> names = s.getWhitelistedPlayers().stream().map(OfflinePlayer::getName).toList();
                sender.sendMessage(names.isEmpty() ? "There are no whitelisted players"
                        : "There are " + names.size() + " whitelisted player(s): " + String.join(", ", names));
            }
            default -> sender.sendMessage("\u00A7cUsage: /whitelist <on|off|add|remove|list> [player]");
        }
    }
}
