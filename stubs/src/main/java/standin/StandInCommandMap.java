// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/** The commands plug-ins registered, by name, alias and "prefix:name". */
public class StandInCommandMap implements CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase().trim();
        label = label.toLowerCase().trim();
        // Only the label is registered, once with the prefix and once plain if that name is free;
        // the command's own aliases are never added, unlike Bukkit's SimpleCommandMap, which
        // registers each alias too.
        known.put(prefix + ":" + label, command);
        return known.putIfAbsent(label, command) == null;
    }

    @Override
    public Command getCommand(String name) { return known.get(name.toLowerCase()); }

    /** False if no such command is registered. */
    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0];
        Command command = getCommand(label);
        if (command == null) return false;
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            command.execute(sender, label, args);
        } catch (Throwable t) {
            Log.error("Unhandled exception executing '" + commandLine + "' in " + command.getName(), t);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }
}
