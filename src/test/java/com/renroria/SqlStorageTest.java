/*
 * Runs each test twice, once against H2 and once against a MariaDB database, through the running
 * plug-in with a 5% transfer fee and the table prefix sqltest_. The tests check that ledger deltas
 * add up to every balance with a zero conservation anomaly, and that balances can be read for
 * earlier moments. They also cover idempotency keys, alerts and their review states, and ledger
 * pages that run backwards. Compaction must keep each transfer whole. Some tests open their own
 * JDBC connection to seed or read ledger rows directly.
 */
package com.renroria;

import com.renroria.audit.LedgerEntryView;
import com.renroria.config.RenroriaConfig;
import com.renroria.audit.LedgerQuery;
import com.renroria.audit.OperationTrace;
import com.renroria.economy.EconomyRuntime;
import com.renroria.economy.IdempotencyHasher;
import com.renroria.economy.PlayerBalance;
import com.renroria.economy.TransferResult;
import com.renroria.storage.StorageProvider;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The SQL providers through the running plug-in, on H2 and on the MariaDB that .ci/run starts. */
class SqlStorageTest {
    static final UUID A = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
    static final UUID B = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes());
    HostHarness host;
    EconomyRuntime eco;
    StorageProvider storage;

    /** A connection of the test's own to the database that the provider uses. */
    static Connection connect(String provider) throws Exception {
        // A new RenroriaConfig supplies the MariaDB connection values; the H2 branch opens the
        // same file path under the data folder, in MySQL mode.
        RenroriaConfig db = new RenroriaConfig();
        return provider.equals("mysql") ? DriverManager.getConnection("jdbc:mariadb://" + db.getMySqlHost() + ":"
                + db.getMySqlPort() + "/" + db.getMySqlDatabase(), db.getMySqlUser(), db.getMySqlPassword())
                : DriverManager.getConnection("jdbc:h2:file:"
                        + Path.of("mods", "Renroria_Renroria", "renroria").toAbsolutePath() + ";MODE=MySQL");
    }

    void start(String provider) throws Exception {
        // HostHarness removes the H2 file along with mods/, but MariaDB keeps its tables, so every
        // sqltest_ table is dropped first to start empty.
        if (provider.equals("mysql")) {
            RenroriaConfig db = new RenroriaConfig();
            try (Connection c = connect(provider); Statement s = c.createStatement()) {
                List<String> tables = new ArrayList<>();
                // Names are gathered first and dropped only after the metadata result set is
                // closed.
                try (ResultSet r = c.getMetaData().getTables(db.getMySqlDatabase(), null, "sqltest_%", null)) {
                    while (r.next()) tables.add(r.getString("TABLE_NAME"));
                }
                for (String table : tables) s.execute("DROP TABLE " + table);
            }
        }
        host = HostHarness.start(false, "{\"StorageProvider\":\"" + provider + "\",\"TransferFee\":0.05,\"TablePrefix\":\"sqltest_\"}");
        eco = Main.getInstance().getEconomyRuntime();
        storage = Main.getInstance().getActiveStorage();
    }

    void assertLedgerExplainsBalances() {
        // For Alice and Bob the sum of ledger deltas must equal the runtime balance within 0.001,
        // and the ledger as a whole must show no conservation anomaly.
        for (UUID id : List.of(A, B)) assertEquals(eco.getBalance(id), storage.getSumDeltaForPlayer(id), 0.001);
        assertEquals(0, storage.getConservationAnomaly(), 0.001);
    }

    @ParameterizedTest
    @ValueSource(strings = {"h2", "mysql"})
    void ledgerSumsToBalancesAndAnswersForEarlierMoments(String provider) throws Exception {
        start(provider);
        // The 5 ms sleeps keep each captured instant strictly between the ledger rows written
        // before and after it.
        Instant beforeJoin = Instant.now();
        Thread.sleep(5);
        host.run("join Alice", "join Bob");
        // Alice: 100 + 50 = 150, then -20 = 130, and the 1000 withdrawal fails; the transfer of
        // 100 costs the sender a fee of 5, so 130 - 100 - 5 = 25, while Bob gets the full 100 and
        // reaches 200.
        assertTrue(eco.deposit(A, 50, "gift"));
        Thread.sleep(5);
        Instant afterDeposit = Instant.now();
        Thread.sleep(5);
        assertTrue(eco.withdraw(A, 20, "shop"));
        assertFalse(eco.withdraw(A, 1000, "too much"));
        assertEquals(TransferResult.SUCCESS, eco.transfer(A, B, 100, "pay"));
        assertEquals(25, eco.getBalance(A), 0.001);
        assertEquals(200, eco.getBalance(B), 0.001);
        assertTrue(eco.setBalance(B, 80, "admin"));
        assertLedgerExplainsBalances();
        // A snapshot written straight to storage is read back as 30, and after setBalance to 25
        // the ledger must still explain both balances.
        storage.saveAllSync(Map.of(A, new PlayerBalance(A, 30)));
        assertEquals(30, storage.loadPlayer(A).join().getBalance(), 0.001);
        eco.setBalance(A, 25, "admin");
        assertLedgerExplainsBalances();

        // At afterDeposit Alice had 150 and Bob his starting 100; before the joins Alice had no
        // rows, which gives -1 and an empty map.
        assertEquals(150, storage.getBalanceAtTime(A, afterDeposit), 0.001);
        assertEquals(Map.of(A, 150.0, B, 100.0), storage.getAllBalancesAtTime(afterDeposit));
        assertEquals(-1, storage.getBalanceAtTime(A, beforeJoin));
        assertTrue(storage.getAllBalancesAtTime(beforeJoin).isEmpty());
        host.stop();
    }

    @ParameterizedTest
    @ValueSource(strings = {"h2", "mysql"})
    void replaysConflictsAndAlertsAreAudited(String provider) throws Exception {
        start(provider);
        host.run("join Alice", "join Bob");
        // key-1 applies once (100 + 10 = 110), and a replay or a different amount under the same
        // key is refused and leaves 110.
        assertTrue(eco.deposit(A, 10, "first", "key-1"));
        assertFalse(eco.deposit(A, 10, "again", "key-1"));
        assertEquals(110, eco.getBalance(A), 0.001);
        assertFalse(eco.deposit(A, 11, "other amount", "key-1"));
        assertEquals(110, eco.getBalance(A), 0.001);
        assertLedgerExplainsBalances();

        // The operation id is the hash of the key; its trace holds the principal 10 and one entry
        // of delta 10, and an alert must be linked to that entry.
        String operation = new IdempotencyHasher().toTxId("key-1");
        OperationTrace trace = eco.auditQueries().trace(operation).join().orElseThrow();
        assertEquals(10, trace.operation().principal(), 0.001);
        assertEquals(List.of(10.0), trace.operation().entries().stream().map(e -> e.delta()).toList());
        long conflictAlert = alertOn(operation);

        // An orphan delta of 5 under a random UUID makes the anomaly 5, and the next keyed deposit
        // must be linked to an alert different from the first.
        storage.injectOrphanDeltaForTest(UUID.randomUUID(), 5);
        assertEquals(5, storage.getConservationAnomaly(), 0.001);
        assertTrue(eco.deposit(B, 1, "trigger", "key-2"));
        long mismatchAlert = alertOn(new IdempotencyHasher().toTxId("key-2"));
        assertNotEquals(conflictAlert, mismatchAlert);

        var reviews = eco.auditReviews();
        // An alert can be acknowledged only once, and resolving it after that succeeds.
        assertTrue(reviews.acknowledge(mismatchAlert, A, "looking").join().success());
        assertFalse(reviews.acknowledge(mismatchAlert, A, "twice").join().success());
        assertTrue(reviews.resolve(mismatchAlert, A, "fixed").join().success());

        // With two rows per page the first page reports more; the page fetched with its cursor
        // starts at a smaller entry id than the first page ended on, so pages run from newest to
        // oldest.
        var page = eco.auditQueries().ledger(LedgerQuery.recent(2)).join();
        assertTrue(page.hasMore());
        var next = eco.auditQueries().ledger(LedgerQuery.recent(2).withCursor(page.next())).join();
        assertTrue(next.rows().getFirst().entryId() < page.rows().getLast().entryId());
        host.stop();
    }

    @ParameterizedTest
    @ValueSource(strings = {"h2", "mysql"})
    void compactionKeepsEachTransferWholeAndTheLatestBalance(String provider) throws Exception {
        start(provider);
        // Random player UUIDs keep these rows apart from the accounts the host creates.
        String a = UUID.randomUUID().toString(), b = UUID.randomUUID().toString(), c = UUID.randomUUID().toString();
        Instant ten = Instant.parse("2020-01-01T10:00:00Z");
        // Seconds from 10:00. Transfer x (b to c) crosses 10:00, so the cutoff moves back to x-D,
        // across transfer y (a to b); that moves it back to y-D, where a's last row lies.
        Object[][] rows = {{"seed-a", a, 100, 100, -3600}, {"seed-b", b, 100, 100, -3600}, {"seed-c", c, 100, 100, -3600},
                {"y-D", a, -10, 90, -120}, {"x-D", b, -5, 95, -60}, {"y-C", b, 10, 105, -30}, {"x-C", c, 5, 105, 60}};
        // Rows are inserted with times relative to ten. The first compaction reports 3, the count
        // of seed rows before the moved-back cutoff, and all four rows of transfers x and y
        // remain. The pattern _-_ matches those three-character ids and no seed id.
        try (Connection db = connect(provider); PreparedStatement insert = db.prepareStatement("INSERT INTO "
                + "sqltest_economy_ledger (tx_id, player_uuid, delta, balance_after, created_at) VALUES (?, ?, ?, ?, ?)")) {
            for (Object[] row : rows) {
                for (int i = 0; i < 4; i++) insert.setObject(i + 1, row[i]);
                insert.setTimestamp(5, Timestamp.from(ten.plusSeconds((int) row[4])));
                insert.executeUpdate();
            }
            assertEquals(3, storage.compactLedgerBefore(ten));
            assertEquals(List.of("x-C", "x-D", "y-C", "y-D"), strings(db, "SELECT tx_id FROM sqltest_economy_ledger "
                    + "WHERE tx_id LIKE '_-_' ORDER BY tx_id"));
            // Five minutes past ten no transfer crosses the cutoff, so compaction reports 7; the
            // snapshots then hold a at 100 - 10 = 90, b at 100 - 5 + 10 = 105 and c at 100 + 5 =
            // 105, ordered by delta.
            assertEquals(7, storage.compactLedgerBefore(ten.plusSeconds(300)));
            // Every player is left with one snapshot, whose balance is the sum of its deltas.
            assertEquals(List.of("90.0000 90.0000", "105.0000 105.0000", "105.0000 105.0000"), strings(db,
                    "SELECT CONCAT(delta, ' ', balance_after) FROM sqltest_economy_ledger WHERE player_uuid IN (?, ?, ?) "
                            + "ORDER BY delta", a, b, c));
        }
        host.stop();
    }

    /**
     * Binds the parameters by position and returns the first column of each row as a string.
     */
    static List<String> strings(Connection db, String sql, Object... parameters) throws Exception {
        List<String> values = new ArrayList<>();
        try (PreparedStatement query = db.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) query.setObject(i + 1, parameters[i]);
            try (ResultSet r = query.executeQuery()) {
                while (r.next()) values.add(r.getString(1));
            }
        }
        return values;
    }

    /** Waits for the audit service to link an open alert to the operation's ledger entry. */
    long alertOn(String operation) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, over the 25 newest ledger entries,
        // and returns the first linked alert id.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            for (LedgerEntryView entry : eco.auditQueries().ledger(LedgerQuery.recent(25)).join().rows()) {
                if (entry.operationId().equals(operation) && !entry.relatedAlertIds().isEmpty()) {
                    return entry.relatedAlertIds().getFirst();
                }
            }
        }
        // fail always throws, so its generic return only satisfies the compiler.
        return fail("no alert on " + operation);
    }
}
