/*
 * Keeps an in-memory map of player balances backed by EconomyStorage, and it can run in two modes.
 * In single-server mode, reads come from the map, which preload fills in bulk and ensureAccount
 * fills per player. In multi-server mode, every read goes to storage, but updateBalance still
 * writes the map. A per-player update counter, shared between updateBalance and ensureAccount,
 * stops a slow storage load from overwriting a balance that was written while the load was
 * running.
 */
package com.renroria.economy;

import com.renroria.storage.spi.EconomyStorage;
import com.renroria.storage.spi.StorageThreads;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Manages the in-memory balance cache.
 *
 * Responsibilities:
 * - Caching player balances for fast access
 * - Loading balance data from storage
 * - Thread-safe cache operations
 */
public class BalanceCache {

    /** Concurrent storage for balance data */
    private final ConcurrentHashMap<UUID, PlayerBalance> cache;
    /**
     * One pending load per player. Concurrent ensureAccount calls for the same player share the
     * same entry and future through computeIfAbsent.
     */
    private final ConcurrentHashMap<UUID, LoadingEntry> loadingCache = new ConcurrentHashMap<>();
    /**
     * Counts updateBalance calls per player. A load records this count when it starts and only
     * writes its result if the count is unchanged when it finishes.
     */
    private final ConcurrentHashMap<UUID, Long> updateGenerations = new ConcurrentHashMap<>();

    /** Storage for persistence */
    private final EconomyStorage storage;

    /** When true, reads go directly to storage instead of the local cache. */
    private final boolean isMultiServer;

    private final Logger logger;

    public BalanceCache(@Nonnull EconomyStorage storage,
            @Nonnull Logger logger,
            boolean isMultiServer) {
        this.cache = new ConcurrentHashMap<>();
        this.storage = storage;
        this.logger = logger;
        this.isMultiServer = isMultiServer;
    }

    // ==================== PRELOAD ====================

    /**
     * Preload all balances from storage into the cache.
     * Failures are logged and balances are then loaded on demand.
     */
    public void preload() {
        try {
            // Blocks the calling thread until storage returns every record. Any exception,
            // including one from join, is logged, and the cache keeps whatever it already held.
            Map<UUID, PlayerBalance> all = storage.loadAll().join();
            cache.putAll(all);
            logger.log(Level.INFO, "Bulk preloaded {0} player balances", all.size());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Bulk preload failed, will load on-demand: {0}", e.getMessage());
        }
    }

    // ==================== ENSURE ACCOUNT ====================

    /**
     * Ensure a player account exists in cache, loading from storage if needed.
     *
     * @param playerUuid Player UUID
     * @return Future that completes when account is ready
     */
    public CompletableFuture<Void> ensureAccount(@Nonnull UUID playerUuid) {
        // The generation is captured when the load starts. Example: a load starts at generation 0,
        // updateBalance moves it to 1, and the load then finishes; 1 != 0, so the newer cached
        // value is kept.
        LoadingEntry loading = loadingCache.computeIfAbsent(playerUuid, id ->
                new LoadingEntry(storage.loadPlayer(id), updateGenerations.getOrDefault(id, 0L)));
        return loading.future().thenAccept(balance -> {
            // The conditional remove only succeeds if this exact entry is still registered. After
            // flushAndEvict or shutdown it returns false, so an evicted player is not put back. It
            // runs inside compute for the player, so an eviction either comes after the write and
            // removes it, or before the remove and makes it fail.
            // If the generation matches and storage returned null, compute receives null and
            // removes any mapping for the player.
            cache.compute(playerUuid, (id, existing) -> loadingCache.remove(id, loading)
                    && updateGenerations.getOrDefault(id, 0L) == loading.generation() ? balance : existing);
        }).exceptionally(ex -> {
            loadingCache.remove(playerUuid, loading);
            logger.log(Level.SEVERE, "Failed to load account for {0}: {1}", new Object[]{playerUuid, ex.getMessage()});
            return null;
        });
    }

    // ==================== GET BALANCE ====================

    /**
     * Get player balance synchronously.
     * Returns 0 if account doesn't exist.
     *
     * @param playerUuid Player UUID
     * @return Player's balance
     */
    public double getBalance(@Nonnull UUID playerUuid) {
        if (isMultiServer) {
            // The assertion runs before join, because the next line blocks the current thread
            // until storage answers.
            StorageThreads.assertNotStorageThread("BalanceCache.getBalance");
            PlayerBalance balance = storage.loadPlayer(playerUuid).join();
            // A missing record reads as 0, with no difference from a real zero balance.
            return balance != null ? balance.getBalance() : 0;
        }

        PlayerBalance balance = cache.get(playerUuid);
        return balance != null ? balance.getBalance() : 0;
    }

    /**
     * Get a player's balance asynchronously.
     */
    public CompletableFuture<Double> getBalanceAsync(@Nonnull UUID playerUuid) {
        if (isMultiServer) {
            return storage.loadPlayer(playerUuid)
                    .thenApply(balance -> balance != null ? balance.getBalance() : 0.0);
        }

        // In single-server mode, the result is already complete and is read from the cache without
        // touching storage.
        return CompletableFuture.completedFuture(getBalance(playerUuid));
    }

    /**
     * Get player balance object synchronously.
     *
     * @param playerUuid Player UUID
     * @return PlayerBalance or null if not found
     */
    public PlayerBalance getPlayerBalance(@Nonnull UUID playerUuid) {
        if (isMultiServer) {
            StorageThreads.assertNotStorageThread("BalanceCache.getPlayerBalance");
            return storage.loadPlayer(playerUuid).join();
        }

        return cache.get(playerUuid);
    }

    /**
     * Get a player balance record asynchronously.
     */
    public CompletableFuture<PlayerBalance> getPlayerBalanceAsync(@Nonnull UUID playerUuid) {
        if (isMultiServer) {
            return storage.loadPlayer(playerUuid);
        }

        return CompletableFuture.completedFuture(getPlayerBalance(playerUuid));
    }

    /**
     * Check if player has at least the specified amount.
     *
     * @param playerUuid Player UUID
     * @param amount Amount to check
     * @return true if player has >= amount
     */
    public boolean hasBalance(@Nonnull UUID playerUuid, double amount) {
        // In multi-server mode this goes through getBalance and so blocks on a storage read.
        return getBalance(playerUuid) >= amount;
    }

    // ==================== UPDATE BALANCE ====================

    /**
     * Update player balance in cache.
     * Creates account if it doesn't exist locally.
     *
     * @param playerUuid Player UUID
     * @param newBalance New balance value
     * @param reason Reason for the change
     */
    public void updateBalance(@Nonnull UUID playerUuid, double newBalance, String reason) {
        // The generation bump runs inside compute for the same key, so a load finishing in
        // ensureAccount sees either the old count and value or the new count and value, never a
        // mix.
        cache.compute(playerUuid, (k, existing) -> {
            updateGenerations.merge(k, 1L, Long::sum);
            if (existing == null) {
                existing = new PlayerBalance(k);
            }
            existing.setBalance(newBalance, reason);
            return existing;
        });
    }

    // ==================== GET ALL BALANCES ====================

    /**
     * Get all balances.
     * Returns a copy to prevent external modification.
     *
     * @return Map of all player balances
     */
    public Map<UUID, PlayerBalance> getAllBalances() {
        if (isMultiServer) {
            StorageThreads.assertNotStorageThread("BalanceCache.getAllBalances");
            // The result is a new map, but its PlayerBalance values are the instances storage
            // returned.
            return new HashMap<>(storage.loadAll().join());
        }

        // The map is copied, but the PlayerBalance objects are shared with the cache, so changing
        // one changes the cached record.
        return new HashMap<>(cache);
    }

    public CompletableFuture<Map<UUID, PlayerBalance>> getAllBalancesAsync() {
        if (isMultiServer) {
            return storage.loadAll().thenApply(HashMap::new);
        }

        return CompletableFuture.completedFuture(getAllBalances());
    }

    /**
     * Get number of cached players.
     *
     * @return Count of players in cache
     */
    public int getCachedPlayerCount() {
        return cache.size();
    }

    public int size() {
        return cache.size();
    }

    // ==================== EVICTION ====================

    /**
     * Evict a player's balance and pending load state from the cache.
     *
     * @param playerUuid Player to evict
     */
    public void flushAndEvict(@Nonnull UUID playerUuid) {
        // Dropping the loading entry first makes a pending load's conditional remove fail, so that
        // load will not refill the cache. Removing the generation resets the counter to 0.
        loadingCache.remove(playerUuid);
        cache.remove(playerUuid);
        updateGenerations.remove(playerUuid);
    }

    /**
     * Check if cache is empty (no players cached).
     */
    public boolean isEmpty() {
        return cache.isEmpty();
    }

    // ==================== SHUTDOWN ====================

    /**
     * Clear all cached state. Storage is not shut down here.
     */
    public void shutdown() {
        // Clearing loadingCache first also stops in-flight loads from writing their results into
        // the cache once it is emptied.
        loadingCache.clear();
        cache.clear();
        updateGenerations.clear();
    }

    /**
     * Pairs a storage load with the update generation seen when the load started. Record equality
     * is not used: loadingCache.remove(key, value) matches this exact instance because the future
     * compares by identity.
     */
    private record LoadingEntry(CompletableFuture<PlayerBalance> future, long generation) {
    }

}
