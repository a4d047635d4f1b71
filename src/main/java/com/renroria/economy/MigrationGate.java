/*
 * Guards storage operations against a concurrent provider swap using one ReentrantReadWriteLock.
 * Operations take the shared read side with a non-blocking tryReadLock and must release it
 * afterwards. A migration takes the exclusive write side and waits up to 30 seconds for the read
 * holds to drain. While the write lock is held by another thread, every tryReadLock returns false
 * immediately instead of queueing.
 */
package com.renroria.economy;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Migration-safe read-write lock for the storage layer.
 * <p>
 * Operations acquire a <b>read lock</b> via {@link #tryReadLock()} — the
 * <b>write lock</b> acquired via {@link #acquireWriteLock()} waits (up to a
 * timeout) until all in-flight operations finish, so no transaction is
 * half-written during a storage-provider swap.
 * </p>
 */
public class MigrationGate {
    /**
     * A read lock's tryLock succeeds whenever no other thread holds the write lock, even while a
     * writer is waiting. So a migration proceeds only once the read holds reach zero.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Try to acquire a read lock on the gate (non-blocking).
     * <p>
     * The caller <b>must</b> release with {@link #releaseReadLock()} after the
     * operation completes.
     * </p>
     *
     * @return {@code true} if the read lock was acquired (no migration in progress),
     *         {@code false} if a migration is running
     */
    public boolean tryReadLock() {
        return lock.readLock().tryLock();
    }

    /**
     * Release the read lock acquired via {@link #tryReadLock()}.
     */
    public void releaseReadLock() {
        // Throws IllegalMonitorStateException if the current thread holds no read lock. Call it
        // only after a true tryReadLock on the same thread.
        lock.readLock().unlock();
    }

    /**
     * Acquire the write lock (waits until all readers finish).
     * <p>
     * Accepts a short timeout rather than blocking indefinitely.
     * </p>
     *
     * @return {@code true} if acquired within timeout, {@code false} on timeout
     */
    public boolean acquireWriteLock() {
        try {
            // Short timeout — 30s max
            return lock.writeLock().tryLock(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption. A
            // false result therefore means either interrupted or timed out.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Release the write lock acquired via {@link #acquireWriteLock()}.
     */
    public void releaseWriteLock() {
        lock.writeLock().unlock();
    }

    /**
     * Check if the current thread holds the write lock.
     */
    boolean isWriteLockedByCurrentThread() {
        return lock.isWriteLockedByCurrentThread();
    }
}
