/*
 * Stand-in for the VaultUnlocked economy API (not the real one): the outcome of a deposit or
 * withdrawal, with the amount asked, the balance after it and, on failure, why.
 */
package net.milkbowl.vault2.economy;

public record EconomyResult(boolean success, double amount, double balance, String error) {
}
