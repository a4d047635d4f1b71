/*
 * One line of the transaction log: when, what kind, who (and, for a transfer, to whom) and how
 * much.
 */
package com.renroria.economy;

import java.time.Instant;
import java.util.UUID;

public record TransactionEntry(Instant timestamp, TransactionType type, UUID playerUuid, String playerName,
                               UUID targetUuid, String targetName, double amount) {
}
