/*
 * Marks how an entry took part in its operation; TransferPairRule counts DEBIT and CREDIT.
 */
package com.renroria.audit;

public enum LedgerEntryRole {
    CREDIT,
    DEBIT,
    ADJUSTMENT,
    SNAPSHOT
}
