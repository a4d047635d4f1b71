/*
 * Carries the outcome of a two-account transfer write: a status plus the sender's and recipient's
 * resulting balances. The committed and duplicate factories keep real balances, while failed sets
 * both to -1, so the balances only mean something for those two statuses.
 */
package com.renroria.storage;

public record AtomicTransferResult(Status status, double fromBalance, double toBalance) {
    
    public enum Status {
        COMMITTED,
        DUPLICATE,
        INSUFFICIENT_FUNDS,
        RECIPIENT_MAX_BALANCE,
        FAILED
    }
    
    public static AtomicTransferResult committed(double fromBalance, double toBalance) {
        return new AtomicTransferResult(Status.COMMITTED, fromBalance, toBalance);
    }
    
    public static AtomicTransferResult duplicate(double fromBalance, double toBalance) {
        return new AtomicTransferResult(Status.DUPLICATE, fromBalance, toBalance);
    }
    
    public static AtomicTransferResult failed(Status status) {
        return new AtomicTransferResult(status, -1, -1);
    }
}
