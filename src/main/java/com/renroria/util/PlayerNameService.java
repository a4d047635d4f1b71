/*
 * Maps player UUIDs to names and back. Names seen this session are kept in memory; others are
 * asked of the active storage provider, which records each player's last known name. A UUID with
 * no known name resolves to its first eight characters.
 */
package com.renroria.util;

import com.renroria.Main;
import com.renroria.storage.StorageProvider;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayerNameService {
    private static final PlayerNameService INSTANCE = new PlayerNameService();

    private final Map<UUID, String> names = new ConcurrentHashMap<>();

    private PlayerNameService() {
    }

    public static PlayerNameService getInstance() {
        return INSTANCE;
    }

    /** Records a player's current name here and in storage. */
    public void remember(UUID uuid, String name) {
        names.put(uuid, name);
        StorageProvider storage = storage();
        if (storage != null) {
            storage.updatePlayerName(uuid, name);
        }
    }

    public String resolve(UUID uuid) {
        String known = names.get(uuid);
        if (known != null) {
            return known;
        }
        StorageProvider storage = storage();
        String stored = storage != null ? storage.getPlayerNameAsync(uuid).join() : null;
        if (stored != null) {
            names.put(uuid, stored);
            return stored;
        }
        return uuid.toString().substring(0, 8);
    }

    public CompletableFuture<String> resolveAsync(UUID uuid) {
        String known = names.get(uuid);
        if (known != null) {
            return CompletableFuture.completedFuture(known);
        }
        return CompletableFuture.supplyAsync(() -> resolve(uuid));
    }

    /** The UUID of the player with this name (case-insensitive), or null when none is known. */
    public CompletableFuture<UUID> resolveUuid(String name) {
        for (Map.Entry<UUID, String> entry : names.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                return CompletableFuture.completedFuture(entry.getKey());
            }
        }
        StorageProvider storage = storage();
        return storage != null ? storage.getPlayerUuidByName(name) : CompletableFuture.completedFuture(null);
    }

    private static StorageProvider storage() {
        Main main = Main.getInstance();
        return main != null ? main.getActiveStorage() : null;
    }
}
