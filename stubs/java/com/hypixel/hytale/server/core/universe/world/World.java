/*
 * Stand-in for the Hytale server API (not the real one): a world, which runs its tasks one at a
 * time on its own thread.
 */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class World implements Executor {
    private final ExecutorService thread;
    private final Store<EntityStore> entityStore;

    public World(String name) {
        this.thread = Executors.newSingleThreadExecutor(runnable -> {
            Thread worker = new Thread(runnable, "WorldThread - " + name);
            worker.setDaemon(true);
            return worker;
        });
        this.entityStore = new Store<>(new EntityStore(this));
    }

    public Store<EntityStore> getEntityStore() {
        return entityStore;
    }

    @Override
    public void execute(Runnable command) {
        thread.execute(command);
    }

    public void shutdown() {
        thread.shutdownNow();
    }
}
