/*
 * Owns the lifecycle of the economy runtime. It holds the active EconomyRuntimeState in a volatile
 * field, a virtual-thread IO executor, a one-thread audit executor, and a scheduler that asks the
 * current runtime's audit service to reconcile. Storage can be replaced only by a thread holding
 * the migration write lock. The replacement builds a new runtime on the same locks, hooks and
 * executors, publishes it, notifies a listener and then retires the old runtime. Shutdown stops
 * the audit work first, then the IO work, and finally retires the runtime and shuts down its
 * storage, giving each stage up to five seconds.
 */
package com.renroria.economy;

import com.renroria.config.RenroriaConfig;
import com.renroria.economy.hooks.PostOperationChain;
import com.renroria.storage.StorageProvider;
import com.renroria.storage.spi.EconomyStorage;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

final class EconomyLifecycle {

    private final MigrationGate migrationGate;
    private final PlayerLockManager lockManager;
    private final PostOperationChain hooks;
    private final IdempotencyHasher hasher;
    private final RenroriaConfig config;
    private final Logger logger;
    private final ExecutorService ioExecutor;
    private final ExecutorService auditExecutor;
    /**
     * A daemon thread, so a pending reconciliation does not keep the JVM alive.
     */
    private final ScheduledExecutorService auditScheduler =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Renroria-Audit-Reconciliation");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Volatile so that, after replaceStorage, other threads read the new runtime on their next
     * access.
     */
    private volatile EconomyRuntimeState runtime;
    /**
     * Defaults to a no-op, so replaceStorage can call it before any listener is set.
     */
    private volatile Consumer<StorageProvider> storageChangeListener = storage -> {};

    EconomyLifecycle(EconomyStorage storage,
            MigrationGate migrationGate,
            PlayerLockManager lockManager,
            PostOperationChain hooks,
            IdempotencyHasher hasher,
            RenroriaConfig config,
            Logger logger) {
        // This public constructor creates fresh IO and audit executors, which this instance then
        // shuts down in shutdown.
        this(storage, migrationGate, lockManager, hooks, hasher, config, logger,
                newIoExecutor(), newAuditExecutor());
    }

    private EconomyLifecycle(EconomyStorage storage,
            MigrationGate migrationGate,
            PlayerLockManager lockManager,
            PostOperationChain hooks,
            IdempotencyHasher hasher,
            RenroriaConfig config,
            Logger logger,
            ExecutorService ioExecutor,
            ExecutorService auditExecutor) {
        this(EconomyRuntimeState.create(
                        storage, lockManager, hooks, migrationGate, hasher, config, logger,
                        ioExecutor, auditExecutor),
                migrationGate, lockManager, hooks, hasher, config, logger,
                ioExecutor, auditExecutor);
    }

    EconomyLifecycle(EconomyRuntimeState runtime,
            MigrationGate migrationGate,
            PlayerLockManager lockManager,
            PostOperationChain hooks,
            IdempotencyHasher hasher,
            RenroriaConfig config,
            Logger logger,
            ExecutorService ioExecutor) {
        this(runtime, migrationGate, lockManager, hooks, hasher, config, logger,
                ioExecutor, newAuditExecutor());
    }

    EconomyLifecycle(EconomyRuntimeState runtime,
            MigrationGate migrationGate,
            PlayerLockManager lockManager,
            PostOperationChain hooks,
            IdempotencyHasher hasher,
            RenroriaConfig config,
            Logger logger,
            ExecutorService ioExecutor,
            ExecutorService auditExecutor) {
        this.runtime = runtime;
        this.migrationGate = migrationGate;
        this.lockManager = lockManager;
        this.hooks = hooks;
        this.hasher = hasher;
        this.config = config;
        this.logger = logger;
        this.ioExecutor = ioExecutor;
        this.auditExecutor = auditExecutor;
        // The first run is one minute after construction. Each later run starts 15 minutes after
        // the previous one ends, and reconcileAudit catches errors so one failure does not cancel
        // later runs.
        auditScheduler.scheduleWithFixedDelay(
                this::reconcileAudit, 1, 15, TimeUnit.MINUTES);
    }

    private static ExecutorService newIoExecutor() {
        // One virtual thread per task, named Renroria-AsyncIO-0, Renroria-AsyncIO-1 and so on.
        return Executors.newThreadPerTaskExecutor(
                Thread.ofVirtual().name("Renroria-AsyncIO-", 0L).factory());
    }

    private static ExecutorService newAuditExecutor() {
        // One worker with at most 1024 queued tasks. Once the queue is full, AbortPolicy rejects
        // new tasks with RejectedExecutionException instead of blocking the submitter.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(1024), runnable -> {
                    Thread thread = new Thread(runnable, "Renroria-Audit");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    EconomyRuntimeState runtime() {
        return runtime;
    }

    ExecutorService ioExecutor() {
        return ioExecutor;
    }

    boolean acquireMigrationLock() {
        return migrationGate.acquireWriteLock();
    }

    void releaseMigrationLock() {
        migrationGate.releaseWriteLock();
    }

    void setStorageChangeListener(Consumer<StorageProvider> listener) {
        this.storageChangeListener = listener;
    }

    void replaceStorage(StorageProvider newStorage) {
        // Checks the current thread, not just that a write lock is held. A caller must call
        // acquireMigrationLock on the same thread first.
        if (!migrationGate.isWriteLockedByCurrentThread()) {
            throw new IllegalStateException("Storage replacement requires the migration write lock");
        }
        if (!(newStorage instanceof EconomyStorage replacement)) {
            throw new IllegalArgumentException("Storage provider must implement EconomyStorage");
        }
        // The new runtime reuses the shared lock manager, hooks, migration gate and executors.
        // Only the storage-backed parts are rebuilt.
        EconomyRuntimeState replacementRuntime = EconomyRuntimeState.create(
                replacement, lockManager, hooks, migrationGate, hasher, config, logger,
                ioExecutor, auditExecutor);
        EconomyRuntimeState previousRuntime = runtime;
        // The new runtime is published before the listener runs. The old one is retired in
        // finally, even if the listener throws.
        runtime = replacementRuntime;
        try {
            storageChangeListener.accept(newStorage);
        } finally {
            previousRuntime.retire();
        }
    }

    void flushAndEvict(UUID playerUuid) {
        // Eviction takes the player's lock, so it cannot run in the middle of a balance operation
        // for the same player.
        lockManager.runWithLock(playerUuid, () -> runtime.balanceCache().flushAndEvict(playerUuid));
    }

    void shutdown() {
        // The scheduler stops first so no new reconciliation is queued while the audit executor
        // drains.
        auditScheduler.shutdownNow();
        auditExecutor.shutdown();
        try {
            if (!auditExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                auditExecutor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            auditExecutor.shutdownNow();
            // Restores the interrupt flag after forcing the executor down, so callers still see
            // the interruption.
            Thread.currentThread().interrupt();
        }
        ioExecutor.shutdown();
        try {
            if (!ioExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                ioExecutor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            ioExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        EconomyRuntimeState activeRuntime = runtime;
        // The runtime is retired before its storage is shut down. The bounded get keeps shutdown
        // from waiting more than five seconds on storage.
        activeRuntime.retire();
        try {
            activeRuntime.storage().shutdown().get(5, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            logger.log(Level.WARNING, "Storage shutdown timed out after 5 seconds");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error during storage shutdown", e);
        } finally {
            // Force any lingering async storage tasks to terminate
            ioExecutor.shutdownNow();
        }
    }

    private void reconcileAudit() {
        try {
            // Reads the volatile field on each run, so after a storage replacement the new
            // runtime's audit service is reconciled.
            runtime.auditService().reconcile();
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "Scheduled economy audit reconciliation failed", exception);
        }
    }
}
