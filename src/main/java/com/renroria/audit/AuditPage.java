/*
 * One page of audit rows, the cursor that asks for the next page and whether more rows follow.
 */
package com.renroria.audit;

import java.util.List;

public record AuditPage<T>(List<T> rows, LedgerCursor next, boolean hasMore) {
    public AuditPage {
        rows = List.copyOf(rows);
    }
}
