/*
 * Runs deposits, withdrawals and balance sets against storage through a fixed sequence. First the
 * amount is validated. Then the migration read lock is tried without waiting, and the rest runs
 * under a per-player lock. Inside that lock the service builds a request, sends it to storage with
 * limited retries on concurrent modification, and updates BalanceCache from the committed result.
 * Only after both locks are released does it fire post-operation hooks and audit analysis. As a
 * result, hook and audit code never runs while a player lock or migration lock is held, and a
 * failure in audit never changes the result returned to the caller.
 */
package com.renroria.economy;

import com.renroria.api.events.BalanceChangeEvent;
import com.renroria.audit.AuditAvailability;
import com.renroria.audit.EconomyAuditService;
import com.renroria.audit.EconomyOperationSource;
import com.renroria.audit.EconomyOperationType;
import com.renroria.audit.OperationConflict;
import com.renroria.config.RenroriaConfig;
import com.renroria.economy.hooks.PostOperationChain;
import com.renroria.storage.spi.DepositRequest;
import com.renroria.storage.spi.EconomyStorage;
import com.renroria.storage.spi.OperationResult;
import com.renroria.storage.spi.OperationStatus;
import com.renroria.storage.spi.SetBalanceRequest;
import com.renroria.storage.spi.WithdrawRequest;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Core economy operations facade.
 *
 * Orchestrates storage, cache, locking, and hooks for safe concurrent access.
 */
public class BalanceService {
    /**
     * Counts total storage calls, including the first. Example: with 3, a write that keeps
     * returning CONCURRENT_MODIFICATION is sent at attempt 0, 1 and 2, and the third result is
     * returned as is.
     */
    private static final int MAX_CONCURRENT_WRITE_ATTEMPTS = 3;

    private final EconomyStorage storage;
    private final BalanceCache cache;
    private final PlayerLockManager lockManager;
    private final PostOperationChain hooks;
    private final MigrationGate migrationGate;
    private final IdempotencyHasher hasher;
    private final RenroriaConfig config;
    private final EconomyAuditService auditService;

    public BalanceService(@Nonnull EconomyStorage storage,
            @Nonnull BalanceCache cache,
            @Nonnull PlayerLockManager lockManager,
            @Nonnull PostOperationChain hooks,
            @Nonnull MigrationGate migrationGate,
            @Nonnull IdempotencyHasher hasher,
            @Nonnull RenroriaConfig config) {
        // Without an audit service, the service gets one marked unsupported for this storage's
        // name. analyzeCommitted and reportConflict can then call it unconditionally, with their
        // own catch blocks as a fallback.
        this(storage, cache, lockManager, hooks, migrationGate, hasher, config,
                EconomyAuditService.unavailable(AuditAvailability.unsupported(storage.name(),
                        "Audit analysis is not configured")));
    }

    public BalanceService(@Nonnull EconomyStorage storage,
            @Nonnull BalanceCache cache,
            @Nonnull PlayerLockManager lockManager,
            @Nonnull PostOperationChain hooks,
            @Nonnull MigrationGate migrationGate,
            @Nonnull IdempotencyHasher hasher,
            @Nonnull RenroriaConfig config,
            @Nonnull EconomyAuditService auditService) {
        this.storage = storage;
        this.cache = cache;
        this.lockManager = lockManager;
        this.hooks = hooks;
        this.migrationGate = migrationGate;
        this.hasher = hasher;
        this.config = config;
        this.auditService = auditService;
    }

    public boolean deposit(@Nonnull UUID playerUuid, double amount, String reason) {
        return depositInternal(playerUuid, amount, reason, null);
    }

    public boolean deposit(@Nonnull UUID playerUuid, double amount, String reason, @Nonnull String idempotencyKey) {
        // The caller's key is turned into a transaction id by the hasher, so repeating the same
        // key sends the same txId to storage. That lets storage report the repeat as replayed.
        return depositInternal(playerUuid, amount, reason, hasher.toTxId(idempotencyKey));
    }

    private boolean depositInternal(@Nonnull UUID playerUuid, double amount, String reason, String explicitTxId) {
        // Invalid amounts are rejected before any lock is taken, and no audit or hook runs for
        // them.
        if (!MoneyAmount.isValidPositive(amount))
            return false;

        // tryReadLock does not wait; it fails while a storage migration holds the write lock. The
        // operation then returns false with no side effects.
        if (!migrationGate.tryReadLock()) {
            return false;
        }

        BalanceOperationOutcome outcome = BalanceOperationOutcome.failure();
        try {
            outcome = lockManager.runWithLock(playerUuid, () -> {
                // Without an idempotency key, every call gets a fresh random id, so two identical
                // calls are two separate deposits.
                String txId = explicitTxId != null ? explicitTxId : UUID.randomUUID().toString();
                // The max and starting balances are read from config each time a request is built,
                // so a config change applies from the next operation on.
                DepositRequest req = new DepositRequest(
                        playerUuid,
                        amount,
                        reason,
                        txId,
                        config.getMaxBalance(),
                        config.getStartingBalance());
                // All retries send the same request object, so they carry the same txId.
                var result = depositWithRetry(req);

                // A conflict is only reported to audit, and reportConflict swallows runtime
                // errors. The result is still decided by success and replayed below.
                if (result.status() == OperationStatus.OPERATION_CONFLICT) {
                    reportConflict(new OperationConflict(req.context().operationId(), EconomyOperationType.DEPOSIT,
                            new EconomyOperationSource(req.context().source()), playerUuid, null, amount, 0.0));
                }

                // A replayed result takes the failure branch: the cache is not touched, no event
                // is produced, and deposit returns false. The cache write happens inside the
                // player lock, so it follows storage order for this player.
                if (result.success() && !result.replayed()) {
                    cache.updateBalance(playerUuid, result.newBalance(), reason);
                    return BalanceOperationOutcome.success(
                            new BalanceChangeEvent(
                                    playerUuid,
                                    result.oldBalance(),
                                    result.newBalance(),
                                    BalanceChangeEvent.Cause.DEPOSIT,
                                    reason != null ? reason : "Deposit"),
                            req.context().operationId());
                }

                return BalanceOperationOutcome.failure();
            });
        } finally {
            // Both calls run even if the locked block throws. The read lock must be released, or a
            // pending migration could never get the write lock.
            migrationGate.releaseReadLock();
            lockManager.cleanupStaleLocks();
        }

        // Hooks run after both locks are gone. The event is only present for a non-replayed
        // success.
        if (outcome.event() != null) {
            hooks.afterBalanceChange(outcome.event());
        }
        // Failure outcomes have a null operationId, so analysis runs only for committed,
        // non-replayed operations.
        analyzeCommitted(outcome.operationId());

        return outcome.success();
    }

    public boolean withdraw(@Nonnull UUID playerUuid, double amount, String reason) {
        return withdrawInternal(playerUuid, amount, reason, null);
    }

    public boolean withdraw(@Nonnull UUID playerUuid, double amount, String reason, @Nonnull String idempotencyKey) {
        // Uses the same key-to-txId mapping as the keyed deposit, so the same key repeated on a
        // withdrawal reaches storage with the same txId.
        return withdrawInternal(playerUuid, amount, reason, hasher.toTxId(idempotencyKey));
    }

    private boolean withdrawInternal(@Nonnull UUID playerUuid, double amount, String reason, String explicitTxId) {
        if (!MoneyAmount.isValidPositive(amount))
            return false;

        if (!migrationGate.tryReadLock()) {
            return false;
        }

        BalanceOperationOutcome outcome = BalanceOperationOutcome.failure();
        try {
            outcome = lockManager.runWithLock(playerUuid, () -> {
                String txId = explicitTxId != null ? explicitTxId : UUID.randomUUID().toString();
                // Unlike a deposit, no maximum balance is passed, only the starting balance.
                WithdrawRequest req = new WithdrawRequest(
                        playerUuid,
                        amount,
                        reason,
                        txId,
                        config.getStartingBalance());
                var result = withdrawWithRetry(req);

                if (result.status() == OperationStatus.OPERATION_CONFLICT) {
                    reportConflict(new OperationConflict(req.context().operationId(), EconomyOperationType.WITHDRAW,
                            new EconomyOperationSource(req.context().source()), playerUuid, null, amount, 0.0));
                }

                // As with a deposit, a replayed success returns false and skips the cache, hooks
                // and audit.
                if (result.success() && !result.replayed()) {
                    cache.updateBalance(playerUuid, result.newBalance(), reason);
                    return BalanceOperationOutcome.success(
                            new BalanceChangeEvent(
                                    playerUuid,
                                    result.oldBalance(),
                                    result.newBalance(),
                                    BalanceChangeEvent.Cause.WITHDRAW,
                                    reason != null ? reason : "Withdraw"),
                            req.context().operationId());
                }

                return BalanceOperationOutcome.failure();
            });
        } finally {
            // Released in finally for the same reason as in depositInternal.
            migrationGate.releaseReadLock();
            lockManager.cleanupStaleLocks();
        }

        if (outcome.event() != null) {
            hooks.afterBalanceChange(outcome.event());
        }
        // Skipped when operationId is null, which covers every failure or replayed outcome.
        analyzeCommitted(outcome.operationId());

        return outcome.success();
    }

    public boolean setBalance(@Nonnull UUID playerUuid, double amount, String reason) {
        // Zero is allowed here, unlike in deposit and withdraw. The normalized value, not the raw
        // argument, is what storage receives.
        if (!MoneyAmount.isValidNonNegative(amount))
            return false;
        var normalized = MoneyAmount.normalize(amount);

        if (!migrationGate.tryReadLock()) {
            return false;
        }

        BalanceOperationOutcome outcome = BalanceOperationOutcome.failure();
        try {
            outcome = lockManager.runWithLock(playerUuid, () -> {
                // The request has no caller-supplied transaction id, and no idempotency-key
                // overload exists for setBalance.
                SetBalanceRequest req = new SetBalanceRequest(
                        playerUuid,
                        normalized,
                        reason,
                        config.getStartingBalance());
                var result = setBalanceWithRetry(req);

                if (result.status() == OperationStatus.OPERATION_CONFLICT) {
                    reportConflict(new OperationConflict(req.context().operationId(), EconomyOperationType.SET_BALANCE,
                            new EconomyOperationSource(req.context().source()), playerUuid, null, normalized, 0.0));
                }

                // Failure is checked before the replayed flag, so a failed call never touches the
                // cache.
                if (!result.success()) {
                    return BalanceOperationOutcome.failure();
                }
                // The cache is updated even for a replayed result, since the storage value is the
                // target either way.
                cache.updateBalance(playerUuid, result.newBalance(), reason);
                // A replay counts as success: setBalance returns true but produces no event, no
                // hook and no audit analysis.
                return result.replayed()
                        ? BalanceOperationOutcome.success(null, null)
                        : BalanceOperationOutcome.success(
                                new BalanceChangeEvent(
                                        playerUuid,
                                        result.oldBalance(),
                                        result.newBalance(),
                                        BalanceChangeEvent.Cause.ADMIN,
                                        reason != null ? reason : "Set balance"),
                                req.context().operationId());
            });
        } finally {
            migrationGate.releaseReadLock();
            lockManager.cleanupStaleLocks();
        }

        if (outcome.event() != null) {
            hooks.afterBalanceChange(outcome.event());
        }
        analyzeCommitted(outcome.operationId());
        return outcome.success();
    }

    public void shutdown() {
    }

    /**
     * Retries only on CONCURRENT_MODIFICATION. Any other status, including OPERATION_CONFLICT, is
     * returned after the first call.
     */
    private OperationResult depositWithRetry(DepositRequest request) {
        var result = storage.deposit(request);
        for (int attempt = 1; attempt < MAX_CONCURRENT_WRITE_ATTEMPTS
                && result.status() == OperationStatus.CONCURRENT_MODIFICATION; attempt++) {
            result = storage.deposit(request);
        }
        return result;
    }

    private OperationResult withdrawWithRetry(WithdrawRequest request) {
        var result = storage.withdraw(request);
        for (int attempt = 1; attempt < MAX_CONCURRENT_WRITE_ATTEMPTS
                && result.status() == OperationStatus.CONCURRENT_MODIFICATION; attempt++) {
            result = storage.withdraw(request);
        }
        return result;
    }

    /**
     * The same request instance is resent on each attempt, just as in the deposit and withdraw
     * versions.
     */
    private OperationResult setBalanceWithRetry(SetBalanceRequest request) {
        var result = storage.setBalance(request);
        for (int attempt = 1; attempt < MAX_CONCURRENT_WRITE_ATTEMPTS
                && result.status() == OperationStatus.CONCURRENT_MODIFICATION; attempt++) {
            result = storage.setBalance(request);
        }
        return result;
    }

    /**
     * A null id means there is nothing committed to analyze.
     */
    private void analyzeCommitted(String operationId) {
        if (operationId == null) {
            return;
        }
        try {
            auditService.analyze(operationId);
        } catch (RuntimeException ignored) {
            // Audit failures are ignored; the operation has already committed.
        }
    }

    /**
     * Called from inside the per-player lock, so the audit service's reportConflict runs while
     * that player is locked.
     */
    private void reportConflict(OperationConflict conflict) {
        try {
            auditService.reportConflict(conflict);
        } catch (RuntimeException ignored) {
            // Conflict reporting failures do not change the operation result.
        }
    }

    /**
     * Carries a locked block's result out past the lock release. That lets hooks and audit run
     * afterwards using only the event and operation id.
     */
    private record BalanceOperationOutcome(boolean success, BalanceChangeEvent event, String operationId) {
        private static BalanceOperationOutcome success(BalanceChangeEvent event, String operationId) {
            return new BalanceOperationOutcome(true, event, operationId);
        }

        private static BalanceOperationOutcome failure() {
            return new BalanceOperationOutcome(false, null, null);
        }
    }

}
