/*
 * Caches computed placeholder values per key for a time window, recomputing on expiry. A stored
 * entry keeps its value and the time it was computed, and each lookup judges freshness against the
 * TTL passed in.
 */
package com.renroria.lib.placeholder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Simple time-based cache for placeholder values.
 * Avoids expensive recomputation for frequently-polled placeholders.
 */
public final class PlaceholderCache {

    /**
     * Concurrent map so lookups from several threads don't corrupt it; two threads missing at once
     * may both compute, and the later put wins.
     */
    private final ConcurrentHashMap<String, CacheEntry<?>> entries = new ConcurrentHashMap<>();
    private final long defaultTtlMs;

    /**
     * @param defaultTtlMs Default time-to-live in milliseconds
     */
    public PlaceholderCache(long defaultTtlMs) {
        this.defaultTtlMs = defaultTtlMs;
    }

    /**
     * Get a cached value or compute it using the supplier.
     * If the cache is disabled (TTL &le; 0), always computes fresh.
     *
     * @param key      Cache key (typically the placeholder identifier)
     * @param supplier Function to compute the value on cache miss
     * @return Cached or freshly computed result
     */
    public <T> T get(String key, Supplier<T> supplier) {
        // Uses the TTL fixed at construction.
        return get(key, supplier, defaultTtlMs);
    }

    /**
     * Get a cached value with a custom TTL for this specific key.
     *
     * @param key        Cache key
     * @param supplier   Function to compute the value on cache miss
     * @param ttlMs      Custom TTL in milliseconds
     * @return Cached or freshly computed result
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Supplier<T> supplier, long ttlMs) {
        // Zero or negative TTL bypasses the map entirely, so nothing is stored and any earlier
        // entry is left untouched.
        if (ttlMs <= 0) {
            return supplier.get();
        }

        // Time is read before the supplier runs, so slow computations use up part of their own
        // TTL.
        long now = System.currentTimeMillis();
        CacheEntry<?> existing = entries.get(key);

        // With ttl 1000 and an entry stamped 5000, a call at 5999 hits while one at 6000
        // recomputes; an entry is judged by each caller's TTL, not the one it was stored with.
        if (existing != null && (now - existing.timestamp) < ttlMs) {
            // Unchecked cast: reusing a key for a different value type fails with a
            // ClassCastException at the caller.
            return (T) existing.value;
        }

        T value = supplier.get();
        // Expired entries are replaced here or removed by invalidate; nothing else evicts them.
        entries.put(key, new CacheEntry<>(value, now));
        return value;
    }

    /**
     * Invalidate a specific cache entry.
     *
     * @param key Cache key to remove
     */
    public void invalidate(String key) {
        entries.remove(key);
    }

    /**
     * Clear all cached entries.
     */
    public void invalidateAll() {
        entries.clear();
    }

    /**
     * Cache entry with value and timestamp.
     */
    private record CacheEntry<T>(T value, long timestamp) {}
}
