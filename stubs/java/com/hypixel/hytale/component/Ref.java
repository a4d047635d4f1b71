/*
 * Stand-in for the Hytale server API (not the real one): a reference to one entity of a store.
 */
package com.hypixel.hytale.component;

public final class Ref<ECS> {
    private final Store<ECS> store;
    private volatile boolean valid = true;

    public Ref(Store<ECS> store) {
        this.store = store;
    }

    public Store<ECS> getStore() {
        return store;
    }

    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
    }
}
