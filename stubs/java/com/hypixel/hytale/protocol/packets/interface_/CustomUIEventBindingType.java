/*
 * Stand-in for the Hytale server API (not the real one): what a player does to an element that
 * sends a bound event.
 */
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating,
    ValueChanged
}
