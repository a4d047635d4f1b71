/*
 * Outcome of a transfer, with both resulting balances and a replay flag.
 */
package com.renroria.storage.spi;

public record TransferResult(TransferStatus status, double fromBalance, double toBalance, boolean replayed) {
    public boolean success() { return status == TransferStatus.SUCCESS; }

    public static TransferResult success(double fromBalance, double toBalance, boolean replayed) {
        return new TransferResult(TransferStatus.SUCCESS, fromBalance, toBalance, replayed);
    }

    /**
     * Every failure factory reports 0 for both balances instead of the current ones, unlike
     * OperationResult. The balances are meaningful only when success() is true.
     */
    public static TransferResult insufficientFunds() {
        return new TransferResult(TransferStatus.INSUFFICIENT_FUNDS, 0, 0, false);
    }

    public static TransferResult selfTransfer() {
        return new TransferResult(TransferStatus.SELF_TRANSFER, 0, 0, false);
    }

    public static TransferResult invalidAmount() {
        return new TransferResult(TransferStatus.INVALID_AMOUNT, 0, 0, false);
    }

    public static TransferResult recipientMaxBalance() {
        return new TransferResult(TransferStatus.RECIPIENT_MAX_BALANCE, 0, 0, false);
    }

    public static TransferResult concurrentModification() {
        return new TransferResult(TransferStatus.CONCURRENT_MODIFICATION, 0, 0, false);
    }

    public static TransferResult operationConflict() {
        return new TransferResult(TransferStatus.OPERATION_CONFLICT, 0, 0, false);
    }
}
