/*
 * Sets the global PvP flag held by PvpManager on, off or to its opposite, and passes the sender's
 * name along with the new state. The manager is fetched from the plugin instance each time.
 * isPvpEnabled reads the same flag for callers that hold this executor.
 */
package com.fentelix.corelink.command;

import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.manager.PvpManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

public class PvpCommand implements CommandExecutor {

    private final FileConfiguration messages;

    public PvpCommand(FileConfiguration messages) {
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (!sender.hasPermission("corelink.pvp")) {
            // The configured error prefix, which defaults to &c, is placed before the text, and
            // the whole string is then colour-translated.
            sender.sendMessage(color(messages.getString("error", "&c") + "You do not have permission."));
            return true;
        }

        PvpManager pm = CoreLinkPlugin.getInstance().getPvpManager();

        if (args.length > 0) {
            String arg = args[0].toLowerCase();
            // Accepts on, enable or true, and below it off, disable or false, in any case. An
            // unrecognised word only prints usage and leaves the flag untouched.
            if (arg.equals("on") || arg.equals("enable") || arg.equals("true")) {
                pm.setEnabled(true, sender.getName());
            } else if (arg.equals("off") || arg.equals("disable") || arg.equals("false")) {
                pm.setEnabled(false, sender.getName());
            } else {
                sender.sendMessage(color("&cUsage: /pvp [on|off]"));
            }
        } else {
            // Without arguments the flag flips, for example from enabled to disabled.
            pm.setEnabled(!pm.isEnabled(), sender.getName());
        }

        return true;
    }

    public boolean isPvpEnabled() {
        return CoreLinkPlugin.getInstance().getPvpManager().isEnabled();
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
