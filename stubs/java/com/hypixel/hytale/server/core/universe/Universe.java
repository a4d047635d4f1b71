/*
 * Stand-in for the Hytale server API (not the real one): the players online.
 */
package com.hypixel.hytale.server.core.universe;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared online-player map keyed by UUID; getPlayers returns an unmodifiable snapshot.
 */
public final class Universe {
    private static final Universe INSTANCE = new Universe();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    public static Universe get() {
        return INSTANCE;
    }

    public List<PlayerRef> getPlayers() {
        return List.copyOf(players.values());
    }

    public void addPlayer(PlayerRef playerRef) {
        players.put(playerRef.getUuid(), playerRef);
    }

    public void removePlayer(UUID uuid) {
        players.remove(uuid);
    }
}
