/*
 * Holds one consistent set of economy collaborators: the storage, balance cache, balance and
 * transfer services, query service, and three audit services, built together so they share the
 * same storage and cache. create builds the full set. It decides multi-server mode from the
 * storage provider, preloads the cache only in single-server mode, and wires real audit services,
 * using an unavailable review service when the storage keeps no audit ledger. of wraps services a
 * caller supplies and always puts unavailable placeholders in the audit analysis and review slots.
 * An instance never changes after construction; retire shuts down its cache.
 */
package com.renroria.economy;

import com.renroria.audit.AuditAlertReviewService;
import com.renroria.audit.AuditAvailability;
import com.renroria.audit.DefaultAuditAlertReviewService;
import com.renroria.audit.DefaultEconomyAuditQueryService;
import com.renroria.audit.DefaultEconomyAuditService;
import com.renroria.audit.EconomyAuditQueryService;
import com.renroria.audit.EconomyAuditService;
import com.renroria.audit.EconomyAuditStore;
import com.renroria.config.RenroriaConfig;
import com.renroria.economy.hooks.PostOperationChain;
import com.renroria.storage.StorageProvider;
import com.renroria.storage.spi.EconomyStorage;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The constructor is private, so instances come only from create or of.
 */
final class EconomyRuntimeState {
    private final EconomyStorage storage;
    private final BalanceCache balanceCache;
    private final BalanceService balanceService;
    private final TransferService transferService;
    private final EconomyQueryService queryService;
    private final EconomyAuditQueryService auditQueryService;
    private final EconomyAuditService auditService;
    private final AuditAlertReviewService auditReviewService;

    private EconomyRuntimeState(
            EconomyStorage storage,
            BalanceCache balanceCache,
            BalanceService balanceService,
            TransferService transferService,
            EconomyQueryService queryService,
            EconomyAuditQueryService auditQueryService,
            EconomyAuditService auditService,
            AuditAlertReviewService auditReviewService) {
        this.storage = storage;
        this.balanceCache = balanceCache;
        this.balanceService = balanceService;
        this.transferService = transferService;
        this.queryService = queryService;
        this.auditQueryService = auditQueryService;
        this.auditService = auditService;
        this.auditReviewService = auditReviewService;
    }

    static EconomyRuntimeState create(
            @Nonnull EconomyStorage storage,
            @Nonnull PlayerLockManager lockManager,
            @Nonnull PostOperationChain hooks,
            @Nonnull MigrationGate migrationGate,
            @Nonnull IdempotencyHasher hasher,
            @Nonnull RenroriaConfig config,
            @Nonnull Logger logger,
            @Nonnull Executor storageExecutor,
            @Nonnull Executor analysisExecutor) {
        // Storage that is not a StorageProvider counts as single-server. For example, an
        // implementation of EconomyStorage alone gives false here, and the cache is then
        // preloaded.
        boolean multiServer = storage instanceof StorageProvider provider && provider.isMultiServerSafe();
        BalanceCache cache = new BalanceCache(storage, logger, multiServer);
        // Preload runs only when the storage does not report itself multi-server safe. The same
        // flag is also passed into the cache constructor.
        if (!multiServer) {
            cache.preload();
        }
        // Built before the two mutation services because both receive it. Storage work and
        // analysis run on separate executors.
        EconomyAuditService auditService = new DefaultEconomyAuditService(
            storage, storageExecutor, analysisExecutor, logger);
        // The balance and transfer services receive the same cache, lock manager, gate, hasher,
        // config and audit service instances.
        BalanceService balanceService = new BalanceService(
            storage, cache, lockManager, hooks, migrationGate, hasher, config, auditService);
        TransferService transferService = new TransferService(
            storage, cache, lockManager, hooks, migrationGate, hasher, config, auditService);
        // The leaderboard service is built over the same cache that the query service reads from.
        EconomyQueryService queryService = new EconomyQueryService(
            cache, new LeaderboardService(cache));
        EconomyAuditQueryService auditQueryService = new DefaultEconomyAuditQueryService(
            storage, storageExecutor);
        // Review requires storage that also implements EconomyAuditStore. Any other storage gets
        // an unavailable service labelled with storage.name() and a reason.
        AuditAlertReviewService auditReviewService = storage instanceof EconomyAuditStore auditStore
            ? new DefaultAuditAlertReviewService(auditStore, storageExecutor)
            : AuditAlertReviewService.unavailable(AuditAvailability.unsupported(
                storage.name(), "The active provider has no transactional audit ledger"));
        return new EconomyRuntimeState(
            storage, cache, balanceService, transferService, queryService, auditQueryService,
            auditService, auditReviewService);
    }

    /**
     * Unlike create, this path does no preload and builds no real audit analysis or review. Audit
     * queries are still wired to the storage on the given executor.
     */
    static EconomyRuntimeState of(
            @Nonnull EconomyStorage storage,
            @Nonnull BalanceCache balanceCache,
            @Nonnull BalanceService balanceService,
            @Nonnull TransferService transferService,
            @Nonnull LeaderboardService leaderboardService,
            @Nonnull Executor storageExecutor) {
        return new EconomyRuntimeState(
            storage, balanceCache, balanceService, transferService,
            new EconomyQueryService(balanceCache, leaderboardService),
            new DefaultEconomyAuditQueryService(storage, storageExecutor),
            EconomyAuditService.unavailable(AuditAvailability.unsupported(
                storage.name(), "Audit analysis is not configured")),
            AuditAlertReviewService.unavailable(AuditAvailability.unsupported(
                storage.name(), "Audit review is not configured")));
    }

    EconomyStorage storage() { return storage; }
    BalanceCache balanceCache() { return balanceCache; }
    BalanceService balanceService() { return balanceService; }
    TransferService transferService() { return transferService; }
    EconomyQueryService queryService() { return queryService; }
    EconomyAuditQueryService auditQueryService() { return auditQueryService; }
    EconomyAuditService auditService() { return auditService; }
    AuditAlertReviewService auditReviewService() { return auditReviewService; }

    /**
     * Shuts down only the cache; nothing else in the state is touched.
     */
    void retire() { balanceCache.shutdown(); }
}
