// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
