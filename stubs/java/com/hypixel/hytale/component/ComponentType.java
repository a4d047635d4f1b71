/*
 * Stand-in for the Hytale server API (not the real one): the key under which a store keeps one
 * kind of component.
 */
package com.hypixel.hytale.component;

public final class ComponentType<ECS, T> {
    private final String name;

    public ComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
