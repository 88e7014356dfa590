// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    Collection<? extends Player> getOnlinePlayers();
    int getMaxPlayers();
    void setMaxPlayers(int maxPlayers);
    int getPort();
    String getMotd();
    List<World> getWorlds();
    World getWorld(String name);
    File getWorldContainer();
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer[] getOfflinePlayers();
    Set<OfflinePlayer> getWhitelistedPlayers();
    BanList getBanList(BanList.Type type);
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    int broadcastMessage(String message);
    int broadcast(Component message);
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    CommandMap getCommandMap();
    Logger getLogger();
    double[] getTPS();
    double getAverageTickTime();
    boolean isPrimaryThread();
    void shutdown();
}
