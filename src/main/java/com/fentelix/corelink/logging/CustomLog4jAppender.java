/*
 * Forwards each Log4j event to the console broadcaster as its level name and formatted message.
 * Events with no message are dropped, and so are those whose text holds the CoreLink WS tag or the
 * word WebSocket, which keeps WebSocket logging from being sent back out over WebSockets.
 */
package com.fentelix.corelink.logging;

import com.fentelix.corelink.ws.broadcaster.ConsoleBroadcaster;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;

/**
 * Log4j2 Appender that grabs live console logs and broadcasts them to WebSockets.
 */
public class CustomLog4jAppender extends AbstractAppender {

    private final ConsoleBroadcaster broadcaster;

    public CustomLog4jAppender(ConsoleBroadcaster broadcaster) {
        // Uses a fixed appender name with no filter and no layout; ignoreExceptions is false, so
        // exceptions thrown by append are passed on by Log4j rather than swallowed.
        super("CoreLinkConsoleAppender", null, null, false);
        this.broadcaster = broadcaster;
    }

    @Override
    public void append(LogEvent event) {
        if (event == null || event.getMessage() == null) return;

        String msg = event.getMessage().getFormattedMessage();
        String level = event.getLevel().name();

        // Skip WebSocket-related logs
        if (msg.contains("[CoreLink] [WS]") || msg.contains("WebSocket")) {
            return;
        }

        broadcaster.broadcastLog(level, msg);
    }
}
