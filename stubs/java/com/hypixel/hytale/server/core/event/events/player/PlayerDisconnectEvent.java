/*
 * Stand-in for the Hytale server API (not the real one): a player has disconnected.
 */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public record PlayerDisconnectEvent(PlayerRef getPlayerRef) {
}
