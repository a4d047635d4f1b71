/*
 * Exposes the economy's balance, transfer, query, account-lifecycle, migration-lock and
 * storage-swap operations by forwarding every call to one EconomyRuntime held in a final field.
 * The constructors differ only in how that runtime is obtained: passed in directly, built from
 * storage plus collaborators, or built from storage with fresh default collaborators and the
 * "Renroria" logger. Transfers come in two forms: transferDetailed returns the runtime's own result
 * enum, while the deprecated transfer overloads map that result one-to-one onto the nested
 * TransferResult enum so older callers keep their type. Apart from the runtime reference, no state
 * lives here.
 */
package com.renroria.economy;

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

/**
 * Facade for the complete economy runtime.
 *
 * <p>The class remains as an integration entry point, but it delegates all balance, transfer,
 * migration and storage lifecycle responsibilities to a single explicit runtime.
 */
@Deprecated
public class EconomyManager {

    /**
     * The only state. Every delegate reads it, and because it is final, one manager always
     * forwards to the same runtime object.
     */
    private final EconomyRuntime runtime;


    /**
     * Gives callers the runtime itself, which also offers things the manager does not forward,
     * such as audit queries, audit health and audit reviews.
     */
    public EconomyRuntime getRuntime() { return this.runtime; }
    public EconomyManager(@Nonnull EconomyRuntime runtime) {
        this.runtime = runtime;
    }

    @Deprecated
    public EconomyManager(@Nonnull EconomyStorage storage) {
        // Each default collaborator is created fresh here, so two managers built this way share no
        // gate, lock manager or hasher. Both loggers come from Logger.getLogger with the same
        // name, which returns the same named logger instance.
        this(storage, new MigrationGate(), new PlayerLockManager(Logger.getLogger("Renroria")),
            PostOperationChain.empty(), new IdempotencyHasher(), new RenroriaConfig(),
            Logger.getLogger("Renroria"));
    }

    public EconomyManager(
            @Nonnull EconomyStorage storage,
            @Nonnull MigrationGate migrationGate,
            @Nonnull PlayerLockManager lockManager,
            @Nonnull PostOperationChain hooks,
            @Nonnull IdempotencyHasher hasher,
            @Nonnull RenroriaConfig config,
            @Nonnull Logger logger) {
        // Passes the collaborators to EconomyRuntime's public constructor, which hands them to a
        // new EconomyLifecycle instead of taking prebuilt services.
        this.runtime = new EconomyRuntime(storage, migrationGate, lockManager, hooks, hasher, config, logger);
    }

    public EconomyManager(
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
        // Uses the runtime's package-private constructor, so the supplied cache and services are
        // used as given. On this path the audit analysis and review services are unavailable
        // placeholders.
        this.runtime = new EconomyRuntime(
            storage, balanceCache, balanceService, transferService, leaderboardService,
            migrationGate, ioExecutor, lockManager, hooks, hasher, config, logger);
    }

    //  Operation delegates 

    public boolean deposit(@Nonnull UUID playerUuid, double amount, String reason) {
        return runtime.deposit(playerUuid, amount, reason);
    }

    /**
     * Same as the keyless overload, but the idempotency key is forwarded unchanged. Any handling
     * of repeated keys happens in the balance service, not here.
     */
    public boolean deposit(@Nonnull UUID playerUuid, double amount, String reason, @Nonnull String idempotencyKey) {
        return runtime.deposit(playerUuid, amount, reason, idempotencyKey);
    }

    public boolean withdraw(@Nonnull UUID playerUuid, double amount, String reason) {
        return runtime.withdraw(playerUuid, amount, reason);
    }

    public boolean withdraw(@Nonnull UUID playerUuid, double amount, String reason, @Nonnull String idempotencyKey) {
        return runtime.withdraw(playerUuid, amount, reason, idempotencyKey);
    }

    @Deprecated
    public TransferResult transfer(@Nonnull UUID from, @Nonnull UUID to, double amount, String reason) {
        // Runs the detailed transfer and converts its result, so both forms share one code path.
        // For example, a runtime INSUFFICIENT_FUNDS comes back as the nested INSUFFICIENT_FUNDS.
        return toLegacyTransferResult(transferDetailed(from, to, amount, reason));
    }

    @Deprecated
    public TransferResult transfer(
            @Nonnull UUID from, @Nonnull UUID to, double amount, String reason, @Nonnull String idempotencyKey) {
        return toLegacyTransferResult(transferDetailed(from, to, amount, reason, idempotencyKey));
    }

    /**
     * Fully qualified because, inside this class, the nested TransferResult enum shadows the
     * package-level type of the same name.
     */
    public com.renroria.economy.TransferResult transferDetailed(
            @Nonnull UUID from, @Nonnull UUID to, double amount, String reason) {
        return runtime.transfer(from, to, amount, reason);
    }

    public com.renroria.economy.TransferResult transferDetailed(
            @Nonnull UUID from, @Nonnull UUID to, double amount, String reason, @Nonnull String idempotencyKey) {
        return runtime.transfer(from, to, amount, reason, idempotencyKey);
    }

    /**
     * Maps each constant to the constant with the same name. The switch expression has no default,
     * so adding a constant to the package-level enum stops this from compiling until a case is
     * added here.
     */
    private static TransferResult toLegacyTransferResult(com.renroria.economy.TransferResult result) {
        return switch (result) {
            case SUCCESS -> TransferResult.SUCCESS;
            case INSUFFICIENT_FUNDS -> TransferResult.INSUFFICIENT_FUNDS;
            case SELF_TRANSFER -> TransferResult.SELF_TRANSFER;
            case INVALID_AMOUNT -> TransferResult.INVALID_AMOUNT;
            case RECIPIENT_MAX_BALANCE -> TransferResult.RECIPIENT_MAX_BALANCE;
        };
    }

    public boolean setBalance(@Nonnull UUID playerUuid, double amount, String reason) {
        return runtime.setBalance(playerUuid, amount, reason);
    }

    public double getBalance(@Nonnull UUID playerUuid) {
        return runtime.getBalance(playerUuid);
    }

    public PlayerBalance getPlayerBalance(@Nonnull UUID playerUuid) {
        return runtime.getPlayerBalance(playerUuid);
    }

    public boolean hasBalance(@Nonnull UUID playerUuid, double amount) {
        return runtime.hasBalance(playerUuid, amount);
    }

    public Map<UUID, PlayerBalance> getAllBalances() {
        return runtime.getAllBalances();
    }

    public int getCachedPlayerCount() {
        return runtime.getCachedPlayerCount();
    }

    public List<Map.Entry<UUID, PlayerBalance>> getLeaderboard(int limit) {
        return runtime.getLeaderboard(limit);
    }

    /**
     * These three getters fetch the service from the runtime on every call rather than storing it
     * in this class.
     */
    public EconomyQueryService getQueryService() { return runtime.queries(); }

    public BalanceService getBalanceService() { return runtime.balanceOperations(); }

    public TransferService getTransferService() { return runtime.transferOperations(); }

    //  Account lifecycle delegates 

    public CompletableFuture<Void> ensureAccount(@Nonnull UUID playerUuid) {
        // Returns the cache's future without waiting. Callers that need the account to exist
        // should join the future or chain on it.
        return runtime.ensureAccount(playerUuid);
    }

    public void flushAndEvict(@Nonnull UUID playerUuid) {
        runtime.flushAndEvict(playerUuid);
    }

    //  Shutdown delegate 

    public void shutdown() {
        runtime.shutdown();
    }

    //  Accessors (for external callers) 

    public StorageProvider getStorage() {
        // Can return null: the runtime gives null when the active storage implements
        // EconomyStorage but not StorageProvider.
        return runtime.getStorageProvider();
    }

    /**
     * Returns the storage provider; identical to {@link #getStorage()}.
     */
    public StorageProvider getStorageProvider() {
        return getStorage();
    }

    /**
     * Never narrowed, so this returns the active storage even in cases where getStorage returns
     * null.
     */
    public EconomyStorage getEconomyStorage() { return runtime.getEconomyStorage(); }

    /**
     * Null unless the active storage is an H2StorageProvider.
     */
    public H2StorageProvider getH2Storage() { return runtime.getH2Storage(); }

    public ExecutorService getIoExecutor() { return runtime.ioExecutor(); }

    /**
     * Reads the process-wide TransactionLogger singleton, not anything the runtime owns.
     */
    public TransactionLogger getTransactionLogger() { return TransactionLogger.getInstance(); }

    //  Migration lock 

    public boolean acquireMigrationLock() {
        // A true result must later be matched by releaseMigrationLock. Both calls go to the same
        // runtime lifecycle.
        return runtime.acquireMigrationLock();
    }

    public void releaseMigrationLock() {
        runtime.releaseMigrationLock();
    }

    //  markDirty 

    public void markDirty(@Nonnull UUID playerUuid) {
        // No-op
    }

    //  Storage hot-swap 

    public void replaceStorage(StorageProvider newStorage) {
        runtime.replaceStorage(newStorage);
    }

    /**
     * @deprecated test-only access to the neutral runtime seam
     */
    @Deprecated
    public void setStorageForTest(StorageProvider newStorage) {
        // Does exactly what replaceStorage does.
        replaceStorage(newStorage);
    }

    /**
     * Its constants correspond one-for-one by name to the package-level TransferResult, and
     * toLegacyTransferResult depends on that correspondence.
     */
    @Deprecated
    public enum TransferResult {
        SUCCESS,
        INSUFFICIENT_FUNDS,
        SELF_TRANSFER,
        INVALID_AMOUNT,
        RECIPIENT_MAX_BALANCE
    }

    public void setStorageChangeListener(@Nonnull Consumer<StorageProvider> listener) {
        runtime.setStorageChangeListener(listener);
    }
}
