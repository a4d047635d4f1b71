/*
 * Inputs of a withdrawal, with the reason and txId read through the operation context.
 */
package com.renroria.storage.spi;

import java.util.UUID;

public record WithdrawRequest(UUID playerUuid, double amount,
                              EconomyOperationContext context, double startingBalance) {
    public WithdrawRequest(UUID playerUuid, double amount, String reason, String txId) {
        // This form passes 0 as startingBalance. Both legacy forms route txId through
        // compatibility, so a null or blank one is replaced by a random UUID.
        this(playerUuid, amount, EconomyOperationContext.compatibility(txId, reason), 0);
    }

    public WithdrawRequest(UUID playerUuid, double amount, String reason, String txId, double startingBalance) {
        this(playerUuid, amount, EconomyOperationContext.compatibility(txId, reason), startingBalance);
    }

    public WithdrawRequest {
        if (context == null) throw new IllegalArgumentException("context is required");
    }

    public String reason() { return context.reason(); }
    public String txId() { return context.operationId(); }
}
