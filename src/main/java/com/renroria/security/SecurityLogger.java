/*
 * Keeps the security alert log. Main starts the single instance during setup; until then
 * getInstance returns null. Its logger is a child of the plug-in's "Renroria" logger, so every
 * record still reaches the console, and each record at WARNING or above is also appended as one
 * line to mods/Renroria/security_alerts.log under the working folder.
 */
package com.renroria.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class SecurityLogger {

    /** The alert file, relative to the server's working folder. */
    public static final Path ALERT_FILE = Path.of("mods", "Renroria", "security_alerts.log");

    private static volatile SecurityLogger instance;

    private final Logger logger = Logger.getLogger("Renroria.Security");

    private SecurityLogger() {
        Handler handler = new Handler() {
            @Override
            public synchronized void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String line = Instant.ofEpochMilli(record.getMillis()) + " [" + record.getLevel() + "] "
                        + getFormatter().formatMessage(record) + System.lineSeparator();
                try {
                    Files.createDirectories(ALERT_FILE.getParent());
                    Files.writeString(ALERT_FILE, line, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    reportError("Cannot write " + ALERT_FILE, e, ErrorManager.WRITE_FAILURE);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(Level.WARNING);
        logger.addHandler(handler);
    }

    /** Starts the security logger once; later calls return the running instance. */
    public static synchronized SecurityLogger start() {
        if (instance == null) {
            instance = new SecurityLogger();
        }
        return instance;
    }

    /** The running security logger, or null until Main has started it. */
    public static SecurityLogger getInstance() {
        return instance;
    }

    /** The logger whose warnings land in the alert file. */
    public Logger getLogger() {
        return logger;
    }
}
