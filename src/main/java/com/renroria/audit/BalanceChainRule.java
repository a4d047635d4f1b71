/*
 * Integrity rule that checks every ledger entry of the traced operation. An entry is broken when
 * balance before plus delta differs from balance after, or when its account version did not rise
 * by exactly one. Each broken entry becomes a separate CRITICAL finding scored 100 and
 * fingerprinted by its entry id. The trace must be non-null.
 */
package com.renroria.audit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

public final class BalanceChainRule implements AuditRule {
    @Override public String code() { return "BALANCE_CHAIN_BROKEN"; }
    @Override public int version() { return 1; }
    @Override public AuditRuleKind kind() { return AuditRuleKind.INTEGRITY; }

    @Override
    public List<AuditFinding> evaluate(AuditContext context) {
        return context.trace().operation().entries().stream()
            .filter(this::isBroken)
            .map(entry -> new AuditFinding(
                AuditFingerprints.forScope(code(), version(), Long.toString(entry.entryId())),
                code(), version(), kind(), AuditSeverity.CRITICAL, 100,
                "Committed ledger entry breaks the account balance chain",
                AuditEvidence.of(Map.of("entryId", Long.toString(entry.entryId()),
                    "balanceBefore", money(entry.balanceBefore()).toPlainString(),
                    "delta", money(entry.delta()).toPlainString(),
                    "balanceAfter", money(entry.balanceAfter()).toPlainString(),
                    "expectedBalanceAfter", money(entry.balanceBefore()).add(money(entry.delta())).toPlainString(),
                    "accountVersionBefore", Long.toString(entry.accountVersionBefore()),
                    "accountVersionAfter", Long.toString(entry.accountVersionAfter()))),
                entry.operationId(), entry.playerUuid(), List.of(entry.operationId()), List.of(entry.playerUuid())))
            .toList();
    }

    /**
     * Amounts are compared after rounding to cents, so 10.00 + 0.1 against 10.1 passes, while
     * 10.00 + 5.00 against 15.01 fails.
     */
    private boolean isBroken(LedgerEntry entry) {
        return money(entry.balanceBefore()).add(money(entry.delta()))
            .compareTo(money(entry.balanceAfter())) != 0
            || entry.accountVersionAfter() != entry.accountVersionBefore() + 1L;
    }

    /**
     * Rounds HALF_UP to two places, so 2.345 becomes 2.35.
     */
    private BigDecimal money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
    }
}
