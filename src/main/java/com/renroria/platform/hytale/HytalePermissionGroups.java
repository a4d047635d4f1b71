/*
 * Names the built-in permission groups. ADVENTURER is the group that allowAdventurers assigns to
 * player commands.
 */
package com.renroria.platform.hytale;

public final class HytalePermissionGroups {

    public static final String ADVENTURER = "hytale:Adventurer";
    public static final String WORLD_EDITOR = "hytale:WorldEditor";
    public static final String ADMIN = "hytale:Admin";

    private HytalePermissionGroups() {}
}
