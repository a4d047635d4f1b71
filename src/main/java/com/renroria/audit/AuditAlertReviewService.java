/*
 * Defines the asynchronous moderator actions on a stored audit alert. Each takes the alert id, the
 * moderator and a free-text note, and completes with a ReviewResult. The unavailable factory gives
 * callers one uniform failure path when there is no audit provider.
 */
package com.renroria.audit;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Asynchronously records explicit moderator decisions for audit alerts. */
public interface AuditAlertReviewService {
    CompletableFuture<ReviewResult> acknowledge(long alertId, UUID moderatorUuid, String note);
    CompletableFuture<ReviewResult> resolve(long alertId, UUID moderatorUuid, String note);
    CompletableFuture<ReviewResult> markFalsePositive(long alertId, UUID moderatorUuid, String note);
    CompletableFuture<ReviewResult> reopen(long alertId, UUID moderatorUuid, String note);

    /**
     * Every returned future is already completed exceptionally with an AuditUnavailableException
     * carrying the given availability, and no storage is touched.
     */
    static AuditAlertReviewService unavailable(AuditAvailability availability) {
        return new AuditAlertReviewService() {
            private CompletableFuture<ReviewResult> failed() {
                return CompletableFuture.failedFuture(
                    new AuditUnavailableException(availability));
            }
            public CompletableFuture<ReviewResult> acknowledge(long alertId, UUID moderatorUuid, String note) { return failed(); }
            public CompletableFuture<ReviewResult> resolve(long alertId, UUID moderatorUuid, String note) { return failed(); }
            public CompletableFuture<ReviewResult> markFalsePositive(long alertId, UUID moderatorUuid, String note) { return failed(); }
            public CompletableFuture<ReviewResult> reopen(long alertId, UUID moderatorUuid, String note) { return failed(); }
        };
    }
}
