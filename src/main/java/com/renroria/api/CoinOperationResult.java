/*
 * The outcome of a physical coin operation: success, or the reason it failed.
 */
package com.renroria.api;

/**
 * Result of a {@link PhysicalCoinsProvider} operation.
 */
public enum CoinOperationResult {
    /** The operation completed. */
    SUCCESS,

    /** The player does not hold enough coins, in inventory or bank. */
    INSUFFICIENT_FUNDS,

    /** The coins do not fit in the player's inventory. */
    NOT_ENOUGH_SPACE,

    /** The amount is zero or negative. */
    INVALID_AMOUNT;

    /**
     * @return true if the operation completed
     */
    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
