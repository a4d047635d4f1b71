package com.renroria.economy;

/**
 * Result codes for transfer operations.
 */
public enum TransferResult {
    /**
     * Transfer completed successfully.
     */
    SUCCESS,

    /**
     * Sender doesn't have enough funds (including fee).
     */
    INSUFFICIENT_FUNDS,

    /**
     * Sender and recipient are the same player.
     */
    SELF_TRANSFER,

    /**
     * Transfer amount is invalid or the transfer could not be completed.
     */
    INVALID_AMOUNT,

    /**
     * Recipient would exceed their max balance limit.
     */
    RECIPIENT_MAX_BALANCE
}
