/*
 * Stand-in for the Hytale server API (not the real one): the data that a world's entity store
 * carries, here its world.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.server.core.universe.world.World;

public class EntityStore {
    private final World world;

    public EntityStore(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
