/*
 * Persistence contract the audit services read from and write to. Alert persistence and review
 * throw by default, so a store can offer ledger reads alone.
 */
package com.renroria.audit;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Provider-neutral audit persistence contract. */
public interface EconomyAuditStore {
    AuditAvailability auditAvailability();
    AuditPage<LedgerEntryView> queryLedger(LedgerQuery query);
    Optional<EconomicOperation> findOperation(String operationId);
    double conservationDifference();
    List<EconomicOperation> recentOperationsForReconciliation(int maximumOperations);

    /**
     * A store that keeps this default fails every analysis that has findings, and the pipeline
     * records the failure as its last persistence error.
     */
    default void persistFinding(AuditFinding finding) {
        throw new UnsupportedOperationException("Audit alerts are not supported");
    }

    default ReviewResult reviewAlert(long alertId, AuditAlertStatus targetStatus,
                                     UUID moderatorUuid, String note) {
        throw new UnsupportedOperationException("Audit alert review is not supported");
    }
}
