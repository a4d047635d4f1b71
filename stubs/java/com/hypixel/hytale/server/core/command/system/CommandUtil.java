/*
 * Stand-in for the Hytale server API (not the real one): helpers over a command's raw input.
 */
package com.hypixel.hytale.server.core.command.system;

public final class CommandUtil {
    private CommandUtil() {}

    /** Drops the first word, the command's name, and the spaces after it. */
    public static String stripCommandName(String input) {
        String trimmed = input.strip();
        int space = trimmed.indexOf(' ');
        return space < 0 ? "" : trimmed.substring(space + 1).strip();
    }
}
