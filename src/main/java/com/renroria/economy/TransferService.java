/*
 * Moves money between two players. It validates the request, takes the migration read gate and
 * both player locks, and asks storage to commit a TransferRequest with the amount, a fee, the
 * balance limits and a transaction id. For a committed transfer it updates both cached balances
 * and builds balance-change events inside the locks. After releasing the locks it runs the hooks
 * and audit analysis. Storage statuses are mapped onto the public TransferResult, and audit
 * exceptions never change it.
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
import com.renroria.storage.spi.EconomyStorage;
import com.renroria.storage.spi.TransferRequest;
import com.renroria.storage.spi.TransferStatus;

import java.util.UUID;

import javax.annotation.Nonnull;

public class TransferService {

    /**
     * Total storage calls per transfer, including the first; only CONCURRENT_MODIFICATION causes
     * another call.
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

    public TransferService(@Nonnull EconomyStorage storage,
                           @Nonnull BalanceCache cache,
                           @Nonnull PlayerLockManager lockManager,
                           @Nonnull PostOperationChain hooks,
                           @Nonnull MigrationGate migrationGate,
                           @Nonnull IdempotencyHasher hasher,
                           @Nonnull RenroriaConfig config) {
        // Delegates with an audit service from EconomyAuditService.unavailable, labelled
        // unsupported for this storage's name.
        this(storage, cache, lockManager, hooks, migrationGate, hasher, config,
                EconomyAuditService.unavailable(AuditAvailability.unsupported(
                        storage.name(), "Audit analysis is not configured")));
    }

    public TransferService(@Nonnull EconomyStorage storage,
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

    public TransferResult transfer(@Nonnull UUID from, @Nonnull UUID to, double amount, String reason) {
        // With no idempotency key, a random UUID becomes the transaction id, so every call is a
        // new transfer.
        return transferInternal(from, to, amount, reason, null);
    }

    public TransferResult transfer(@Nonnull UUID from, @Nonnull UUID to, double amount,
                                   String reason, @Nonnull String idempotencyKey) {
        // Hashing the key gives the same transaction id for repeated calls with the same key,
        // which lets storage report the repeat as replayed.
        return transferInternal(from, to, amount, reason,
                hasher.toTxId(idempotencyKey));
    }

    private TransferResult transferInternal(@Nonnull UUID from, @Nonnull UUID to,
                                            double amount, String reason, String explicitTxId) {
        // Checked before any gate or lock is taken.
        if (from.equals(to)) {
            return TransferResult.SELF_TRANSFER;
        }
        if (!MoneyAmount.isValidPositive(amount)) {
            return TransferResult.INVALID_AMOUNT;
        }
        // If the migration gate refuses a read lock, nothing reaches storage and the caller gets
        // INVALID_AMOUNT.
        if (!migrationGate.tryReadLock()) {
            return TransferResult.INVALID_AMOUNT;
        }
        // If the locked action throws, the exception leaves the method after the finally block,
        // and this initial value is never returned.
        TransferOperationOutcome outcome = TransferOperationOutcome.failure(TransferResult.INVALID_AMOUNT);
        try {
            outcome = lockManager.runWithOrderedLocks(from, to, () -> {
                // The fee is the amount times the configured transfer fee, normalized: amount 100
                // with fee 0.05 gives 5, so the sender is charged 105.
                double fee = MoneyAmount.normalize(amount * config.getTransferFee());
                String txId = explicitTxId != null ? explicitTxId : UUID.randomUUID().toString();

                TransferRequest req = new TransferRequest(
                        from, to, amount, fee, reason,
                        txId, config.getMaxBalance(),
                        config.getStartingBalance());
                // Retries happen while both player locks are still held.
                com.renroria.storage.spi.TransferResult result = transferWithRetry(req);
                // A conflict is reported to audit with the request's operation id and source, and
                // then still returns through the failure path below.
                if (result.status() == TransferStatus.OPERATION_CONFLICT) {
                    reportConflict(new OperationConflict(
                            req.context().operationId(),
                            EconomyOperationType.TRANSFER,
                            new EconomyOperationSource(req.context().source()),
                            from,
                            to,
                            amount,
                            fee));
                }

                if (!result.success()) {
                    return TransferOperationOutcome.failure(mapTransferStatus(result.status()));
                }

                // A replay answers SUCCESS through failure(), so it skips the cache update,
                // events, hooks and audit analysis.
                if (result.replayed()) {
                    return TransferOperationOutcome.failure(TransferResult.SUCCESS);
                }

                // Cached balances are set from storage's returned balances before the player locks
                // are released.
                cache.updateBalance(from, result.fromBalance(), "Transfer to " + to);
                cache.updateBalance(to, result.toBalance(), "Transfer from " + from);

                // Old balances are rebuilt from the new ones: the sender paid amount plus fee, the
                // recipient got only the amount. A sender ending at 395 after sending 100 with fee
                // 5 had 500, and a recipient ending at 150 had 50.
                double oldFromBalance = MoneyAmount.normalize(result.fromBalance() + amount + fee);
                double oldToBalance = MoneyAmount.normalize(result.toBalance() - amount);
                String eventReason = reason != null ? reason : "Transfer";

                return TransferOperationOutcome.committed(
                        new BalanceChangeEvent(from, oldFromBalance, result.fromBalance(),
                                BalanceChangeEvent.Cause.TRANSFER, eventReason),
                        new BalanceChangeEvent(to, oldToBalance, result.toBalance(),
                                BalanceChangeEvent.Cause.TRANSFER, eventReason),
                        req.context().operationId());
            });
        } finally {
            // Runs whether the locked action returned or threw, after the player locks are already
            // released.
            migrationGate.releaseReadLock();
            lockManager.cleanupStaleLocks();
        }

        // Hooks run outside every lock, and the events are null for any outcome that did not
        // commit.
        if (outcome.fromEvent() != null) {
            hooks.afterBalanceChange(outcome.fromEvent());
        }
        if (outcome.toEvent() != null) {
            hooks.afterBalanceChange(outcome.toEvent());
        }
        if (outcome.logTransfer()) {
            hooks.afterTransfer(from, to, amount);
        }
        // operationId is null unless this call committed, so analysis covers only new commits.
        analyzeCommitted(outcome.operationId());
        return outcome.result();
    }

    private TransferResult mapTransferStatus(TransferStatus status) {
        return switch (status) {
            case SUCCESS -> TransferResult.SUCCESS;
            case INSUFFICIENT_FUNDS -> TransferResult.INSUFFICIENT_FUNDS;
            case SELF_TRANSFER -> TransferResult.SELF_TRANSFER;
            case INVALID_AMOUNT -> TransferResult.INVALID_AMOUNT;
            case RECIPIENT_MAX_BALANCE -> TransferResult.RECIPIENT_MAX_BALANCE;
            // Retry exhaustion and operation conflicts have no public code of their own and
            // surface as INVALID_AMOUNT.
            case CONCURRENT_MODIFICATION, OPERATION_CONFLICT -> TransferResult.INVALID_AMOUNT;
        };
    }

    private com.renroria.storage.spi.TransferResult transferWithRetry(TransferRequest request) {
        com.renroria.storage.spi.TransferResult result = storage.transfer(request);
        // With 3 attempts, storage is called once above and at most twice here. The loop stops at
        // the first other status and otherwise returns the last CONCURRENT_MODIFICATION result.
        for (int attempt = 1;
             attempt < MAX_CONCURRENT_WRITE_ATTEMPTS
                     && result.status() == TransferStatus.CONCURRENT_MODIFICATION;
             attempt++) {
            result = storage.transfer(request);
        }
        return result;
    }

    public void shutdown() {
    }

    private void analyzeCommitted(String operationId) {
        if (operationId == null) {
            return;
        }
        try {
            auditService.analyze(operationId);
        } catch (RuntimeException ignored) {
            // Audit failures must not affect the transfer result.
        }
    }

    private void reportConflict(OperationConflict conflict) {
        try {
            auditService.reportConflict(conflict);
        } catch (RuntimeException ignored) {
            // Audit failures must not affect the transfer result.
        }
    }

    /**
     * Carries the result and deferred side effects out of the locked lambda, so they can be
     * applied once the locks are released.
     */
    private record TransferOperationOutcome(
            TransferResult result,
            BalanceChangeEvent fromEvent,
            BalanceChangeEvent toEvent,
            boolean logTransfer,
            String operationId) {
        private static TransferOperationOutcome committed(
                BalanceChangeEvent fromEvent,
                BalanceChangeEvent toEvent,
                String operationId) {
            return new TransferOperationOutcome(
                    TransferResult.SUCCESS, fromEvent, toEvent, true, operationId);
        }

        private static TransferOperationOutcome failure(TransferResult result) {
            return new TransferOperationOutcome(result, null, null, false, null);
        }
    }
}
