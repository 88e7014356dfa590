/*
 * Runs a console command sent over WebSocket. The command text is trimmed, and a missing or blank
 * command is dropped. An audit line naming the caller IP is logged, then the command is handed to
 * ThreadUtil.sync to run as the console sender.
 */
package com.fentelix.corelink.ws.handlers;

import com.google.gson.JsonObject;
import com.fentelix.corelink.CoreLinkPlugin;
import com.fentelix.corelink.util.ThreadUtil;

import org.bukkit.Bukkit;

public class ConsoleSocketHandler {

    public static void handleCommand(JsonObject json, String callerIp) {
        // La autenticación (scope CONSOLE_WS) ya fue validada en WebSocketFrameHandler.
        if (!json.has("command")) return;
        String command = json.get("command").getAsString().trim();
        if (command.isEmpty()) return;

        // The audit is written before dispatch, so it records the attempt even if the command
        // fails.
        String actor = "WebSocket (" + callerIp + ")";
        CoreLinkPlugin.getInstance().getLoggerService()
                .info("§c[Audit] §f" + actor + " dispatched console command: §e" + command);

        // Dispatch from main thread
        ThreadUtil.sync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
    }
}
