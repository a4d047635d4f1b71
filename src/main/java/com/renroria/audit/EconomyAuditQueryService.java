/*
 * Read side of the audit ledger, with paged ledger queries and single-operation traces delivered
 * as futures.
 */
package com.renroria.audit;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Read-only moderator/API query facade. It exposes no mutating storage capability. */
public interface EconomyAuditQueryService {
    AuditAvailability availability();
    CompletableFuture<AuditPage<LedgerEntryView>> ledger(LedgerQuery query);
    CompletableFuture<Optional<OperationTrace>> trace(String operationId);
}
