/*
 * Carries the inputs of a deposit, meaning target player, amount and balance limits, with an
 * EconomyOperationContext that supplies the reason and transaction id.
 */
package com.renroria.storage.spi;

import java.util.UUID;

public record DepositRequest(UUID playerUuid, double amount, EconomyOperationContext context,
                             double maxBalance, double startingBalance) {
    /**
     * A null or blank txId is replaced by a random UUID through compatibility, and the source
     * becomes UNKNOWN.
     */
    public DepositRequest(UUID playerUuid, double amount, String reason, String txId,
                          double maxBalance, double startingBalance) {
        this(playerUuid, amount, EconomyOperationContext.compatibility(txId, reason),
                maxBalance, startingBalance);
    }

    public DepositRequest {
        if (context == null) throw new IllegalArgumentException("context is required");
    }

    public String reason() { return context.reason(); }
    public String txId() { return context.operationId(); }
}
