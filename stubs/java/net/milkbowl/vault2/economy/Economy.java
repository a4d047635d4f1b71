/*
 * Stand-in for the VaultUnlocked economy API (not the real one): the economy a provider registers
 * and a consuming plug-in calls, with only the members used here.
 */
package net.milkbowl.vault2.economy;

import java.util.UUID;

public interface Economy {

    String getName();

    double balance(UUID accountId);

    boolean has(UUID accountId, double amount);

    EconomyResult deposit(UUID accountId, double amount);

    EconomyResult withdraw(UUID accountId, double amount);
}
