/*
 * One committed economic operation with its ledger entries; the entries are copied into an
 * unmodifiable list, which rejects null entries.
 */
package com.renroria.audit;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** One atomically committed economic business operation. */
public record EconomicOperation(String operationId, EconomyOperationType type,
                                EconomyOperationSource source, UUID actorUuid,
                                double principal, double fee, String reason,
                                Instant committedAt, List<LedgerEntry> entries) {
    public EconomicOperation { entries = List.copyOf(entries); }
}
