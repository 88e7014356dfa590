/*
 * Runs a console command when a player's warning count reaches a configured number. The switch and
 * the count-to-command map are read once, from the warn escalation section of the commands config.
 * checkAndEscalate counts the stored warnings on a background task and then dispatches any
 * matching command on the main thread.
 */
package com.fentelix.corelink.manager;

import com.fentelix.corelink.CoreLinkPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

public class EscalationManager {
    private final CoreLinkPlugin plugin;
    private final Map<Integer, String> thresholds;
    private final boolean enabled;

    public EscalationManager(CoreLinkPlugin plugin) {
        this.plugin = plugin;
        this.thresholds = new HashMap<>();
        
        // Reads from the command manager's config, so the CommandManager must be created before
        // this class. If the section is missing, escalation stays disabled.
        ConfigurationSection escSection = plugin.getCommandManager().getCommandsConfig()
            .getConfigurationSection("commands.warn.escalation");
        
        if (escSection != null) {
            this.enabled = escSection.getBoolean("enabled", false);
            ConfigurationSection threshSection = escSection.getConfigurationSection("thresholds");
            if (threshSection != null) {
                for (String key : threshSection.getKeys(false)) {
                    try {
                        // Threshold keys must be whole numbers; a key such as "3" maps a count of
                        // 3 to its command, and any non-numeric key is skipped without notice.
                        int amount = Integer.parseInt(key);
                        thresholds.put(amount, threshSection.getString(key));
                    } catch (NumberFormatException ignored) {}
                }
            }
        } else {
            this.enabled = false;
        }
    }

    public void checkAndEscalate(UUID uuid, String name) {
        if (!enabled || thresholds.isEmpty()) return;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // This is called AFTER a warn is saved, so we check current count
            int count = plugin.getStorageManager().getStorage().getWarns(uuid).size();
            
            // Only an exact match triggers. With a threshold at 3 only, the third warning runs the
            // command and the fourth does nothing.
            if (thresholds.containsKey(count)) {
                String commandTemplate = thresholds.get(count);
                // The %VICTIM% placeholder is filled with the player name, or with the UUID text
                // when the name is null.
                String command = commandTemplate.replace("%VICTIM%", name != null ? name : uuid.toString());
                
                // Execute via console
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                    plugin.getLoggerService().info("Escalation triggered for " + name + " (Warn #" + count + "): " + command);
                });
            }
        });
    }
}
