package com.fentelix.corelink.command;

import com.fentelix.corelink.CoreLinkPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * Registers commands straight into the server's command map, so none of them needs a plugin.yml
 * entry. Also owns commands.yml.
 */
public class DynamicCommandManager {

    private final CoreLinkPlugin plugin;
    private final FileConfiguration commandsConfig;
    private final List<String> registered = new ArrayList<>();

    public DynamicCommandManager(CoreLinkPlugin plugin) {
        this.plugin = plugin;

        // Copied from the jar on first start, like ConfigManager's files; an existing file is kept.
        File file = new File(plugin.getDataFolder(), "commands.yml");
        if (!file.exists()) {
            plugin.saveResource("commands.yml", false);
        }
        this.commandsConfig = YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration getCommandsConfig() {
        return commandsConfig;
    }

    /**
     * The command runs the executor with itself as the Command, under the fallback prefix
     * "corelink" (so /corelink:name also works).
     */
    public void registerCommand(String name, CommandExecutor executor) {
        Command command = new Command(name) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String label, @NotNull String[] args) {
                return executor.onCommand(sender, this, label, args);
            }
        };
        Bukkit.getCommandMap().register("corelink", command);
        registered.add(name);
    }

    public void logSummary() {
        plugin.getLoggerService().info("Registered " + registered.size() + " commands: " + String.join(", ", registered));
    }
}
