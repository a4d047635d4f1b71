/*
 * Integrity rule that reports a single CRITICAL finding when ledger supply and persisted balances
 * differ by half a cent or more. It also works without a trace: a null trace marks a scheduled
 * check, recorded as "<scheduled>" with no primary operation and no related players.
 */
package com.renroria.audit;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public final class ConservationMismatchRule implements AuditRule {
    private static final double TOLERANCE = 0.005d;
    @Override public String code() { return "CONSERVATION_MISMATCH"; }
    @Override public int version() { return 1; }
    @Override public AuditRuleKind kind() { return AuditRuleKind.INTEGRITY; }

    @Override
    public List<AuditFinding> evaluate(AuditContext context) {
        // Differences below 0.005 in either direction count as rounding noise, so -0.004 yields no
        // finding while 0.005 yields one.
        if (Math.abs(context.conservationDifference()) < TOLERANCE) return List.of();
        EconomicOperation operation = context.trace() == null ? null : context.trace().operation();
        return List.of(new AuditFinding(
            AuditFingerprints.forScope(code(), version(), context.availability().provider()),
            code(), version(), kind(), AuditSeverity.CRITICAL, 100,
            "Ledger supply no longer matches persisted account balances",
            AuditEvidence.of(Map.of("difference", Double.toString(context.conservationDifference()),
                "provider", context.availability().provider(), "checkedAt", Instant.now().toString(),
                "triggerOperationId", operation == null ? "<scheduled>" : operation.operationId())),
            operation == null ? null : operation.operationId(), null,
            operation == null ? List.of() : List.of(operation.operationId()),
            operation == null ? List.of() : operation.entries().stream().map(LedgerEntry::playerUuid).distinct().toList()));
    }
}
