package com.fentelix.corelink.ws.handlers;

import com.google.gson.JsonObject;

public class ConsoleSocketHandler {

    /**
     * WebSocketFrameHandler calls this only when the session holds CONSOLE_WS and the action is
     * "console".
     */
    public static void handleCommand(JsonObject json, String callerIp) {
        // La autenticación (scope CONSOLE_WS) ya fue validada en WebSocketFrameHandler.
        // Sin implementación.
    }
}
