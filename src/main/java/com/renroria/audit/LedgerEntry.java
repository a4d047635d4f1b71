/*
 * Immutable record of one player's balance change: delta, balances and account versions before and
 * after, and its role.
 */
package com.renroria.audit;

import java.time.Instant;
import java.util.UUID;

public record LedgerEntry(
    long entryId,
    String entryTxId,
    String operationId,
    LedgerEntryRole role,
    UUID playerUuid,
    double delta,
    double balanceBefore,
    double balanceAfter,
    long accountVersionBefore,
    long accountVersionAfter,
    Instant createdAt
) {}
