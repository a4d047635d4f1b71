/*
 * The economy that Renroria registers with VaultUnlocked. Every call goes to the running plug-in's
 * economy runtime at the time it is made, and each deposit or withdrawal answers with whether it
 * took and the balance after it.
 */
package com.renroria.lib.vaultunlocked;

import com.renroria.Main;
import com.renroria.economy.EconomyRuntime;

import java.util.UUID;

import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResult;

/**
 * VaultUnlocked economy backed by the Renroria economy runtime.
 */
public final class RenroriaUnlocked implements Economy {

    @Override
    public String getName() {
        return "Renroria";
    }

    @Override
    public double balance(UUID accountId) {
        return runtime().getBalance(accountId);
    }

    @Override
    public boolean has(UUID accountId, double amount) {
        return runtime().hasBalance(accountId, amount);
    }

    @Override
    public EconomyResult deposit(UUID accountId, double amount) {
        boolean done = runtime().deposit(accountId, amount, "VaultUnlocked deposit");
        return new EconomyResult(done, amount, balance(accountId), done ? null : "Deposit refused");
    }

    @Override
    public EconomyResult withdraw(UUID accountId, double amount) {
        boolean done = runtime().withdraw(accountId, amount, "VaultUnlocked withdraw");
        return new EconomyResult(done, amount, balance(accountId),
                done ? null : "Insufficient funds or invalid amount");
    }

    private static EconomyRuntime runtime() {
        return Main.getInstance().getEconomyRuntime();
    }
}
