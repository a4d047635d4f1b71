/*
 * The economy provider that Renroria registers with Cassaforte. Every call goes to the running
 * plug-in's economy runtime at the time it is made, and each deposit or withdrawal answers with
 * whether it took and the balance after it.
 */
package com.renroria.lib.cassaforte;

import com.renroria.Main;
import com.renroria.economy.EconomyRuntime;

import it.cassaforte.api.EconomyProvider;
import it.cassaforte.api.TransactionResult;

import java.util.UUID;

/**
 * Cassaforte economy provider backed by the Renroria economy runtime.
 */
public final class RenroriaCassaforte implements EconomyProvider {

    @Override
    public String getName() {
        return "Renroria";
    }

    @Override
    public double getBalance(UUID playerId) {
        return runtime().getBalance(playerId);
    }

    @Override
    public boolean has(UUID playerId, double amount) {
        return runtime().hasBalance(playerId, amount);
    }

    @Override
    public TransactionResult deposit(UUID playerId, double amount) {
        boolean done = runtime().deposit(playerId, amount, "Cassaforte deposit");
        return new TransactionResult(done, getBalance(playerId), done ? "OK" : "Deposit refused");
    }

    @Override
    public TransactionResult withdraw(UUID playerId, double amount) {
        boolean done = runtime().withdraw(playerId, amount, "Cassaforte withdraw");
        return new TransactionResult(done, getBalance(playerId),
                done ? "OK" : "Insufficient funds or invalid amount");
    }

    private static EconomyRuntime runtime() {
        return Main.getInstance().getEconomyRuntime();
    }
}
