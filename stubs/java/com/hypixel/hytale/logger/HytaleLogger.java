/*
 * Stand-in for the Hytale server API (not the real one): a named logger whose lines, formatted
 * printf-style, go to the stand-in host's output.
 */
package com.hypixel.hytale.logger;

import standin.StandInHost;

import java.util.logging.Level;

public class HytaleLogger {
    private final String name;

    public HytaleLogger(String name) {
        this.name = name;
    }

    public Api at(Level level) {
        return new Api(level);
    }

    public Api atInfo() {
        return at(Level.INFO);
    }

    public final class Api {
        private final Level level;

        private Api(Level level) {
            this.level = level;
        }

        public void log(String message, Object... args) {
            String text = args.length == 0 ? message : String.format(message, args);
            StandInHost.print("[" + level.getName() + "] [" + name + "] " + text);
        }
    }
}
