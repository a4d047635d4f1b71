/*
 * Integrity rule that flags a transfer unless its ledger entries are exactly one debit and one
 * credit whose deltas, rounded to cents, sum to minus the fee. Non-transfer operations and
 * balanced transfers yield no findings. A failing transfer yields one CRITICAL finding scored 100,
 * fingerprinted by rule code, version and operation ID. Its evidence records the entry, debit and
 * credit counts and the observed and expected delta sums.
 */
package com.renroria.audit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TransferPairRule implements AuditRule {
    @Override
    public String code() {
        return "TRANSFER_PAIR_MISSING";
    }
    @Override
    public int version() {
        return 1;
    }
    @Override
    public AuditRuleKind kind() {
        return AuditRuleKind.INTEGRITY;
    }

    @Override
    public List<AuditFinding> evaluate(AuditContext context) {
        var operation = context.trace().operation();
        if (operation.type() != EconomyOperationType.TRANSFER || valid(operation)) {
            return List.of();
        }
        List<String> operationIds = List.of(operation.operationId());
        // Distinct players in entry order; the first becomes the finding's primary player, or null
        // when the transfer has no entries.
        List<UUID> players = operation.entries().stream().map(LedgerEntry::playerUuid).distinct().toList();
        return List.of(new AuditFinding(
            AuditFingerprints.forScope(code(), version(), operation.operationId()),
            code(), version(), kind(), AuditSeverity.CRITICAL, 100,
            "Committed transfer does not contain a balanced debit and credit pair",
            AuditEvidence.of(Map.of(
                "operationId", operation.operationId(),
                "entryCount", Integer.toString(operation.entries().size()),
                "debitCount", Long.toString(operation.entries().stream().filter(entry -> entry.role() == LedgerEntryRole.DEBIT).count()),
                "creditCount", Long.toString(operation.entries().stream().filter(entry -> entry.role() == LedgerEntryRole.CREDIT).count()),
                "observedDelta", operation.entries().stream().map(entry -> money(entry.delta())).reduce(BigDecimal.ZERO, BigDecimal::add).toPlainString(),
                "expectedDelta", money(-operation.fee()).toPlainString()
            )),
            operation.operationId(),
            players.isEmpty() ? null : players.getFirst(),
            operationIds,
            players
        ));
    }

    private boolean valid(EconomicOperation operation) {
        long debits = operation.entries().stream().filter(entry -> entry.role() == LedgerEntryRole.DEBIT).count();
        long credits = operation.entries().stream().filter(entry -> entry.role() == LedgerEntryRole.CREDIT).count();
        // Each delta is rounded to cents before summing, so double error cannot break the
        // equality; deltas -10.50 and +10.00 with a fee of 0.50 sum to -0.50 and pass.
        BigDecimal delta = operation.entries().stream().map(entry -> money(entry.delta())).reduce(BigDecimal.ZERO, BigDecimal::add);
        return operation.entries().size() == 2
            && debits == 1
            && credits == 1
            && delta.compareTo(money(-operation.fee())) == 0;
    }

    private BigDecimal money(double value) {
        // BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 stays 0.1 before
        // HALF_UP rounding to two places; compareTo then ignores scale.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
    }
}
