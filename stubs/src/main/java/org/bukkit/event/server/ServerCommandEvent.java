// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;

/** Fired when the console runs a command (no leading "/"); the command may be changed or cancelled. */
public class ServerCommandEvent extends ServerEvent implements Cancellable {
    private String command;
    private final CommandSender sender;
    private boolean cancel;

    public ServerCommandEvent(CommandSender sender, String command) {
        this.command = command;
        this.sender = sender;
    }

    public String getCommand() { return command; }
    public void setCommand(String message) { this.command = message; }
    public CommandSender getSender() { return sender; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
