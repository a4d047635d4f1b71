/*
 * Stand-in for the Hytale server API (not the real one): whether the player may close a page.
 */
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CanDismiss
}
