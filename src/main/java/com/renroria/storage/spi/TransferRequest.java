/*
 * Inputs of a transfer between two accounts, with one operation context covering the whole
 * transfer.
 */
package com.renroria.storage.spi;

import java.util.UUID;

public record TransferRequest(UUID from, UUID to, double amount, double fee,
                              EconomyOperationContext context, double maxBalance,
                              double startingBalance) {
    public TransferRequest(UUID from, UUID to, double amount, double fee, String reason, String txId,
                           double maxBalance, double startingBalance) {
        this(from, to, amount, fee, EconomyOperationContext.compatibility(txId, reason),
                maxBalance, startingBalance);
    }

    public TransferRequest {
        if (context == null) throw new IllegalArgumentException("context is required");
    }

    /**
     * The sender's full charge: an amount of 100 with a fee of 5 gives 105. It is computed on each
     * call, not stored.
     */
    public double total() { return amount + fee; }
    public String reason() { return context.reason(); }
    public String txId() { return context.operationId(); }
}
