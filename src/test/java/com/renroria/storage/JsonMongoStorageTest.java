/*
 * Runs the same script against the JSON provider and against an in-memory MongoDB, each time in
 * two host sessions. In the first session, players join and the script makes deposits,
 * fee-charging transfers (one repeated with the same key), cent-sized amounts and a hidden HUD. It
 * then sets fixed final balances and stops. The second session starts without a new config and
 * checks that the provider's name, balances, name lookups and HUD flag survived.
 */
package com.renroria.storage;

import com.renroria.HostHarness;
import com.renroria.Main;
import com.renroria.economy.EconomyRuntime;
import com.renroria.economy.TransferResult;
import com.renroria.economy.TransferService;
import de.bwaldvogel.mongo.MongoServer;
import org.junit.jupiter.api.Test;
import standin.MongoStandIn;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The JSON and MongoDB providers through the host: write-back across a restart, transfers, names. */
class JsonMongoStorageTest {
    /**
     * Name-based UUIDs. The storage lookups in the second session must return exactly these
     * values.
     */
    static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
    static final UUID BOB = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes());

    @Test
    void jsonKeepsBalancesAcrossRestart() throws Exception {
        changeRestartAndCheck("{\"StorageProvider\":\"json\",\"TransferFee\":0.1}", "JSON");
    }

    @Test
    void mongoKeepsBalancesAcrossRestart() throws Exception {
        // A fresh server for this test alone. The finally block shuts it down even when an
        // assertion fails.
        MongoServer server = MongoStandIn.start(0);
        try {
            changeRestartAndCheck("{\"StorageProvider\":\"mongodb\",\"TransferFee\":0.1,\"MongoConnectionString\":\""
                    + server.getConnectionString() + "\"}", "MongoDB");
        } finally {
            server.shutdownNow();
        }
    }

    /**
     * The name argument is the provider name expected after the restart. It shows that the second
     * session still uses the provider chosen in config.
     */
    private static void changeRestartAndCheck(String config, String name) throws Exception {
        HostHarness host = HostHarness.start(false, config);
        host.run("join Alice", "join Bob");
        EconomyRuntime runtime = Main.getInstance().getEconomyRuntime();
        runtime.deposit(ALICE, 50, "test");
        // 100 with a fee of 10% takes 110 from Alice's 150; the same key again changes nothing, and
        // a second transfer finds 40 and is refused.
        TransferService transfers = Main.getInstance().getTransferOperations();
        assertEquals(TransferResult.SUCCESS, transfers.transfer(ALICE, BOB, 100, "pay", "pay-1"));
        assertEquals(TransferResult.SUCCESS, transfers.transfer(ALICE, BOB, 100, "pay", "pay-1"));
        // This call goes through the runtime directly, with no idempotency key, so it is checked
        // against the 40 left after the single real transfer.
        assertEquals(TransferResult.INSUFFICIENT_FUNDS, runtime.transfer(ALICE, BOB, 100, "pay"));
        // Balances stay in cents: 0.7 + 0.1 can be taken as 0.8, and 0.22 pays 0.2 with its fee.
        runtime.setBalance(ALICE, 0.7, "cents");
        runtime.deposit(ALICE, 0.1, "cents");
        assertTrue(runtime.withdraw(ALICE, 0.8, "cents"));
        runtime.setBalance(ALICE, 0.22, "cents");
        // The fee is 0.2 × 0.1 = 0.02, so 0.22 covers exactly 0.22 and leaves Alice at zero.
        assertEquals(TransferResult.SUCCESS, runtime.transfer(ALICE, BOB, 0.2, "cents"));
        // Fixed balances, set after all the fee arithmetic, so the checks after the restart look
        // for known values: 40 and 200.
        runtime.setBalance(ALICE, 40, "back");
        runtime.setBalance(BOB, 200, "back");
        // join() waits for the HUD flag to be written before Bob leaves and the host stops.
        Main.getInstance().getActiveStorage().setHudVisible(BOB, false).join();
        host.run("leave Bob", "stop");
        host.stop();

        // No config is passed here, so the provider name asserted next has to come from the first
        // session's setup.
        host = HostHarness.start(true, null);
        StorageProvider storage = Main.getInstance().getActiveStorage();
        assertEquals(name, storage.getName());
        assertEquals(40.0, storage.loadPlayer(ALICE).join().getBalance(), 1e-9);
        assertEquals(200.0, storage.loadPlayer(BOB).join().getBalance(), 1e-9);
        // Bob joined as "Bob", so finding him by "bob" shows that the name lookup ignores case.
        assertEquals(BOB, storage.getPlayerUuidByName("bob").join());
        // The stored name keeps the case it was joined with.
        assertEquals("Alice", storage.getPlayerNameAsync(ALICE).join());
        assertFalse(storage.getHudVisible(BOB).join());
        host.stop();
    }
}
