/*
 * Enumerates the kinds of economy operation that the audit rules classify and filter on.
 */
package com.renroria.audit;

public enum EconomyOperationType {
    DEPOSIT,
    WITHDRAW,
    TRANSFER,
    SET_BALANCE,
    RESET_BALANCE,
    STARTING_BALANCE,
    BOOTSTRAP,
    LEDGER_COMPACTION
}
