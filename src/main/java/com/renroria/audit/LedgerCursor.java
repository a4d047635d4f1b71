/*
 * Pagination position pairing an entry's creation time with its ID; construction rejects a null
 * time or an ID below 1.
 */
package com.renroria.audit;

import java.time.Instant;

public record LedgerCursor(Instant createdAt, long entryId) implements AuditCursor {
    public LedgerCursor {
        if (createdAt == null || entryId < 1L) {
            throw new IllegalArgumentException("A ledger cursor requires a timestamp and positive entry ID");
        }
    }
}
