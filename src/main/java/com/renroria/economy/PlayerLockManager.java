/*
 * Serializes work per player by mapping each UUID to a ReentrantLock, created on first use and
 * held around a caller-supplied action. Two-player actions take both locks in ascending UUID
 * order, so concurrent callers locking the same pair never wait on each other in a cycle. The lock
 * map is the only shared state; removeLock drops one entry, and cleanupStaleLocks trims entries
 * for offline players, throttled so callers can invoke it after every operation.
 */
package com.renroria.economy;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Manages per-player locks for concurrent operations.
 * <p>
 * Thread-safe: Uses ConcurrentHashMap and ReentrantLock.
 * Includes periodic cleanup of stale locks to prevent memory leaks.
 */
public class PlayerLockManager {

    /**
     * Minimum gap between cleanup passes; 1,800,000 ms is 30 minutes.
     */
    private static final long LOCK_CLEANUP_INTERVAL_MS = 1800000; // 30 minutes

    /**
     * One lock per UUID; entries stay until removeLock or a cleanup pass drops them.
     */
    private final ConcurrentHashMap<UUID, ReentrantLock> playerLocks = new ConcurrentHashMap<>();
    /**
     * Starts at construction time, so the first real cleanup pass can run only a full interval
     * later.
     */
    private volatile long lastCleanup = System.currentTimeMillis();
    private final Logger logger;

    public PlayerLockManager(Logger logger) {
        this.logger = logger;
    }

    /**
     * Executes an action with an exclusive lock on the specified player.
     * The lock is automatically released after the action completes.
     * <p>
     * Uses computeIfAbsent for atomic lock creation, eliminating TOCTOU race conditions.
     *
     * @param playerUuid The player's UUID
     * @param action     The action to execute with the lock held
     * @param <T>        The return type
     * @return The result of the action
     */
    public <T> T runWithLock(UUID playerUuid, Supplier<T> action) {
        // Atomic lock creation - prevents TOCTOU race condition
        ReentrantLock lock = playerLocks.computeIfAbsent(playerUuid, k -> new ReentrantLock());
        // Blocks until this thread owns the lock; because it is reentrant, a nested runWithLock on
        // the same UUID inside the action does not block.
        lock.lock();
        try {
            return action.get();
        } finally {
            // Released in finally, so an exception from the action still frees the lock and then
            // reaches the caller.
            lock.unlock();
        }
    }

    /**
     * Executes a void action with an exclusive lock on the specified player.
     *
     * @param playerUuid The player's UUID
     * @param action     The action to execute with the lock held
     */
    public void runWithLock(UUID playerUuid, Runnable action) {
        runWithLock(playerUuid, () -> {
            action.run();
            return null;
        });
    }

    /**
     * Executes an action with exclusive locks on two players in deterministic order.
     * Prevents deadlocks by always acquiring locks in UUID order.
     * <p>
     * Uses computeIfAbsent for atomic lock creation, eliminating TOCTOU race conditions.
     *
     * @param first  First player's UUID
     * @param second Second player's UUID
     * @param action The action to execute with both locks held
     * @param <T>    The return type
     * @return The result of the action
     */
    public <T> T runWithOrderedLocks(UUID first, UUID second, Supplier<T> action) {
        // Ensure deterministic lock ordering to prevent deadlocks
        UUID lowerUuid, higherUuid;
        // runWithOrderedLocks(a, b) and runWithOrderedLocks(b, a) both lock the smaller UUID
        // first. If both UUIDs are equal, both locks are the same object, and reentrancy lets this
        // thread take it twice.
        if (first.compareTo(second) < 0) {
            lowerUuid = first;
            higherUuid = second;
        } else {
            lowerUuid = second;
            higherUuid = first;
        }

        // Atomic lock creation - prevents TOCTOU race condition
        ReentrantLock lowerLock = playerLocks.computeIfAbsent(lowerUuid, k -> new ReentrantLock());
        ReentrantLock higherLock = playerLocks.computeIfAbsent(higherUuid, k -> new ReentrantLock());

        // Each lock has its own finally, so if higherLock.lock or the action throws, whatever was acquired
        // is released in reverse order.
        lowerLock.lock();
        try {
            higherLock.lock();
            try {
                return action.get();
            } finally {
                higherLock.unlock();
            }
        } finally {
            lowerLock.unlock();
        }
    }

    /**
     * Executes a void action with exclusive locks on two players in deterministic order.
     *
     * @param first  First player's UUID
     * @param second Second player's UUID
     * @param action The action to execute with both locks held
     */
    public void runWithOrderedLocks(UUID first, UUID second, Runnable action) {
        runWithOrderedLocks(first, second, () -> {
            action.run();
            return null;
        });
    }

    /**
     * Removes the lock for a player.
     *
     * @param playerUuid The player's UUID
     */
    public void removeLock(UUID playerUuid) {
        // A later call for this UUID gets a fresh lock from computeIfAbsent.
        playerLocks.remove(playerUuid);
    }

    /**
     * Cleans up stale lock entries for players who are no longer online.
     * This prevents memory leaks from accumulating lock objects.
     * Runs at most once per cleanup interval.
     */
    public void cleanupStaleLocks() {
        long now = System.currentTimeMillis();
        // With lastCleanup at 0 and now at 1,000,000, the gap is under 1,800,000, so the pass is
        // skipped.
        if (now - lastCleanup < LOCK_CLEANUP_INTERVAL_MS) {
            return; // Not time to clean yet
        }
        // Stamped before the scan, so a pass that aborts below still makes the next attempt wait a
        // full interval.
        lastCleanup = now;

        Set<UUID> onlinePlayers;
        try {
            onlinePlayers = Universe.get().getPlayers().stream()
                    .map(PlayerRef::getUuid)
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            return; // Can't get online players, skip cleanup
        }

        int removed = 0;
        // Walks a copy of the key set, so removals do not alter the set being iterated.
        for (UUID uuid : new HashSet<>(playerLocks.keySet())) {
            if (!onlinePlayers.contains(uuid)) {
                ReentrantLock lock = playerLocks.get(uuid);
                // Held locks keep their entry, so an in-progress action is not orphaned. The null
                // check covers an entry removed after the copy was taken.
                if (lock != null && !lock.isLocked()) {
                    playerLocks.remove(uuid);
                    removed++;
                }
            }
        }

        if (removed > 0 && logger != null) {
            logger.log(Level.FINE, "Cleaned up {0} stale player locks", removed);
        }
    }
}
