/*
 * The kinds of entry that the transaction log records.
 */
package com.renroria.economy;

public enum TransactionType {
    GIVE,
    EARN,
    TAKE,
    SPEND,
    RESET,
    SET,
    TRANSFER
}
