/*
 * Status codes carried by OperationResult, where success() is true only for SUCCESS.
 */
package com.renroria.storage.spi;

public enum OperationStatus {
    SUCCESS,
    EXCEEDS_MAX_BALANCE,
    INSUFFICIENT_FUNDS,
    INVALID_AMOUNT,
    EVENT_CANCELLED,
    ACCOUNT_NOT_FOUND,
    CONCURRENT_MODIFICATION,
    OPERATION_CONFLICT
}
