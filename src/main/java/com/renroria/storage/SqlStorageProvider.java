/*
 * The JDBC storage that H2StorageProvider and MySQLStorageProvider share; they differ only in the
 * connection they open and in isMultiServerSafe. All work runs on one connection, one call at a
 * time. Each deposit, withdrawal, transfer and set-balance is one database transaction that checks
 * the rules, moves the account's balance and version, and writes one economy_operations row with
 * its ledger rows, so a player's ledger deltas always sum to the balance. A missing account is
 * created at the starting balance by its own STARTING_BALANCE operation. An operation id seen
 * before is a replay when the request's fingerprint matches and a conflict when it does not. The
 * audit store reads and writes through SqlEconomyAuditReader and SqlAuditAlertRepository.
 */
package com.renroria.storage;

import com.renroria.Main;
import com.renroria.audit.AuditAlertStatus;
import com.renroria.audit.AuditAvailability;
import com.renroria.audit.AuditFinding;
import com.renroria.audit.AuditPage;
import com.renroria.audit.AuditStorageException;
import com.renroria.audit.EconomicOperation;
import com.renroria.audit.EconomyAuditStore;
import com.renroria.audit.EconomyOperationType;
import com.renroria.audit.LedgerEntryRole;
import com.renroria.audit.LedgerEntryView;
import com.renroria.audit.LedgerQuery;
import com.renroria.audit.ReviewResult;
import com.renroria.economy.IdempotencyHasher;
import com.renroria.economy.MoneyAmount;
import com.renroria.economy.PlayerBalance;
import com.renroria.storage.spi.DepositRequest;
import com.renroria.storage.spi.EconomyOperationContext;
import com.renroria.storage.spi.EconomyStorage;
import com.renroria.storage.spi.OperationResult;
import com.renroria.storage.spi.OperationStatus;
import com.renroria.storage.spi.SetBalanceRequest;
import com.renroria.storage.spi.TransferRequest;
import com.renroria.storage.spi.TransferResult;
import com.renroria.storage.spi.WithdrawRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Uses one connection, opened by initialize and used by every later call, with the balances,
 * ledger and operations tables under the configured prefix. Money moves only through entry, which
 * checks the account's version, so a write that raced another fails its whole transaction instead
 * of overwriting.
 */
abstract class SqlStorageProvider implements StorageProvider, EconomyStorage, EconomyAuditStore {

    /**
     * Source recorded on operations the provider starts itself: account creation and ledger reset.
     */
    private static final String SYSTEM_SOURCE = "SYSTEM";
    /**
     * Prefix of the tx ids injectOrphanDeltaForTest writes; removeOrphanDeltaForTest deletes by
     * it.
     */
    private static final String ORPHAN_PREFIX = "orphan-test-";
    /**
     * Turns request strings into fingerprints; system operations store the hash of their own
     * random id.
     */
    private static final IdempotencyHasher HASHER = new IdempotencyHasher();

    /**
     * Every method uses this connection; the synchronized methods keep one call on it at a time,
     * which transaction depends on when it switches auto-commit.
     */
    private Connection connection;
    /**
     * Table names with the configured prefix, set by initialize.
     */
    private String balances;
    private String ledger;
    private String operations;
    /**
     * Audit helpers built on the same connection once the schema is migrated.
     */
    private SqlEconomyAuditReader reader;
    private SqlAuditAlertRepository alerts;

    /** Opens the provider's database connection. */
    protected abstract Connection connect() throws SQLException;

    /**
     * Loads a JDBC driver through the plug-in's class loader, which registers it. DriverManager
     * itself looks drivers up through the context class loader of the thread that first uses it,
     * which need not see the plug-in's jar.
     */
    protected static void loadDriver(String className) throws SQLException {
        try {
            // Class.forName initialises the driver class, and a JDBC driver registers itself with
            // DriverManager when initialised.
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Wrapped so that initialize's SQLException handling turns a missing driver into a
            // failed future.
            throw new SQLException(e);
        }
    }

    @Override
    public synchronized CompletableFuture<Void> initialize() {
        try {
            connection = connect();
            String prefix = Main.CONFIG.get().getTablePrefix();
            balances = prefix + "balances";
            ledger = prefix + "economy_ledger";
            operations = prefix + "economy_operations";
            try (Statement statement = connection.createStatement()) {
                // Balances are DECIMAL(20,2), matching money(), which rounds every amount to two
                // places before it is stored.
                statement.execute("CREATE TABLE IF NOT EXISTS " + balances + " (player_uuid VARCHAR(36) PRIMARY KEY, "
                        + "balance DECIMAL(20,2) NOT NULL, player_name VARCHAR(32), hud_visible BOOLEAN DEFAULT TRUE)");
                // Ledger deltas keep four places; tx_id is unique, so one ledger id can be written
                // only once.
                statement.execute("CREATE TABLE IF NOT EXISTS " + ledger + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                        + "tx_id VARCHAR(128) NOT NULL UNIQUE, player_uuid VARCHAR(36) NOT NULL, "
                        + "delta DECIMAL(20,4) NOT NULL, balance_after DECIMAL(20,4) NOT NULL, reason VARCHAR(255), "
                        + "created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3))");
            }
            // Later statements write a version column on balances, operation columns on the ledger
            // and rows in economy_operations, none of which these CREATE statements make; migrate
            // runs before any of them and before the audit helpers get the connection.
            SqlSchemaMigrator.migrate(connection, prefix);
            reader = new SqlEconomyAuditReader(connection, prefix);
            alerts = new SqlAuditAlertRepository(connection, prefix);
            return CompletableFuture.completedFuture(null);
        } catch (SQLException e) {
            // Any failure here, a missing driver included, fails the returned future instead of
            // throwing.
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public synchronized CompletableFuture<Void> shutdown() {
        try {
            // A second call, or one after an initialize that opened no connection, does nothing.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
            return CompletableFuture.completedFuture(null);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    // ==================== Balances ====================

    @Override
    public synchronized CompletableFuture<PlayerBalance> loadPlayer(@Nonnull UUID playerUuid) {
        try {
            // Creating a missing account and reading an existing one run in one transaction, so a
            // new player's first load commits the account with its STARTING_BALANCE operation and
            // ledger row.
            Account account = transaction(() -> account(playerUuid.toString(), startingBalance(), now()));
            // A fresh record; changing it does not touch the database.
            return CompletableFuture.completedFuture(new PlayerBalance(playerUuid, account.balance().doubleValue()));
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Saves the balance as saveAll does. */
    @Override
    public CompletableFuture<Void> savePlayer(@Nonnull UUID playerUuid, @Nonnull PlayerBalance balance) {
        return saveAll(Map.of(playerUuid, balance));
    }

    /**
     * Saves the given balances, each through the ledger: a missing account is inserted by a
     * BOOTSTRAP operation and an account that holds another balance is set by a SET_BALANCE one.
     * Balances are committed by each operation, so a flush with no balances writes nothing.
     */
    @Override
    public synchronized CompletableFuture<Void> saveAll(@Nonnull Map<UUID, PlayerBalance> players) {
        try {
            for (Map.Entry<UUID, PlayerBalance> entry : players.entrySet()) {
                String uuid = entry.getKey().toString();
                // Read outside a transaction; the create or set below runs in its own.
                Account account = readAccount(uuid);
                // The comparison uses the rounded value, so a saved amount that rounds to the
                // stored balance writes nothing.
                BigDecimal balance = money(entry.getValue().getBalance());
                if (account == null) {
                    // A BOOTSTRAP operation creates the row at the saved balance, not at the
                    // starting balance.
                    transaction(() -> createAccount(uuid, balance,
                            EconomyOperationType.BOOTSTRAP, "Imported balance", now()));
                } else if (account.balance().compareTo(balance) != 0) {
                    // The change goes through setBalance, so it gets its own SET_BALANCE operation
                    // and ADJUSTMENT ledger row like any other balance change.
                    setBalance(new SetBalanceRequest(entry.getKey(), balance.doubleValue(), "Imported balance",
                            startingBalance().doubleValue()));
                }
            }
            return CompletableFuture.completedFuture(null);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public synchronized CompletableFuture<Map<UUID, PlayerBalance>> loadAll() {
        // Reads balances only, without names or HUD preferences.
        try (PreparedStatement statement = connection.prepareStatement("SELECT player_uuid, balance FROM " + balances);
             ResultSet rows = statement.executeQuery()) {
            Map<UUID, PlayerBalance> all = new HashMap<>();
            while (rows.next()) {
                UUID uuid = UUID.fromString(rows.getString(1));
                // getDouble turns the DECIMAL balance into the double PlayerBalance holds.
                all.put(uuid, new PlayerBalance(uuid, rows.getDouble(2)));
            }
            return CompletableFuture.completedFuture(all);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public synchronized CompletableFuture<Boolean> playerExists(@Nonnull UUID playerUuid) {
        try {
            return CompletableFuture.completedFuture(readAccount(playerUuid.toString()) != null);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Removes the account with its ledger rows, so the ledger still sums to the balances. */
    @Override
    public synchronized CompletableFuture<Void> deletePlayer(@Nonnull UUID playerUuid) {
        try {
            transaction(() -> {
                // Ledger rows go first, within the same transaction, so a failure leaves both
                // tables as they were and the conservation sums unchanged.
                update("DELETE FROM " + ledger + " WHERE player_uuid = ?", playerUuid.toString());
                return update("DELETE FROM " + balances + " WHERE player_uuid = ?", playerUuid.toString());
            });
            return CompletableFuture.completedFuture(null);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public synchronized int getPlayerCount() {
        // COUNT(*) always returns one row, so number gives no null here.
        return (int) number("SELECT COUNT(*) FROM " + balances).longValue();
    }

    // ==================== Names and HUD preference ====================

    @Override
    public synchronized void updatePlayerName(@Nonnull UUID playerUuid, @Nonnull String playerName) {
        try {
            transaction(() -> {
                // Creates the account when missing so the UPDATE finds a row; a name update for a
                // new player therefore also commits its starting balance.
                account(playerUuid.toString(), startingBalance(), now());
                return update("UPDATE " + balances + " SET player_name = ? WHERE player_uuid = ?",
                        playerName, playerUuid.toString());
            });
        } catch (SQLException e) {
            // Unlike the methods that return futures, a failure here reaches the caller as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized CompletableFuture<UUID> getPlayerUuidByName(@Nonnull String playerName) {
        // Both sides are lower-cased in SQL; with several matching rows, text keeps the last one
        // read.
        String uuid = text("SELECT player_uuid FROM " + balances + " WHERE LOWER(player_name) = LOWER(?)", playerName);
        return CompletableFuture.completedFuture(uuid == null ? null : UUID.fromString(uuid));
    }

    @Override
    public synchronized CompletableFuture<String> getPlayerNameAsync(@Nonnull UUID playerUuid) {
        return CompletableFuture.completedFuture(
                text("SELECT player_name FROM " + balances + " WHERE player_uuid = ?", playerUuid.toString()));
    }

    @Override
    public synchronized Map<UUID, String> getAllPlayerNamesSync() {
        Map<UUID, String> names = new HashMap<>();
        query("SELECT player_uuid, player_name FROM " + balances + " WHERE player_name IS NOT NULL",
                rows -> names.put(UUID.fromString(rows.getString(1)), rows.getString(2)));
        return names;
    }

    @Override
    public synchronized CompletableFuture<Boolean> getHudVisible(@Nonnull UUID playerUuid) {
        String visible = text("SELECT hud_visible FROM " + balances + " WHERE player_uuid = ?", playerUuid.toString());
        // getString on a BOOLEAN column may come back as "1" or "true" depending on the database,
        // so both count as visible; no row counts as visible too.
        return CompletableFuture.completedFuture(visible == null || visible.equals("1") || visible.equalsIgnoreCase("true"));
    }

    @Override
    public synchronized CompletableFuture<Void> setHudVisible(@Nonnull UUID playerUuid, boolean visible) {
        try {
            // Changes only an existing row, so the preference of a player without an account is
            // not stored.
            update("UPDATE " + balances + " SET hud_visible = ? WHERE player_uuid = ?", visible, playerUuid.toString());
            return CompletableFuture.completedFuture(null);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    // ==================== EconomyStorage ====================

    @Override
    public synchronized OperationResult deposit(DepositRequest req) {
        // Checked before the database is touched, so an invalid amount writes no operation and
        // creates no account.
        if (!MoneyAmount.isValidPositive(req.amount())) {
            return new OperationResult(OperationStatus.INVALID_AMOUNT, 0, 0, false, true);
        }
        BigDecimal amount = money(req.amount());
        String uuid = req.playerUuid().toString();
        // single looks up the operation id first; this work runs only for a new id, inside the
        // same transaction.
        return single(req.context(), EconomyOperationType.DEPOSIT, uuid, amount, now -> {
            // The request's own starting balance is used when the account is missing.
            Account account = account(uuid, money(req.startingBalance()), now);
            // Example: balance 990.00, amount 20.00, maximum 1000.00 gives 1010.00, above the
            // maximum, so the deposit is refused at 990.00 with no operation row; an account
            // created just above still commits.
            if (account.balance().add(amount).compareTo(money(req.maxBalance())) > 0) {
                return OperationResult.exceeded(account.balance().doubleValue());
            }
            // Both the operation's principal and the ledger delta are the amount, credited to the
            // player.
            return write(req.context(), EconomyOperationType.DEPOSIT, amount, uuid, account, amount,
                    LedgerEntryRole.CREDIT, now);
        });
    }

    @Override
    public synchronized OperationResult withdraw(WithdrawRequest req) {
        if (!MoneyAmount.isValidPositive(req.amount())) {
            return new OperationResult(OperationStatus.INVALID_AMOUNT, 0, 0, false, true);
        }
        BigDecimal amount = money(req.amount());
        String uuid = req.playerUuid().toString();
        return single(req.context(), EconomyOperationType.WITHDRAW, uuid, amount, now -> {
            Account account = account(uuid, money(req.startingBalance()), now);
            // Withdrawing the whole balance is allowed: 30.00 from 30.00 compares equal and leaves
            // 0.00, while 30.01 is refused.
            if (account.balance().compareTo(amount) < 0) {
                return OperationResult.insufficientFunds(account.balance().doubleValue());
            }
            // The debit delta is the negated amount, so the ledger sum falls with the balance.
            return write(req.context(), EconomyOperationType.WITHDRAW, amount, uuid, account, amount.negate(),
                    LedgerEntryRole.DEBIT, now);
        });
    }

    @Override
    public synchronized OperationResult setBalance(SetBalanceRequest req) {
        // Zero is accepted here, unlike in deposit and withdraw, so an account can be set to
        // empty.
        if (!MoneyAmount.isValidNonNegative(req.newBalance())) {
            return new OperationResult(OperationStatus.INVALID_AMOUNT, 0, 0, false, true);
        }
        BigDecimal target = money(req.newBalance());
        String uuid = req.playerUuid().toString();
        return single(req.context(), EconomyOperationType.SET_BALANCE, uuid, target, now -> {
            Account account = account(uuid, money(req.startingBalance()), now);
            // The delta moves the current balance to the target: from 40.00 to 25.00 writes
            // -15.00, and a target equal to the balance still writes an ADJUSTMENT row of 0.00.
            return write(req.context(), EconomyOperationType.SET_BALANCE, target, uuid, account,
                    target.subtract(account.balance()), LedgerEntryRole.ADJUSTMENT, now);
        });
    }

    @Override
    public synchronized TransferResult transfer(TransferRequest req) {
        // Checked before the amounts, so a self-transfer is reported as such even with an invalid
        // amount.
        if (req.from().equals(req.to())) {
            return TransferResult.selfTransfer();
        }
        if (!MoneyAmount.isValidPositive(req.amount()) || !MoneyAmount.isValidNonNegative(req.fee())) {
            return TransferResult.invalidAmount();
        }
        BigDecimal amount = money(req.amount());
        BigDecimal fee = money(req.fee());
        String from = req.from().toString();
        String to = req.to().toString();
        String opId = req.context().operationId();
        // The accounts part "from>to" keeps the direction, so a reversed transfer under the same
        // id is a conflict, not a replay.
        String fingerprint = fingerprint(req.context(), EconomyOperationType.TRANSFER, from + ">" + to, amount, fee);
        try {
            return transaction(() -> {
                // The same replay check as single, inside this transaction, reporting both
                // balances on a replay.
                String stored = text("SELECT request_fingerprint FROM " + operations + " WHERE operation_id = ?", opId);
                if (stored != null) {
                    return stored.equals(fingerprint)
                            ? TransferResult.success(balanceOf(from), balanceOf(to), true)
                            : TransferResult.operationConflict();
                }
                Timestamp now = now();
                // Both accounts are created when missing before any check, so a refused transfer
                // can still commit new accounts.
                Account source = account(from, money(req.startingBalance()), now);
                Account target = account(to, money(req.startingBalance()), now);
                // Example: amount 10.00 and fee 1.00 from a source holding 50.00 give a total of
                // 11.00; the source ends at 39.00 and the target gains 10.00, while the fee leaves
                // the ledger's total supply.
                BigDecimal total = amount.add(fee);
                if (source.balance().compareTo(total) < 0) {
                    return TransferResult.insufficientFunds();
                }
                // Only the amount counts toward the recipient's maximum, since the fee never
                // reaches them.
                if (target.balance().add(amount).compareTo(money(req.maxBalance())) > 0) {
                    return TransferResult.recipientMaxBalance();
                }
                insertOperation(opId, fingerprint, EconomyOperationType.TRANSFER, req.context().source(),
                        req.context().actorUuid(), amount, fee, req.reason(), now);
                // Two ledger rows under one operation, with tx ids of the operation id plus -D and
                // -C, which keeps them apart under the unique tx_id.
                BigDecimal fromAfter = entry(opId, opId + "-D", LedgerEntryRole.DEBIT, from, source, total.negate(),
                        req.reason(), now);
                BigDecimal toAfter = entry(opId, opId + "-C", LedgerEntryRole.CREDIT, to, target, amount,
                        req.reason(), now);
                return TransferResult.success(fromAfter.doubleValue(), toAfter.doubleValue(), false);
            });
        } catch (VersionMoved e) {
            return TransferResult.concurrentModification();
        } catch (SQLException e) {
            // Other SQL errors escape as IllegalStateException after the rollback.
            if (isConcurrent(e)) return TransferResult.concurrentModification();
            throw new IllegalStateException("Transfer failed", e);
        }
    }

    @Override
    public String name() {
        return getName();
    }

    @Override
    public double conservationAnomaly() {
        return getConservationAnomaly();
    }

    // ==================== Ledger capabilities ====================

    @Override
    public boolean hasLedgerSupport() {
        return true;
    }

    @Override
    public synchronized boolean ledgerTxIdExists(String txId) {
        // Ledger tx ids are operation ids, with -D and -C for transfers and opId- plus the
        // player's UUID for reset snapshots.
        return text("SELECT tx_id FROM " + ledger + " WHERE tx_id = ?", txId) != null;
    }

    /** Ledger supply less persisted balances; 0 while every balance is explained by its deltas. */
    @Override
    public synchronized double getConservationAnomaly() {
        // COALESCE makes empty tables sum to 0 rather than null. Example: deltas summing to 150.00
        // against balances summing to 140.00 give 10.00, more money in the ledger than the
        // accounts hold.
        return number("SELECT COALESCE(SUM(delta), 0) FROM " + ledger).subtract(
                number("SELECT COALESCE(SUM(balance), 0) FROM " + balances)).doubleValue();
    }

    /** Empties the ledger and its operations, then writes one SNAPSHOT row per account. */
    @Override
    public synchronized boolean resetLedger() {
        try {
            transaction(() -> {
                Timestamp now = now();
                String opId = UUID.randomUUID().toString();
                // Ledger rows are deleted before operations; one BOOTSTRAP operation then owns
                // every snapshot row.
                update("DELETE FROM " + ledger);
                update("DELETE FROM " + operations);
                insertOperation(opId, fingerprint(opId), EconomyOperationType.BOOTSTRAP, SYSTEM_SOURCE, null,
                        BigDecimal.ZERO, BigDecimal.ZERO, "Ledger reset", now);
                // Each account gets one SNAPSHOT row whose delta equals its balance, so every
                // player's deltas sum to the balance again; it records the version before and
                // version + 1 after.
                update("INSERT INTO " + ledger + " (tx_id, player_uuid, delta, balance_after, reason, created_at, "
                        + "operation_id, entry_role, balance_before, account_version_before, account_version_after, "
                        + "schema_version) SELECT CONCAT(?, player_uuid), player_uuid, balance, balance, ?, ?, ?, ?, 0, "
                        + "version, version + 1, 2 FROM " + balances,
                        opId + "-", "Ledger reset snapshot", now, opId, LedgerEntryRole.SNAPSHOT.name());
                // Bumps every version to the version + 1 the snapshot rows recorded; it must
                // follow the INSERT, whose SELECT reads the old versions.
                return update("UPDATE " + balances + " SET version = version + 1");
            });
            return true;
        } catch (SQLException e) {
            // The whole reset has been rolled back; the failure is only logged and reported as
            // false.
            Main.getInstance().getLogger().at(Level.WARNING).log("Ledger reset failed: %s", e.getMessage());
            return false;
        }
    }

    @Override
    public synchronized long countLedgerEntriesForPlayer(UUID playerUuid) {
        return number("SELECT COUNT(*) FROM " + ledger + " WHERE player_uuid = ?", playerUuid.toString()).longValue();
    }

    @Override
    public synchronized double getSumDeltaForPlayer(UUID playerUuid) {
        return number("SELECT COALESCE(SUM(delta), 0) FROM " + ledger + " WHERE player_uuid = ?",
                playerUuid.toString()).doubleValue();
    }

    @Override
    public synchronized void injectOrphanDeltaForTest(UUID playerUuid, double delta) {
        try {
            // A ledger row with no balance change, so getConservationAnomaly moves by delta until
            // removeOrphanDeltaForTest deletes it; its operation columns are left empty.
            update("INSERT INTO " + ledger + " (tx_id, player_uuid, delta, balance_after, reason, created_at) "
                    + "VALUES (?, ?, ?, ?, 'Test orphan delta', ?)", ORPHAN_PREFIX + UUID.randomUUID(),
                    playerUuid.toString(), money(delta), money(delta), now());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void removeOrphanDeltaForTest(UUID playerUuid) {
        try {
            // LIKE on the prefix removes only the rows injectOrphanDeltaForTest wrote, all of them
            // at once for that player.
            update("DELETE FROM " + ledger + " WHERE player_uuid = ? AND tx_id LIKE ?", playerUuid.toString(),
                    ORPHAN_PREFIX + "%");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The balance after the player's last ledger row at or before the moment, or -1 without one. */
    @Override
    public synchronized double getBalanceAtTime(UUID playerUuid, Instant at) {
        // A row at exactly the moment counts; rows in the same millisecond are ordered by id, so
        // the last inserted wins.
        BigDecimal balance = number("SELECT balance_after FROM " + ledger + " WHERE player_uuid = ? AND created_at <= ? "
                + "ORDER BY created_at DESC, id DESC LIMIT 1", playerUuid.toString(), Timestamp.from(at));
        return balance == null ? -1 : balance.doubleValue();
    }

    @Override
    public synchronized Map<UUID, Double> getAllBalancesAtTime(Instant at) {
        Map<UUID, Double> snapshot = new HashMap<>();
        // Rows come oldest first and each overwrites the player's entry, so the map keeps each
        // player's last balance at or before the moment; players with no row by then are absent.
        query("SELECT player_uuid, balance_after FROM " + ledger + " WHERE created_at <= ? ORDER BY created_at, id",
                rows -> snapshot.put(UUID.fromString(rows.getString(1)), rows.getBigDecimal(2).doubleValue()),
                Timestamp.from(at));
        return snapshot;
    }

    @Override
    public synchronized int compactLedgerBefore(Instant cutoff) {
        try {
            // A failure is logged and reported as 0 replaced rows instead of thrown.
            return SqlLedgerCompactor.compact(connection, ledger, cutoff).replacedRows();
        } catch (SQLException e) {
            Main.getInstance().getLogger().at(Level.WARNING).log("Ledger compaction failed: %s", e.getMessage());
            return 0;
        }
    }

    // ==================== EconomyAuditStore ====================

    @Override
    public AuditAvailability auditAvailability() {
        // Reports audit support under the provider's name.
        return AuditAvailability.supported(getName());
    }

    @Override
    public synchronized AuditPage<LedgerEntryView> queryLedger(LedgerQuery query) {
        // audit turns SQL errors into AuditStorageException for audit callers.
        return audit(() -> reader.queryLedger(query));
    }

    @Override
    public synchronized Optional<EconomicOperation> findOperation(String operationId) {
        return audit(() -> reader.findOperation(operationId));
    }

    @Override
    public double conservationDifference() {
        // The same value as getConservationAnomaly.
        return getConservationAnomaly();
    }

    @Override
    public synchronized List<EconomicOperation> recentOperationsForReconciliation(int maximumOperations) {
        return audit(() -> reader.recentOperationsForReconciliation(maximumOperations));
    }

    @Override
    public synchronized void persistFinding(AuditFinding finding) {
        audit(() -> {
            // Writes the finding through the alert repository; the null result is discarded.
            alerts.upsert(finding);
            return null;
        });
    }

    @Override
    public synchronized ReviewResult reviewAlert(long alertId, AuditAlertStatus targetStatus, UUID moderatorUuid, String note) {
        return audit(() -> alerts.review(alertId, targetStatus, moderatorUuid, note));
    }

    // ==================== Operation internals ====================

    private record Account(BigDecimal balance, long version) {}

    /** Thrown when an account's version moved between its read and its write. */
    private static final class VersionMoved extends RuntimeException {
        VersionMoved() {
            // No message, cause, suppression or stack trace, so throwing it on each version clash
            // costs little.
            super(null, null, false, false);
        }
    }

    @FunctionalInterface
    private interface SqlWork<T> {
        T run() throws SQLException;
    }

    @FunctionalInterface
    private interface SingleWork {
        OperationResult run(Timestamp now) throws SQLException;
    }

    /** Runs a one-account operation: replay or conflict when its id is known, else the work. */
    private OperationResult single(EconomyOperationContext context, EconomyOperationType type, String uuid,
                                   BigDecimal amount, SingleWork work) {
        // write stores this same fingerprint later, since each caller passes the same amount to
        // both.
        String fingerprint = fingerprint(context, type, uuid, amount, BigDecimal.ZERO);
        try {
            // The lookup and the work share one transaction, so a known id never runs the work
            // again.
            return transaction(() -> {
                String stored = text("SELECT request_fingerprint FROM " + operations + " WHERE operation_id = ?",
                        context.operationId());
                if (stored != null) {
                    // A replay reports the current balance as both before and after, since nothing
                    // moves.
                    double current = balanceOf(uuid);
                    return stored.equals(fingerprint)
                            ? OperationResult.success(current, current, true, true)
                            : OperationResult.operationConflict(current);
                }
                // One timestamp for the whole operation, shared by its operation row and ledger
                // rows.
                return work.run(now());
            });
        } catch (VersionMoved e) {
            // balanceOf runs after the rollback, so it reports the committed balance.
            return OperationResult.concurrentModification(balanceOf(uuid));
        } catch (SQLException e) {
            if (isConcurrent(e)) return OperationResult.concurrentModification(balanceOf(uuid));
            // Other errors surface with the operation type in the message.
            throw new IllegalStateException(type + " failed", e);
        }
    }

    /** Writes a one-entry operation and reports the balance change. */
    private OperationResult write(EconomyOperationContext context, EconomyOperationType type, BigDecimal principal,
                                  String uuid, Account account, BigDecimal delta, LedgerEntryRole role,
                                  Timestamp now) throws SQLException {
        String opId = context.operationId();
        // One-account operations always record a zero fee.
        insertOperation(opId, fingerprint(context, type, uuid, principal, BigDecimal.ZERO), type, context.source(),
                context.actorUuid(), principal, BigDecimal.ZERO, context.reason(), now);
        BigDecimal after = entry(opId, opId, role, uuid, account, delta, context.reason(), now);
        // Before is the balance read at the start of this transaction; after is what entry wrote.
        return OperationResult.success(account.balance().doubleValue(), after.doubleValue(), false, true);
    }

    /** The account, created at the starting balance by a STARTING_BALANCE operation when missing. */
    private Account account(String uuid, BigDecimal startingBalance, Timestamp now) throws SQLException {
        Account account = readAccount(uuid);
        return account != null ? account
                : createAccount(uuid, startingBalance, EconomyOperationType.STARTING_BALANCE, "Starting balance", now);
    }

    private Account createAccount(String uuid, BigDecimal balance, EconomyOperationType type, String reason,
                                  Timestamp now) throws SQLException {
        // The row starts at 0 with version 0 and is then moved to the starting amount by an
        // ordinary ledger entry, so even an account's first money has a ledger row and its deltas
        // sum to its balance from the start.
        update("INSERT INTO " + balances + " (player_uuid, balance, version) VALUES (?, 0, 0)", uuid);
        String opId = UUID.randomUUID().toString();
        // System operations have no caller id, so the hash of the random id serves as fingerprint.
        insertOperation(opId, fingerprint(opId), type, SYSTEM_SOURCE, null, balance, BigDecimal.ZERO, reason, now);
        BigDecimal after = entry(opId, opId, LedgerEntryRole.ADJUSTMENT, uuid, new Account(BigDecimal.ZERO, 0),
                balance, reason, now);
        // Version 1 matches what entry wrote; example: a starting balance of 100.00 gives a row
        // moving 0.00 to 100.00 and version 0 to 1.
        return new Account(after, 1);
    }

    private Account readAccount(String uuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT balance, version FROM " + balances + " WHERE player_uuid = ?")) {
            statement.setString(1, uuid);
            try (ResultSet rows = statement.executeQuery()) {
                // Null when missing, which account and saveAll use to decide on creating the
                // account.
                return rows.next() ? new Account(rows.getBigDecimal(1), rows.getLong(2)) : null;
            }
        }
    }

    /** Moves the account by delta under a version check and writes its ledger row; returns the new balance. */
    private BigDecimal entry(String opId, String txId, LedgerEntryRole role, String uuid, Account account,
                             BigDecimal delta, String reason, Timestamp now) throws SQLException {
        // The UPDATE matches only while the version is still the one read. Example: read at
        // version 4, another server moves it to 5, the update count is 0, and VersionMoved rolls
        // the whole operation back.
        BigDecimal after = account.balance().add(delta);
        if (update("UPDATE " + balances + " SET balance = ?, version = ? WHERE player_uuid = ? AND version = ?",
                after, account.version() + 1, uuid, account.version()) != 1) {
            throw new VersionMoved();
        }
        // The ledger row records balance and version before and after the move, with schema
        // version 2.
        update("INSERT INTO " + ledger + " (tx_id, player_uuid, delta, balance_after, reason, created_at, operation_id, "
                + "entry_role, balance_before, account_version_before, account_version_after, schema_version) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 2)", txId, uuid, delta, after, reason, now, opId,
                role.name(), account.balance(), account.version(), account.version() + 1);
        return after;
    }

    private void insertOperation(String opId, String fingerprint, EconomyOperationType type, String source,
                                 UUID actor, BigDecimal principal, BigDecimal fee, String reason,
                                 Timestamp now) throws SQLException {
        update("INSERT INTO " + operations + " (operation_id, request_fingerprint, operation_type, source, actor_uuid, "
                + "principal, fee, reason, committed_at, schema_version) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 2)",
                opId, fingerprint, type.name(), source, actor == null ? null : actor.toString(), principal, fee,
                reason, now);
    }

    /** What makes two requests under one operation id the same: type, source, accounts and amounts. */
    private static String fingerprint(EconomyOperationContext context, EconomyOperationType type, String accounts,
                                      BigDecimal principal, BigDecimal fee) {
        // Example: DEPOSIT|<source>|<actor>|<uuid>|5.00|0, then hashed; a missing actor appears as
        // null, and amounts are written in plain form with their scale.
        return fingerprint(type + "|" + context.source() + "|" + context.actorUuid() + "|" + accounts + "|"
                + principal.toPlainString() + "|" + fee.toPlainString());
    }

    private static String fingerprint(String request) {
        return HASHER.toTxId(request);
    }

    private double balanceOf(String uuid) {
        try {
            Account account = readAccount(uuid);
            // A missing account reports 0.
            return account == null ? 0 : account.balance().doubleValue();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ==================== JDBC helpers ====================

    /** Runs work as one transaction; any exception rolls it back. */
    private <T> T transaction(SqlWork<T> work) throws SQLException {
        // Auto-commit is off for the work and back on afterwards even on failure, so calls outside
        // a transaction commit each statement.
        connection.setAutoCommit(false);
        try {
            T result = work.run();
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            // RuntimeException is caught too, so VersionMoved and the IllegalStateException of the
            // query helpers also roll back.
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    private <T> T audit(SqlWork<T> work) {
        try {
            return work.run();
        } catch (SQLException e) {
            throw new AuditStorageException("Audit storage failed: " + e.getMessage(), e);
        }
    }

    /** Integrity clashes (a row another server wrote first) and deadlocks: the write may be retried. */
    private static boolean isConcurrent(SQLException e) {
        String state = e.getSQLState();
        // SQLSTATE class 23 is an integrity constraint violation and class 40 a transaction
        // rollback, which covers serialization failures and deadlocks.
        return state != null && (state.startsWith("23") || state.startsWith("40"));
    }

    private int update(String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = prepare(sql, parameters)) {
            return statement.executeUpdate();
        }
    }

    @FunctionalInterface
    private interface RowReader {
        void read(ResultSet rows) throws SQLException;
    }

    /**
     * SQL errors become IllegalStateException, so text and number can be used without declaring
     * SQLException.
     */
    private void query(String sql, RowReader reader, Object... parameters) {
        try (PreparedStatement statement = prepare(sql, parameters); ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                reader.read(rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private String text(String sql, Object... parameters) {
        String[] value = new String[1];
        // Each row overwrites the slot, so with several rows the last one wins, and with none the
        // result is null.
        query(sql, rows -> value[0] = rows.getString(1), parameters);
        return value[0];
    }

    /** The first column of the last row as a number, or null without rows. */
    private BigDecimal number(String sql, Object... parameters) {
        BigDecimal[] value = new BigDecimal[1];
        query(sql, rows -> value[0] = rows.getBigDecimal(1), parameters);
        return value[0];
    }

    private PreparedStatement prepare(String sql, Object... parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            // JDBC parameters start at 1; setObject lets the driver map strings, BigDecimals,
            // Timestamps, booleans and nulls.
            statement.setObject(i + 1, parameters[i]);
        }
        return statement;
    }

    private static BigDecimal money(double value) {
        // Rounds the normalised value to two places half up: a normalised 12.345 becomes 12.35 and
        // 12.344 becomes 12.34.
        return BigDecimal.valueOf(MoneyAmount.normalize(value)).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal startingBalance() {
        // Read from the config on each call.
        return money(Main.CONFIG.get().getStartingBalance());
    }

    private static Timestamp now() {
        // Truncated to milliseconds to match the ledger's TIMESTAMP(3) column.
        return Timestamp.from(Instant.now().truncatedTo(ChronoUnit.MILLIS));
    }
}
