/*
 * Request-and-result contract for balance changes. Each mutation takes one request record and
 * answers synchronously with a status-bearing result, while loading and lifecycle stay
 * asynchronous.
 */
package com.renroria.storage.spi;

import com.renroria.economy.PlayerBalance;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Storage operations that affect balances, plus loading and lifecycle.
 */
public interface EconomyStorage {
    OperationResult deposit(DepositRequest request);

    OperationResult withdraw(WithdrawRequest request);

    TransferResult transfer(TransferRequest request);

    OperationResult setBalance(SetBalanceRequest request);

    CompletableFuture<PlayerBalance> loadPlayer(UUID playerUuid);

    CompletableFuture<Map<UUID, PlayerBalance>> loadAll();

    CompletableFuture<Void> initialize();

    CompletableFuture<Void> shutdown();

    String name();

    double conservationAnomaly();

    boolean resetLedger();
}
