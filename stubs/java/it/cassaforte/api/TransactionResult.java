/*
 * Stand-in for the Cassaforte API (not the real one): whether a deposit or withdrawal took, and
 * the balance left after it.
 */
package it.cassaforte.api;

public record TransactionResult(boolean successful, double balance, String message) {
}
