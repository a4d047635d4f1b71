/*
 * Stand-in for the Hytale server API (not the real one): read access to components; only named
 * by the coins interface.
 */
package com.hypixel.hytale.component;

public interface ComponentAccessor<ECS> {
}
