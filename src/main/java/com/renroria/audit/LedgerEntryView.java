/*
 * Read-side row that joins a ledger entry with its operation's type, source, actor, amounts and
 * reason, plus a summary of related audit alerts.
 */
package com.renroria.audit;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record LedgerEntryView(
    long entryId,
    String operationId,
    EconomyOperationType operationType,
    EconomyOperationSource source,
    UUID actorUuid,
    UUID playerUuid,
    LedgerEntryRole role,
    double principal,
    double fee,
    double delta,
    double balanceBefore,
    double balanceAfter,
    long accountVersionBefore,
    long accountVersionAfter,
    String reason,
    Instant committedAt,
    Instant entryCreatedAt,
    boolean alertDataAvailable,
    int openAlertCount,
    String highestOpenSeverity,
    List<Long> relatedAlertIds
) {
    /**
     * List.copyOf makes the alert IDs immutable and throws on a null list or element, so callers
     * pass an empty list when there are no alerts.
     */
    public LedgerEntryView {
        relatedAlertIds = List.copyOf(relatedAlertIds);
    }
}
