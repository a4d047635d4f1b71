/*
 * Stand-in for the Hytale server API (not the real one): deferred changes to a store; only named by
 * the coins interface.
 */
package com.hypixel.hytale.component;

public interface CommandBuffer<ECS> {
}
