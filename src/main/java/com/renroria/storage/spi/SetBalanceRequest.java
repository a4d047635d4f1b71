/*
 * Carries a set-balance request together with its operation context.
 */
package com.renroria.storage.spi;

import java.util.UUID;

public record SetBalanceRequest(UUID playerUuid, double newBalance,
                                EconomyOperationContext context, double startingBalance) {
    /**
     * Unlike the deposit and withdraw legacy constructors, this one takes no txId and always
     * generates a random one, so retries through it never share an id.
     */
    public SetBalanceRequest(UUID playerUuid, double newBalance, String reason, double startingBalance) {
        this(playerUuid, newBalance, EconomyOperationContext.generated(
                EconomyOperationContext.UNKNOWN_SOURCE, null, reason), startingBalance);
    }

    public SetBalanceRequest {
        if (context == null) throw new IllegalArgumentException("context is required");
    }

    public String reason() { return context.reason(); }
    public String txId() { return context.operationId(); }
}
