/*
 * Integrity rule that warns when a non-transfer operation raises some balance but its source is
 * not on a fixed approved list. Transfers and the UNKNOWN source are skipped outright, so only
 * named, unapproved sources produce a finding. That finding has WARNING severity and score 70, is
 * fingerprinted by code, version and operation ID, and lists every distinct player touched.
 */
package com.renroria.audit;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UnexpectedMintSourceRule implements AuditRule {
    /**
     * PLAYER is absent, so a non-transfer with a positive delta from the PLAYER source is flagged.
     */
    private static final Set<String> ALLOWED_MINT_SOURCES = Set.of(
        "ADMIN", "API", "JOBS", "COINS", "MARKETPLACE", "SYSTEM", "MIGRATION"
    );

    @Override public String code() { return "UNEXPECTED_MINT_SOURCE"; }
    @Override public int version() { return 1; }
    @Override public AuditRuleKind kind() { return AuditRuleKind.INTEGRITY; }

    @Override
    public List<AuditFinding> evaluate(AuditContext context) {
        var operation = context.trace().operation();
        if (operation.type() == EconomyOperationType.TRANSFER || operation.source().id().equals("UNKNOWN")) return List.of();
        if (ALLOWED_MINT_SOURCES.contains(operation.source().id())
            || operation.entries().stream().noneMatch(entry -> entry.delta() > 0)) return List.of();
        return List.of(new AuditFinding(
            AuditFingerprints.forScope(code(), version(), operation.operationId()),
            code(), version(), kind(), AuditSeverity.WARNING, 70,
            "Positive balance mutation came from an unapproved structured source",
            AuditEvidence.of(Map.of(
                "source", operation.source().id(),
                "operationType", operation.type().name(),
                "principal", Double.toString(operation.principal())
            )),
            operation.operationId(),
            operation.entries().getFirst().playerUuid(),
            List.of(operation.operationId()),
            operation.entries().stream().map(LedgerEntry::playerUuid).distinct().toList()
        ));
    }
}
