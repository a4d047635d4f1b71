package com.renroria.economy;

/**
 * Result codes for withdrawal operations.
 */
public enum WithdrawResult {
    /**
     * Withdrawal completed successfully.
     */
    SUCCESS,

    /**
     * Amount was invalid.
     */
    INVALID_AMOUNT,

    /**
     * Player doesn't have enough balance.
     */
    INSUFFICIENT_FUNDS,

    /**
     * Operation was cancelled by an event.
     */
    EVENT_CANCELLED,

    /**
     * Player account not found.
     */
    ACCOUNT_NOT_FOUND
}
