/*
 * Read-only query facade that decides at construction whether the given storage is also an
 * EconomyAuditStore. If it is, ledger pages and operation traces are fetched on the storage
 * executor. If not, store stays null and availability is unsupported, so every query returns a
 * failed future before store could be used.
 */
package com.renroria.audit;

import com.renroria.storage.spi.EconomyStorage;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public final class DefaultEconomyAuditQueryService implements EconomyAuditQueryService {
    private final EconomyAuditStore store;
    private final AuditAvailability availability;
    private final Executor storageExecutor;

    public DefaultEconomyAuditQueryService(EconomyStorage storage, Executor storageExecutor) {
        this.storageExecutor = Objects.requireNonNull(storageExecutor, "storageExecutor");
        if (storage instanceof EconomyAuditStore auditStore) {
            this.store = auditStore;
            this.availability = auditStore.auditAvailability();
        } else {
            // Both query methods check availability before touching store, so this null is never
            // dereferenced.
            this.store = null;
            this.availability = AuditAvailability.unsupported(storage.name(),
                "The active provider has no transactional audit ledger");
        }
    }

    @Override public AuditAvailability availability() { return availability; }

    @Override
    public CompletableFuture<AuditPage<LedgerEntryView>> ledger(LedgerQuery query) {
        Objects.requireNonNull(query, "query");
        if (!availability.supported()) {
            return CompletableFuture.failedFuture(new AuditUnavailableException(availability));
        }
        return CompletableFuture.supplyAsync(() -> store.queryLedger(query), storageExecutor);
    }

    @Override
    public CompletableFuture<Optional<OperationTrace>> trace(String operationId) {
        // The id check comes before the availability check, so a blank id or one longer than 64
        // characters fails with IllegalArgumentException even on an unsupported provider.
        if (operationId == null || operationId.isBlank() || operationId.length() > 64) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("operationId is required"));
        }
        if (!availability.supported()) {
            return CompletableFuture.failedFuture(new AuditUnavailableException(availability));
        }
        // An id with no stored operation completes with an empty Optional rather than failing.
        return CompletableFuture.supplyAsync(() -> store.findOperation(operationId)
            .map(OperationTrace::new), storageExecutor);
    }
}
