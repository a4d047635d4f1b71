/*
 * Composes the economy capabilities behind one object. Every call goes to an EconomyLifecycle and,
 * through lifecycle.runtime(), to the EconomyRuntimeState that holds the storage, cache and
 * services. The state is looked up again on each call rather than cached in a field, so each
 * operation acts on whatever state the lifecycle holds at that moment. Balance changes go to the
 * balance service and transfers to the transfer service; reads go through the query service;
 * account setup goes to the cache; and eviction, migration locking, executor access, storage
 * replacement and shutdown go to the lifecycle.
 */
package com.renroria.economy;

import com.renroria.audit.AuditAlertReviewService;
import com.renroria.audit.AuditHealth;
import com.renroria.audit.EconomyAuditQueryService;
import com.renroria.config.RenroriaConfig;
import com.renroria.economy.hooks.PostOperationChain;
import com.renroria.storage.H2StorageProvider;
import com.renroria.storage.StorageProvider;
import com.renroria.storage.spi.EconomyStorage;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/** Neutral facade composing all economy capabilities. */
public final class EconomyRuntime {
    /**
     * The only field. It supplies the active state, the I/O executor, migration locking and
     * storage replacement for every method below.
     */
    private final EconomyLifecycle lifecycle;

    public EconomyRuntime(
            @Nonnull EconomyStorage storage,
            @Nonnull MigrationGate migrationGate,
            @Nonnull PlayerLockManager lockManager,
            @Nonnull PostOperationChain hooks,
            @Nonnull IdempotencyHasher hasher,
            @Nonnull RenroriaConfig config,
            @Nonnull Logger logger) {
        // Lets the lifecycle build the whole state from raw collaborators. Compare the
        // package-private constructor, which receives ready-made services.
        this.lifecycle = new EconomyLifecycle(
            storage, migrationGate, lockManager, hooks, hasher, config, logger);
    }

    /** Internal constructor used by the legacy manager facade. */
    EconomyRuntime(
            @Nonnull EconomyStorage storage,
            @Nonnull BalanceCache balanceCache,
            @Nonnull BalanceService balanceService,
            @Nonnull TransferService transferService,
            @Nonnull LeaderboardService leaderboardService,
            @Nonnull MigrationGate migrationGate,
            @Nonnull ExecutorService ioExecutor,
            @Nonnull PlayerLockManager lockManager,
            @Nonnull PostOperationChain hooks,
            @Nonnull IdempotencyHasher hasher,
            @Nonnull RenroriaConfig config,
            @Nonnull Logger logger) {
        // Wraps the prebuilt parts with EconomyRuntimeState.of, which installs unavailable audit
        // analysis and review services. On this path auditHealth and auditReviews are backed by
        // placeholders marked unsupported.
        this.lifecycle = new EconomyLifecycle(
            EconomyRuntimeState.of(storage, balanceCache, balanceService, transferService,
                leaderboardService, ioExecutor),
            migrationGate, lockManager, hooks, hasher, config, logger, ioExecutor);
    }

    /**
     * Each mutation fetches the balance service or transfer service from the lifecycle afresh
     * instead of holding a reference to it.
     */
    public boolean deposit(@Nonnull UUID playerUuid, double amount, String reason) {
        return lifecycle.runtime().balanceService().deposit(playerUuid, amount, reason);
    }

    public boolean deposit(
            @Nonnull UUID playerUuid, double amount, String reason, @Nonnull String idempotencyKey) {
        return lifecycle.runtime().balanceService().deposit(
            playerUuid, amount, reason, idempotencyKey);
    }

    public boolean withdraw(@Nonnull UUID playerUuid, double amount, String reason) {
        return lifecycle.runtime().balanceService().withdraw(playerUuid, amount, reason);
    }

    public boolean withdraw(
            @Nonnull UUID playerUuid, double amount, String reason, @Nonnull String idempotencyKey) {
        return lifecycle.runtime().balanceService().withdraw(
            playerUuid, amount, reason, idempotencyKey);
    }

    /**
     * Returns the package-level TransferResult, not the nested enum that EconomyManager declares.
     */
    public TransferResult transfer(
            @Nonnull UUID from, @Nonnull UUID to, double amount, String reason) {
        return lifecycle.runtime().transferService().transfer(from, to, amount, reason);
    }

    public TransferResult transfer(
            @Nonnull UUID from, @Nonnull UUID to, double amount, String reason,
            @Nonnull String idempotencyKey) {
        return lifecycle.runtime().transferService().transfer(
            from, to, amount, reason, idempotencyKey);
    }

    public boolean setBalance(@Nonnull UUID playerUuid, double amount, String reason) {
        return lifecycle.runtime().balanceService().setBalance(playerUuid, amount, reason);
    }

    /**
     * The read helpers below all go through this method, so they use the query service of
     * whichever state is current when they are called.
     */
    public EconomyQueryService queries() { return lifecycle.runtime().queryService(); }

    public EconomyAuditQueryService auditQueries() {
        return lifecycle.runtime().auditQueryService();
    }

    /**
     * Asks the current audit service for its health. With state built by EconomyRuntimeState.of,
     * that service is an unavailable placeholder.
     */
    public AuditHealth auditHealth() { return lifecycle.runtime().auditService().health(); }

    public AuditAlertReviewService auditReviews() {
        return lifecycle.runtime().auditReviewService();
    }

    public BalanceService balanceOperations() {
        return lifecycle.runtime().balanceService();
    }

    public TransferService transferOperations() {
        return lifecycle.runtime().transferService();
    }

    public double getBalance(@Nonnull UUID playerUuid) {
        return queries().getBalance(playerUuid);
    }

    public CompletableFuture<Double> getBalanceAsync(@Nonnull UUID playerUuid) {
        return queries().getBalanceAsync(playerUuid);
    }

    public PlayerBalance getPlayerBalance(@Nonnull UUID playerUuid) {
        return queries().getPlayerBalance(playerUuid);
    }

    public CompletableFuture<PlayerBalance> getPlayerBalanceAsync(@Nonnull UUID playerUuid) {
        return queries().getPlayerBalanceAsync(playerUuid);
    }

    public boolean hasBalance(@Nonnull UUID playerUuid, double amount) {
        return queries().hasBalance(playerUuid, amount);
    }

    public Map<UUID, PlayerBalance> getAllBalances() {
        return queries().getAllBalances();
    }

    public int getCachedPlayerCount() {
        return queries().getCachedPlayerCount();
    }

    public List<Map.Entry<UUID, PlayerBalance>> getLeaderboard(int limit) {
        return queries().getLeaderboard(limit);
    }

    public CompletableFuture<Void> ensureAccount(@Nonnull UUID playerUuid) {
        // Goes straight to the cache because the query service exposes reads only.
        return lifecycle.runtime().balanceCache().ensureAccount(playerUuid);
    }

    public void flushAndEvict(@Nonnull UUID playerUuid) {
        lifecycle.flushAndEvict(playerUuid);
    }

    public StorageProvider getStorageProvider() {
        // The pattern match narrows the storage type. Storage that implements only EconomyStorage
        // produces null instead of a ClassCastException.
        return lifecycle.runtime().storage() instanceof StorageProvider provider ? provider : null;
    }

    public EconomyStorage getEconomyStorage() { return lifecycle.runtime().storage(); }

    public H2StorageProvider getH2Storage() {
        StorageProvider provider = getStorageProvider();
        // Built on getStorageProvider; a null provider also gives null here, because instanceof is
        // false for null.
        return provider instanceof H2StorageProvider h2 ? h2 : null;
    }

    public ExecutorService ioExecutor() { return lifecycle.ioExecutor(); }

    /**
     * Both lock calls are delegated to the lifecycle. A successful acquire must be followed by a
     * release.
     */
    public boolean acquireMigrationLock() { return lifecycle.acquireMigrationLock(); }

    public void releaseMigrationLock() { lifecycle.releaseMigrationLock(); }

    public void replaceStorage(@Nonnull StorageProvider newStorage) {
        lifecycle.replaceStorage(newStorage);
    }

    public void setStorageChangeListener(@Nonnull Consumer<StorageProvider> listener) {
        lifecycle.setStorageChangeListener(listener);
    }

    public void shutdown() { lifecycle.shutdown(); }
}
