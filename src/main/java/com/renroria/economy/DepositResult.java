package com.renroria.economy;

/**
 * Result of a deposit operation.
 */
public enum DepositResult {
    /** Deposit completed successfully */
    SUCCESS,
    /** Amount was negative, zero, or invalid */
    INVALID_AMOUNT,
    /** Would exceed maximum balance */
    EXCEEDS_MAX_BALANCE,
    /** Event was cancelled by another listener */
    EVENT_CANCELLED,
    /** Player account does not exist */
    ACCOUNT_NOT_FOUND
}
