/*
 * Outcome of an operation on one account, with its status, both balances and replay and
 * persistence flags.
 */
package com.renroria.storage.spi;

public record OperationResult(OperationStatus status, double newBalance,
                              double oldBalance, boolean replayed, boolean persisted) {
    public boolean success() { return status == OperationStatus.SUCCESS; }

    /**
     * Takes the balances old then new, while the record stores newBalance first. The constructor
     * call swaps them to match.
     */
    public static OperationResult success(double oldBalance, double newBalance, boolean replayed, boolean persisted) {
        return new OperationResult(OperationStatus.SUCCESS, newBalance, oldBalance, replayed, persisted);
    }

    public static OperationResult exceeded(double oldBalance) {
        // Every failure factory sets newBalance equal to oldBalance, replayed to false and
        // persisted to true. A caller can read newBalance unconditionally and get the unchanged
        // balance.
        return new OperationResult(OperationStatus.EXCEEDS_MAX_BALANCE, oldBalance, oldBalance, false, true);
    }

    public static OperationResult insufficientFunds(double oldBalance) {
        return new OperationResult(OperationStatus.INSUFFICIENT_FUNDS, oldBalance, oldBalance, false, true);
    }

    public static OperationResult cancelled(double oldBalance) {
        return new OperationResult(OperationStatus.EVENT_CANCELLED, oldBalance, oldBalance, false, true);
    }

    public static OperationResult concurrentModification(double currentBalance) {
        return new OperationResult(OperationStatus.CONCURRENT_MODIFICATION, currentBalance,
                currentBalance, false, true);
    }

    public static OperationResult operationConflict(double currentBalance) {
        return new OperationResult(OperationStatus.OPERATION_CONFLICT, currentBalance,
                currentBalance, false, true);
    }
}
