/*
 * The shared part of the JSON and MongoDB providers, which keep no ledger and are not multi-server
 * safe. Balance operations go through a LegacyStorageAdapter over the provider, which changes the
 * PlayerBalance records that loadPlayer hands out; so the provider keeps those records, creates a
 * missing account at the configured starting balance, and writes the records back on savePlayer,
 * saveAll and shutdown. A subclass only opens, reads, writes and closes its store.
 */
package com.renroria.storage;

import com.renroria.Main;
import com.renroria.economy.PlayerBalance;
import com.renroria.storage.spi.DepositRequest;
import com.renroria.storage.spi.EconomyStorage;
import com.renroria.storage.spi.OperationResult;
import com.renroria.storage.spi.SetBalanceRequest;
import com.renroria.storage.spi.TransferRequest;
import com.renroria.storage.spi.TransferResult;
import com.renroria.storage.spi.WithdrawRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

abstract class LoadedBalanceProvider implements StorageProvider, EconomyStorage {

    private final LegacyStorageAdapter adapter = new LegacyStorageAdapter(this);
    /** The records handed out, by player; the adapter changes them in place. */
    private final Map<UUID, PlayerBalance> loaded = new ConcurrentHashMap<>();
    /**
     * The latest applied deposit, withdrawal and transfer ids, which the adapter (and transfer here,
     * whose cached path checks only a ledger) asks ledgerTxIdExists for in place of a ledger, so a
     * repeated idempotency key changes nothing.
     */
    private final Set<String> appliedTxIds = Collections.newSetFromMap(Collections.synchronizedMap(
            new LinkedHashMap<>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > 10_000;
                }
            }));
    private boolean open;

    /** Opens the store. */
    protected abstract void open() throws Exception;

    /** The stored balance of a player, or null when none is stored. */
    protected abstract Double read(UUID playerUuid) throws Exception;

    /** Every stored balance by player. */
    protected abstract Map<UUID, Double> readAll() throws Exception;

    /** Stores the balances, replacing what is stored for those players. */
    protected abstract void write(Map<UUID, PlayerBalance> balances) throws Exception;

    /** Removes what is stored for a player. */
    protected abstract void remove(UUID playerUuid) throws Exception;

    /** Releases the store. */
    protected abstract void close() throws Exception;

    @Override
    public synchronized CompletableFuture<Void> initialize() {
        return call(() -> {
            open();
            open = true;
            return null;
        });
    }

    @Override
    public CompletableFuture<PlayerBalance> loadPlayer(@Nonnull UUID playerUuid) {
        PlayerBalance kept = loaded.get(playerUuid);
        return kept != null ? CompletableFuture.completedFuture(kept) : call(() -> {
            synchronized (this) {
                PlayerBalance again = loaded.get(playerUuid);
                if (again != null) {
                    return again;
                }
                Double stored = read(playerUuid);
                PlayerBalance balance = new PlayerBalance(playerUuid,
                        stored != null ? stored : Main.CONFIG.get().getStartingBalance());
                if (stored == null) {
                    write(Map.of(playerUuid, balance));
                }
                loaded.put(playerUuid, balance);
                return balance;
            }
        });
    }

    @Override
    public CompletableFuture<Void> savePlayer(@Nonnull UUID playerUuid, @Nonnull PlayerBalance balance) {
        return saveAll(Map.of(playerUuid, balance));
    }

    /**
     * Takes the given balances into the kept records (a kept record of the same player takes the
     * saved value), then writes every kept record, so a save with no balances flushes them.
     */
    @Override
    public synchronized CompletableFuture<Void> saveAll(@Nonnull Map<UUID, PlayerBalance> players) {
        return call(() -> {
            players.forEach((playerUuid, balance) -> {
                PlayerBalance kept = loaded.putIfAbsent(playerUuid, balance);
                if (kept != null && kept != balance) {
                    kept.setBalance(balance.getBalance(), balance.getLastReason());
                }
            });
            write(loaded);
            return null;
        });
    }

    @Override
    public synchronized CompletableFuture<Map<UUID, PlayerBalance>> loadAll() {
        return call(() -> {
            Map<UUID, PlayerBalance> all = new HashMap<>();
            readAll().forEach((playerUuid, balance) ->
                    all.put(playerUuid, loaded.computeIfAbsent(playerUuid, id -> new PlayerBalance(id, balance))));
            return all;
        });
    }

    @Override
    public synchronized CompletableFuture<Boolean> playerExists(@Nonnull UUID playerUuid) {
        return call(() -> loaded.containsKey(playerUuid) || read(playerUuid) != null);
    }

    @Override
    public synchronized CompletableFuture<Void> deletePlayer(@Nonnull UUID playerUuid) {
        loaded.remove(playerUuid);
        return call(() -> {
            remove(playerUuid);
            return null;
        });
    }

    /** Writes every kept record back, then closes the store; a second call does nothing. */
    @Override
    public synchronized CompletableFuture<Void> shutdown() {
        return call(() -> {
            if (open) {
                write(loaded);
                open = false;
                close();
            }
            return null;
        });
    }

    static <T> CompletableFuture<T> call(Callable<T> work) {
        try {
            return CompletableFuture.completedFuture(work.call());
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    // ==================== EconomyStorage through the adapter ====================

    @Override
    public OperationResult deposit(DepositRequest request) {
        return applied(request.txId(), adapter.deposit(request));
    }

    @Override
    public OperationResult withdraw(WithdrawRequest request) {
        return applied(request.txId(), adapter.withdraw(request));
    }

    private OperationResult applied(String txId, OperationResult result) {
        if (result.success() && !result.replayed()) {
            appliedTxIds.add(txId);
        }
        return result;
    }

    @Override
    public boolean ledgerTxIdExists(String txId) {
        return appliedTxIds.contains(txId);
    }

    @Override
    public TransferResult transfer(TransferRequest request) {
        if (request.txId() != null && ledgerTxIdExists(request.txId())) {
            return TransferResult.success(0, 0, true);
        }
        TransferResult result = adapter.transfer(request);
        if (result.success()) {
            appliedTxIds.add(request.txId());
        }
        return result;
    }

    @Override
    public OperationResult setBalance(SetBalanceRequest request) {
        return adapter.setBalance(request);
    }

    @Override
    public String name() {
        return getName();
    }

    @Override
    public double conservationAnomaly() {
        return getConservationAnomaly();
    }

    @Override
    public boolean resetLedger() {
        return false;
    }
}
