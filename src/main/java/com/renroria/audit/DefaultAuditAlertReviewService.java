/*
 * Maps each moderator action to a target status and runs the store's reviewAlert on the storage
 * executor. Availability is read once at construction, so an unsupported store makes every action
 * fail immediately without queuing any work.
 */
package com.renroria.audit;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Moderator review workflow over the audit store. */
public final class DefaultAuditAlertReviewService implements AuditAlertReviewService {
    private final EconomyAuditStore store;
    private final AuditAvailability availability;
    private final Executor storageExecutor;

    public DefaultAuditAlertReviewService(EconomyAuditStore store, Executor storageExecutor) {
        this.store = Objects.requireNonNull(store, "store");
        this.availability = store.auditAvailability();
        this.storageExecutor = Objects.requireNonNull(storageExecutor, "storageExecutor");
    }

    @Override public CompletableFuture<ReviewResult> acknowledge(long alertId, UUID moderatorUuid, String note) {
        return transition(alertId, AuditAlertStatus.ACKNOWLEDGED, moderatorUuid, note);
    }

    @Override public CompletableFuture<ReviewResult> resolve(long alertId, UUID moderatorUuid, String note) {
        return transition(alertId, AuditAlertStatus.RESOLVED, moderatorUuid, note);
    }

    @Override public CompletableFuture<ReviewResult> markFalsePositive(long alertId, UUID moderatorUuid, String note) {
        return transition(alertId, AuditAlertStatus.FALSE_POSITIVE, moderatorUuid, note);
    }

    @Override public CompletableFuture<ReviewResult> reopen(long alertId, UUID moderatorUuid, String note) {
        // Reopening targets OPEN, and no check of the alert's current state happens here.
        return transition(alertId, AuditAlertStatus.OPEN, moderatorUuid, note);
    }

    /**
     * All four actions share this path and differ only in the target status. Any exception from
     * reviewAlert, including the store's default UnsupportedOperationException, completes the
     * returned future exceptionally.
     */
    private CompletableFuture<ReviewResult> transition(long alertId, AuditAlertStatus target,
                                                       UUID moderatorUuid, String note) {
        if (!availability.supported()) {
            return CompletableFuture.failedFuture(new AuditUnavailableException(availability));
        }
        // The caller's thread never waits on storage; results and failures both arrive through the
        // future.
        return CompletableFuture.supplyAsync(() ->
            store.reviewAlert(alertId, target, moderatorUuid, note), storageExecutor);
    }
}
