// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

public abstract class Command {
    private final String name;

    protected Command(@NotNull String name) {
        this.name = name;
    }

    /** Runs the command (its result is not used by the server). */
    public abstract boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args);

    public @NotNull String getName() { return name; }

    /**
     * Whether target may run this command, telling it nothing. The stand-in's commands carry no
     * permission of their own (each checks its sender when it runs), so every target may.
     */
    public boolean testPermissionSilent(@NotNull CommandSender target) { return true; }
}
