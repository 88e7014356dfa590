// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
    void setOp(boolean value);
    Server getServer();
}
