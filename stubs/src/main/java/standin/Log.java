// Stand-in for the Paper server: the host's part that CoreLink needs, not the real server.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.ChatColor;

/** All output of the stand-in goes through Log4j (root logger, console appender to stdout). */
final class Log {
    static final Logger OUT = LogManager.getLogger("Server");

    private Log() {}

    static void info(String msg) { OUT.info(ChatColor.stripColor(msg)); }

    static void warn(String msg, Throwable t) { OUT.warn(ChatColor.stripColor(msg), t); }

    static void error(String msg, Throwable t) { OUT.error(ChatColor.stripColor(msg), t); }

    /** A JUL logger whose records go to the Log4j logger of the same name, each line starting with prefix. */
    static java.util.logging.Logger julLogger(String name, String prefix) {
        java.util.logging.Logger jul = java.util.logging.Logger.getLogger(name);
        for (Handler h : jul.getHandlers()) jul.removeHandler(h);
        jul.setUseParentHandlers(false);
        Logger target = LogManager.getLogger(name);
        SimpleFormatter formatter = new SimpleFormatter();
        jul.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                int v = r.getLevel().intValue();
                Level level = v >= java.util.logging.Level.SEVERE.intValue() ? Level.ERROR
                        : v >= java.util.logging.Level.WARNING.intValue() ? Level.WARN
                        : v >= java.util.logging.Level.INFO.intValue() ? Level.INFO : Level.DEBUG;
                target.log(level, ChatColor.stripColor(prefix + formatter.formatMessage(r)), r.getThrown());
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return jul;
    }

    /** Keeps every logged message (colour codes stripped) in a list, for tests. */
    static final class Capture extends AbstractAppender {
        private final List<String> lines;

        Capture(List<String> lines) {
            super("StandInCapture", null, null, true, Property.EMPTY_ARRAY);
            this.lines = lines;
        }

        @Override
        public void append(LogEvent event) {
            lines.add(ChatColor.stripColor(event.getMessage().getFormattedMessage()));
        }
    }

    /** For System.out/err of the server program: each line is logged instead of printed. */
    static PrintStream loggingStream(String name, Level level) {
        Logger logger = LogManager.getLogger(name);
        return new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b == '\n') {
                    logger.log(level, ChatColor.stripColor(line.toString(StandardCharsets.UTF_8).replace("\r", "")));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8);
    }
}
