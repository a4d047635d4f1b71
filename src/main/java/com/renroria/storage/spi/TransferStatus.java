/*
 * Status codes for TransferResult, where success() is true only for SUCCESS.
 */
package com.renroria.storage.spi;

public enum TransferStatus {
    SUCCESS,
    INSUFFICIENT_FUNDS,
    SELF_TRANSFER,
    INVALID_AMOUNT,
    RECIPIENT_MAX_BALANCE,
    CONCURRENT_MODIFICATION,
    OPERATION_CONFLICT
}
