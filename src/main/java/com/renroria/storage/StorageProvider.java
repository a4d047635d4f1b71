/*
 * Defines what an economy storage back end offers: lifecycle, per-player and bulk balance loading
 * and saving through CompletableFutures, and optional groups for name lookup, HUD preference,
 * atomic multi-server balance changes, a transaction ledger, point-in-time balances, ledger
 * compaction and transaction history. A provider must implement only the abstract methods. Every
 * optional method has a default that answers "unsupported" with a sentinel such as -1, null,
 * false, 0 or an empty collection. Some defaults chain together: the overloads without a txId
 * create a random id and delegate, purgeOldLedger derives a cutoff for compactLedgerBefore, and
 * the async temporal queries wrap their blocking versions.
 */
package com.renroria.storage;

import com.renroria.Main;
import com.renroria.economy.PlayerBalance;
import com.renroria.economy.TransactionEntry;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Interface for storage providers.
 * All storage operations are asynchronous by default.
 */
public interface StorageProvider {

    /**
     * Initializes the storage provider.
     * 
     * @return CompletableFuture that completes when initialization is done
     */
    CompletableFuture<Void> initialize();

    /**
     * Loads a player's balance from storage.
     * 
     * @param playerUuid the player's UUID
     * @return CompletableFuture with the player's balance
     */
    CompletableFuture<PlayerBalance> loadPlayer(@Nonnull UUID playerUuid);

    /**
     * Saves a player's balance to storage.
     * 
     * @param playerUuid the player's UUID
     * @param balance the balance to save
     * @return CompletableFuture that completes when save is done
     */
    CompletableFuture<Void> savePlayer(@Nonnull UUID playerUuid, @Nonnull PlayerBalance balance);

    /**
     * Saves multiple player balances to storage.
     * 
     * @param players map of UUID to PlayerBalance
     * @return CompletableFuture that completes when all saves are done
     */
    CompletableFuture<Void> saveAll(@Nonnull Map<UUID, PlayerBalance> players);

    /**
     * Synchronous version of saveAll. Blocks for up to 10 seconds;
     * failures and timeouts are logged, and an interrupt stays set on the thread.
     */
    default void saveAllSync(@Nonnull Map<UUID, PlayerBalance> dirtyPlayers) {
        // The wait is capped by get with a timeout, which does not cancel the future. A return
        // from here can therefore come while saveAll is still writing, so it does not prove the
        // data reached storage.
        try {
            saveAll(dirtyPlayers).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            Main.getInstance().getLogger().at(Level.WARNING).log("Saving balances to %s failed: %s", getName(), e);
        }
    }

    /**
     * Loads all player balances from storage.
     * 
     * @return CompletableFuture with a map of UUID to PlayerBalance
     */
    CompletableFuture<Map<UUID, PlayerBalance>> loadAll();

    /**
     * Checks if a player exists in storage.
     * 
     * @param playerUuid the player's UUID
     * @return CompletableFuture with true if player exists
     */
    CompletableFuture<Boolean> playerExists(@Nonnull UUID playerUuid);

    /**
     * Deletes a player's data from storage.
     * 
     * @param playerUuid the player's UUID
     * @return CompletableFuture that completes when deletion is done
     */
    CompletableFuture<Void> deletePlayer(@Nonnull UUID playerUuid);

    /**
     * Closes the storage provider and releases resources.
     * 
     * @return CompletableFuture that completes when shutdown is done
     */
    CompletableFuture<Void> shutdown();

    /**
     * Returns the name of this storage provider.
     */
    String getName();

    /**
     * Returns the number of players in storage.
     */
    int getPlayerCount();

    // ═══════════════════════════════════════════
    // Username Lookup Methods
    // ═══════════════════════════════════════════

    /**
     * Gets a player's UUID from their stored username.
     * 
     * @param playerName current username
     * @return UUID or null if not found
     */
    default CompletableFuture<UUID> getPlayerUuid(@Nonnull String playerName) {
        // Resolves at once with null, the same value a real lookup gives for an unknown name.
        // Through this default, "not supported" and "not found" look the same.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Gets a player's username from their stored data.
     * 
     * @param playerUuid the player's UUID
     * @return CompletableFuture with username, or null if not found
     */
    default CompletableFuture<String> getPlayerNameAsync(@Nonnull UUID playerUuid) {
        // Completes immediately with null without consulting any stored data, so every player
        // looks unnamed.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Updates a player's last known username.
     * 
     * @param playerUuid the player's UUID
     * @param playerName the player's current username
     */
    default void updatePlayerName(@Nonnull UUID playerUuid, @Nonnull String playerName) {
        // Default implementation does nothing
    }

    /**
     * Gets a player's UUID by their last known username.
     * 
     * @param playerName the player's username
     * @return CompletableFuture with UUID or null
     */
    default CompletableFuture<UUID> getPlayerUuidByName(@Nonnull String playerName) {
        // Same null-on-unknown rule as getPlayerUuid. The default never looks anything up,
        // whatever the name.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Gets all known player usernames as a map of UUID -> username.
     * 
     * @return Map of UUID to username
     */
    default Map<UUID, String> getAllPlayerNamesSync() {
        // Returns the immutable empty map from Collections, so a caller that tries to add entries
        // to the result gets an exception.
        return Collections.emptyMap();
    }

    /**
     * Gets a player's HUD visibility preference.
     * 
     * @param playerUuid the player's UUID
     * @return CompletableFuture with true if HUD is visible (default)
     */
    default CompletableFuture<Boolean> getHudVisible(@Nonnull UUID playerUuid) {
        // Every player reads as visible, so providers without preference storage show the HUD to
        // everyone.
        return CompletableFuture.completedFuture(true);
    }

    /**
     * Sets a player's HUD visibility preference.
     * 
     * @param playerUuid the player's UUID
     * @param visible true to show HUD, false to hide
     * @return CompletableFuture that completes when saved
     */
    default CompletableFuture<Void> setHudVisible(@Nonnull UUID playerUuid, boolean visible) {
        // Completes without storing the flag, so a later default getHudVisible still answers true
        // even after a call with false.
        return CompletableFuture.completedFuture(null);
    }
    // ═══════════════════════════════════════════
    // MULTI-SERVER ATOMIC OPERATIONS
    // ═══════════════════════════════════════════

    /**
     * Returns true if this provider supports safe multi-server atomic operations.
     */
    default boolean isMultiServerSafe() {
        // With false, callers know the atomic methods below only return their sentinels of -1 or
        // null.
        return false;
    }

    /**
     * Atomic deposit.
     * 
     * @param uuid Player UUID
     * @param amount Amount to add
     * @param maxBalance Maximum allowed balance
     * @param startingBalance Starting balance used when the player row does not exist yet
     * @param txId Transaction ID for ledger dedup
     * @return New balance after operation, or -1 if multi-server safety not available
     */
    default double atomicDeposit(UUID uuid, double amount, double maxBalance, double startingBalance, String txId) {
        // Ignores every argument, so a deposit of any size, including zero or a repeated txId,
        // reports -1 rather than a balance.
        return -1; // Caller should fall back to local cache
    }

    /** Compatibility wrapper for callers that do not have a transaction id. */
    default double atomicDeposit(UUID uuid, double amount, double maxBalance, double startingBalance) {
        // Each call makes a fresh random UUID string as txId. Two calls with identical arguments
        // therefore get different ids, and ledger dedup cannot treat a retry through this overload
        // as the same operation.
        return atomicDeposit(uuid, amount, maxBalance, startingBalance, UUID.randomUUID().toString());
    }

    /**
     * Atomic withdraw.
     * 
     * @param uuid Player UUID
     * @param amount Amount to withdraw
     * @param txId Transaction ID for ledger dedup
     * @return New balance after operation, or -1 if insufficient funds / not available
     */
    default double atomicWithdraw(UUID uuid, double amount, String txId) {
        // Because -1 also stands for insufficient funds, a caller seeing -1 cannot tell that case
        // from an unsupported provider without checking isMultiServerSafe.
        return -1; // Caller should fall back to local cache
    }

    /** Compatibility wrapper for callers that do not have a transaction id. */
    default double atomicWithdraw(UUID uuid, double amount) {
        // Same fresh-id behavior as the deposit wrapper: retries through this overload never share
        // a txId.
        return atomicWithdraw(uuid, amount, UUID.randomUUID().toString());
    }

    /**
     * Atomic set balance.
     * 
     * @param uuid Player UUID
     * @param amount New balance
     * @param startingBalance Starting balance used when setting a missing player balance
     * @param txId Transaction ID for ledger
     * @return New balance, or -1 if not supported
     */
    default double atomicSetBalance(UUID uuid, double amount, double startingBalance, String txId) {
        // Ignores amount and startingBalance and reports -1 for any input.
        return -1;
    }

    /** Compatibility wrapper for callers that do not have a transaction id. */
    default double atomicSetBalance(UUID uuid, double amount, double startingBalance) {
        // Delegates with a random txId, like the other wrappers.
        return atomicSetBalance(uuid, amount, startingBalance, UUID.randomUUID().toString());
    }

    /**
     * Atomic transfer: sender withdraw + receiver deposit in a single transaction.
     * 
     * @return double[]{senderBalance, receiverBalance} or null if failed
     */
    default double[] atomicTransfer(UUID from, UUID to, double amount, double fee,
            double maxBalance, double startingBalance, String txId) {
        // A successful result holds two entries, with index 0 for the sender's balance and index 1
        // for the receiver's. The default returns null for every input, including a fee of zero.
        return null; // Caller should fall back
    }

    /** Compatibility wrapper for callers that do not have a transaction id. */
    default double[] atomicTransfer(UUID from, UUID to, double amount, double fee,
            double maxBalance, double startingBalance) {
        // One random txId covers the whole transfer, so both legs share that id.
        return atomicTransfer(from, to, amount, fee, maxBalance, startingBalance,
                UUID.randomUUID().toString());
    }

    // ═══════════════════════════════════════════
    // TRANSACTION LEDGER (optional capability)
    // ═══════════════════════════════════════════

    /**
     * Atomically save a player's balance AND append a ledger entry.
     *
     * @param playerUuid Player to save
     * @param playerBalance Player balance to persist
     * @param txId Transaction ID (idempotency key)
     * @param delta Signed change amount
     * @param reason Human-readable reason
     * @return true if saved; the default implementation always returns true
     */
    default boolean saveLedgerAndBalance(UUID playerUuid, PlayerBalance playerBalance,
            String txId, double delta, String reason) {
        // Nothing is written by this default, so a true result alone does not show the balance
        // reached storage. hasLedgerSupport tells whether this path does real work.
        return true;
    }

    /**
     * Atomically save BOTH transfer participants and the ledger in one transaction.
     * The default implementation reports failure.
     */
    default AtomicTransferResult saveTransferLedgerAndBalances(
            UUID from, PlayerBalance fromBalance, String fromTxId, double fromDelta,
            UUID to, PlayerBalance toBalance, String toTxId, double toDelta,
            String reason) {
        // The result carries status FAILED, and both balances, txIds and deltas are ignored.
        // Unlike saveLedgerAndBalance, an unsupported provider here cannot be mistaken for a
        // committed write.
        return AtomicTransferResult.failed(AtomicTransferResult.Status.FAILED);
    }

    /**
     * Checks whether ledger provider/schema is known to be available.
     */
    default boolean hasLedgerSupport() {
        // Callers can test this before relying on the ledger defaults nearby, which answer true,
        // false, 0 or empty values without touching storage.
        return false;
    }

    /** Inserts or refreshes a pending coin transaction. */
    default boolean insertCoinTransactionPending(String txId, UUID playerUuid, String type, long amount) {
        // Reports success for any txId without recording it, so findPendingCoinTransactions never
        // returns it later. The amount is a long here, while balances elsewhere are double.
        return true;
    }

    /** Updates the status of a coin transaction. */
    default void updateCoinTransactionStatus(String txId, String status) { }

    /** Returns pending coin transactions. */
    default List<CoinTransactionRecord> findPendingCoinTransactions() {
        // Immutable empty list. Since the default insert stores nothing, there is never a pending
        // entry to return.
        return Collections.emptyList();
    }

    /**
     * Returns the total number of ledger entries for a player.
     *
     * @param playerUuid Player to check
     * @return Entry count, or 0 if not supported
     */
    default long countLedgerEntriesForPlayer(UUID playerUuid) {
        // A 0 here looks the same as a player who has no entries.
        return 0;
    }

    /**
     * Returns the sum of all ledger deltas for a player.
     *
     * @param playerUuid Player to check
     * @return Sum of deltas, or 0 if not supported
     */
    default double getSumDeltaForPlayer(UUID playerUuid) {
        // A 0 here looks the same as a player whose deltas sum to zero.
        return 0;
    }

    /**
     * TEST ONLY: Injects a raw ledger entry for a player.
     *
     * @param playerUuid Player UUID
     * @param delta Signed change amount
     */
    default void injectOrphanDeltaForTest(UUID playerUuid, double delta) {
        // No-op for providers without ledger support
    }

    /**
     * TEST ONLY: Removes previously injected orphan deltas for a player.
     *
     * @param playerUuid Player UUID
     */
    default void removeOrphanDeltaForTest(UUID playerUuid) {
        // No-op for providers without ledger support
    }

    /**
     * Checks if a ledger entry with the given transaction ID already exists.
     *
     * @param txId Transaction ID to check
     * @return true if the txId has been used before
     */
    default boolean ledgerTxIdExists(String txId) {
        // False for every id, so under the default any txId looks unused and duplicate checks
        // through this method never trigger.
        return false;
    }

    /**
     * Returns the current conservation anomaly amount.
     * Non-zero values indicate money was created or destroyed outside the normal economy flow.
     *
     * @return Anomaly amount, or 0 if no anomaly detected or provider doesn't support detection
     */
    default double getConservationAnomaly() {
        // Zero for all providers without detection, the same value a balanced economy gives.
        return 0;
    }

    /**
     * Truncates the transaction ledger and resets the conservation baseline.
     *
     * @return true if the reset was performed, false if not supported
     */
    default boolean resetLedger() {
        // False tells the caller that nothing was truncated and no baseline was reset.
        return false;
    }

    // ═══════════════════════════════════════════
    // TEMPORAL QUERIES (optional capability)
    // ═══════════════════════════════════════════

    /**
     * Query a player's balance at a specific point in time.
     *
     * @param playerUuid Player to check
     * @param at Point in time to query
     * @return Balance at that time, or -1 if not supported / not enough data
     */
    default double getBalanceAtTime(UUID playerUuid, Instant at) {
        // -1 also stands for "not enough data". getBalanceAtTimeAsync treats any negative value as
        // absent.
        return -1;
    }

    /**
     * Async version of temporal balance query.
     *
     * @param playerUuid Player to check
     * @param at Point in time under query
     * @return Optional with balance at that time, or empty
     */
    default CompletableFuture<Optional<Double>> getBalanceAtTimeAsync(UUID playerUuid, Instant at) {
        // supplyAsync without an executor runs the blocking query on the common ForkJoinPool. The
        // test is val >= 0, so -1 gives Optional.empty() while 0.0 gives Optional.of(0.0).
        return CompletableFuture.supplyAsync(() -> {
            double val = getBalanceAtTime(playerUuid, at);
            return val >= 0 ? Optional.of(val) : Optional.empty();
        });
    }

    /**
     * Get balances of all players at a snapshot in time.
     *
     * @param at Point in time to query
     * @return Map of UUID to balance, or empty map if not supported
     */
    default Map<UUID, Double> getAllBalancesAtTime(Instant at) {
        // Immutable empty map, which looks the same as a snapshot with no players.
        return Collections.emptyMap();
    }

    /**
     * Async version of all balances snapshot.
     *
     * @param at Point in time under query
     * @return Map of UUID to balance, or empty map
     */
    default CompletableFuture<Map<UUID, Double>> getAllBalancesAtTimeAsync(Instant at) {
        // Also runs on the common ForkJoinPool. The default's empty map passes straight through.
        return CompletableFuture.supplyAsync(() -> getAllBalancesAtTime(at));
    }

    // ═══════════════════════════════════════════
    // LEDGER COMPACTION (optional capability)
    // ═══════════════════════════════════════════

    /**
     * Compacts the transaction ledger entries before a given cutoff.
     *
     * @param cutoff Entries before this instant will be compacted
     * @return Number of rows affected, or 0 if not supported
     */
    default int compactLedgerBefore(Instant cutoff) {
        // Zero rows means either nothing was older than the cutoff or compaction is not supported.
        return 0;
    }

    /**
     * Compacts ledger entries older than the given retention period.
     *
     * @param retentionDays days to keep; negative = no-op
     * @return result of {@link #compactLedgerBefore(Instant)}
     */
    default int purgeOldLedger(int retentionDays) {
        // Example: 30 gives a cutoff 30 days before now. 0 puts the cutoff at the current instant,
        // so everything earlier is compacted. -1 returns 0 without calling compactLedgerBefore.
        if (retentionDays < 0) return 0;
        // Instant.minus with ChronoUnit.DAYS counts a day as exactly 86400 seconds, with no
        // time-zone adjustment.
        Instant cutoff = Instant.now().minus(retentionDays, ChronoUnit.DAYS);
        return compactLedgerBefore(cutoff);
    }

    /**
     * Purges transaction log rows older than the given number of days.
     *
     * @param retentionDays days to keep
     * @return number of rows deleted
     */
    default int purgeOldTransactions(int retentionDays) {
        // Separate from purgeOldLedger: it never calls compactLedgerBefore, and the default
        // deletes nothing.
        return 0;
    }

    /**
     * Persists a single transaction entry to durable storage.
     * No-op for providers that do not support transaction history persistence.
     *
     * @param entry the transaction entry to store
     */
    default void logTransaction(TransactionEntry entry) {
        // Default no-op: providers without transaction support simply discard the entry
    }

    /**
     * Asynchronously queries transaction history from durable storage.
     * Returns an empty list for providers that do not support transaction queries.
     *
     * @param playerFilter username to filter by (may be null for all players)
     * @param limit maximum number of entries to return
     * @param offset number of entries to skip (for pagination)
     * @return future containing the list of matching transaction entries
     */
    default CompletableFuture<List<TransactionEntry>> queryTransactionsAsync(
            String playerFilter, int limit, int offset) {
        // Immutable empty list for every filter, limit and offset, matching
        // countTransactionsAsync's 0, so paging shows no pages.
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    /**
     * Asynchronously counts the total number of transactions matching a player filter.
     *
     * @param playerFilter username to filter by (may be null for all players)
     * @return future containing the total matching transaction count
     */
    default CompletableFuture<Integer> countTransactionsAsync(String playerFilter) {
        // Zero for any filter, including null.
        return CompletableFuture.completedFuture(0);
    }
}
