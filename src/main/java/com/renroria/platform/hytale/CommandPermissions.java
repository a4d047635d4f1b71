/*
 * Holds the permission node strings for the eco admin and test admin commands.
 */
package com.renroria.platform.hytale;

public final class CommandPermissions {

    public static final String ECO_ADMIN = "renroria.renroria.command.eco";
    public static final String ECO_TEST_ADMIN = "renroria.test.admin";

    private CommandPermissions() {}
}
