// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

public interface CommandMap {
    /** Registers under its name and "fallbackPrefix:name"; false if the plain name was already taken. */
    boolean register(@NotNull String fallbackPrefix, @NotNull Command command);
    boolean register(@NotNull String label, @NotNull String fallbackPrefix, @NotNull Command command);
    Command getCommand(@NotNull String name);
    boolean dispatch(@NotNull CommandSender sender, @NotNull String commandLine);
}
