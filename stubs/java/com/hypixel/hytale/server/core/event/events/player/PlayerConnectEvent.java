/*
 * Stand-in for the Hytale server API (not the real one): a player has connected.
 */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public record PlayerConnectEvent(PlayerRef getPlayerRef) {
}
