/*
 * Holds one coin ledger entry: transaction id, player, entry type and a whole-number amount.
 */
package com.renroria.storage;

import java.util.UUID;

public record CoinTransactionRecord(
        String txId,
        UUID playerUuid,
        String type,
        long amount
) {}
