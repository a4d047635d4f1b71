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

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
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

    void start(String provider) throws Exception {
        if (provider.equals("mysql")) {
            RenroriaConfig db = new RenroriaConfig();
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + db.getMySqlHost() + ":" + db.getMySqlPort()
                    + "/" + db.getMySqlDatabase(), db.getMySqlUser(), db.getMySqlPassword());
                 Statement s = c.createStatement()) {
                List<String> tables = new ArrayList<>();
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
        for (UUID id : List.of(A, B)) assertEquals(eco.getBalance(id), storage.getSumDeltaForPlayer(id), 0.001);
        assertEquals(0, storage.getConservationAnomaly(), 0.001);
    }

    @ParameterizedTest
    @ValueSource(strings = {"h2", "mysql"})
    void ledgerSumsToBalancesAndAnswersForEarlierMoments(String provider) throws Exception {
        start(provider);
        Instant beforeJoin = Instant.now();
        Thread.sleep(5);
        host.run("join Alice", "join Bob");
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
        storage.saveAllSync(Map.of(A, new PlayerBalance(A, 30)));
        assertEquals(30, storage.loadPlayer(A).join().getBalance(), 0.001);
        eco.setBalance(A, 25, "admin");
        assertLedgerExplainsBalances();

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
        assertTrue(eco.deposit(A, 10, "first", "key-1"));
        assertFalse(eco.deposit(A, 10, "again", "key-1"));
        assertEquals(110, eco.getBalance(A), 0.001);
        assertFalse(eco.deposit(A, 11, "other amount", "key-1"));
        assertEquals(110, eco.getBalance(A), 0.001);
        assertLedgerExplainsBalances();

        String operation = new IdempotencyHasher().toTxId("key-1");
        OperationTrace trace = eco.auditQueries().trace(operation).join().orElseThrow();
        assertEquals(10, trace.operation().principal(), 0.001);
        assertEquals(List.of(10.0), trace.operation().entries().stream().map(e -> e.delta()).toList());
        long conflictAlert = alertOn(operation);

        storage.injectOrphanDeltaForTest(UUID.randomUUID(), 5);
        assertEquals(5, storage.getConservationAnomaly(), 0.001);
        assertTrue(eco.deposit(B, 1, "trigger", "key-2"));
        long mismatchAlert = alertOn(new IdempotencyHasher().toTxId("key-2"));
        assertNotEquals(conflictAlert, mismatchAlert);

        var reviews = eco.auditReviews();
        assertTrue(reviews.acknowledge(mismatchAlert, A, "looking").join().success());
        assertFalse(reviews.acknowledge(mismatchAlert, A, "twice").join().success());
        assertTrue(reviews.resolve(mismatchAlert, A, "fixed").join().success());

        var page = eco.auditQueries().ledger(LedgerQuery.recent(2)).join();
        assertTrue(page.hasMore());
        var next = eco.auditQueries().ledger(LedgerQuery.recent(2).withCursor(page.next())).join();
        assertTrue(next.rows().getFirst().entryId() < page.rows().getLast().entryId());
        host.stop();
    }

    /** Waits for the audit service to link an open alert to the operation's ledger entry. */
    long alertOn(String operation) throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            for (LedgerEntryView entry : eco.auditQueries().ledger(LedgerQuery.recent(25)).join().rows()) {
                if (entry.operationId().equals(operation) && !entry.relatedAlertIds().isEmpty()) {
                    return entry.relatedAlertIds().getFirst();
                }
            }
        }
        return fail("no alert on " + operation);
    }
}
