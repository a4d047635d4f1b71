/*
 * Fire-and-forget audit entry points plus a health snapshot; the unavailable factory ignores every
 * call and reports zero counters, no check time and no error.
 */
package com.renroria.audit;

/** Non-blocking audit facade. */
public interface EconomyAuditService {
    void analyze(String operationId);
    void reportConflict(OperationConflict conflict);
    void reconcile();
    AuditHealth health();

    static EconomyAuditService unavailable(AuditAvailability availability) {
        return new EconomyAuditService() {
            public void analyze(String operationId) {}
            public void reportConflict(OperationConflict conflict) {}
            public void reconcile() {}
            public AuditHealth health() {
                return new AuditHealth(availability, null, 0.0d, 0, 0L, null);
            }
        };
    }
}
