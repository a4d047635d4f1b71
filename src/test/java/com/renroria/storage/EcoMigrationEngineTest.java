/*
 * Starts one in-memory MongoDB server for the class and builds a JSON config that points at it,
 * then drives the plug-in through the host harness. First it checks that a migration from an empty
 * source fails. Next it scripts the admin page to copy Alice's data from H2 and switch to MongoDB.
 * It then restarts on MongoDB and copies back to H2, checking that the copy overwrites H2's old
 * balance.
 */
package com.renroria.storage;

import com.renroria.HostHarness;
import com.renroria.Main;
import de.bwaldvogel.mongo.MongoServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.MongoStandIn;
import standin.StandInHost;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** EcoMigrationEngine from the running plug-in's H2 storage to the in-memory MongoDB. */
class EcoMigrationEngineTest {
    /**
     * Shared by the setup and teardown methods and the test; set once before any test runs.
     */
    static MongoServer server;
    static String config;

    @BeforeAll
    static void startMongo() {
        server = MongoStandIn.start(0);
        config = "{\"MongoConnectionString\":\"" + server.getConnectionString() + "\"}";
    }

    @AfterAll
    static void stopMongo() {
        server.shutdownNow();
    }

    @Test
    void adminPageCopiesAndSwitchesToTheChosenTargetAndACopyBackReplacesOldBalances() throws Exception {
        HostHarness host = HostHarness.start(false, config);
        assertEquals(List.of("mysql", "mongodb"), EcoMigrationEngine.getAvailableTargets());
        // This runs before any player has joined, so the source holds nothing and the result line
        // reports FAIL instead of copying.
        assertEquals("FAIL: H2 >> mongodb | Source has no data to migrate",
                new EcoMigrationEngine().migrate("mongodb", true, null).join().toDisplayLine());
        // The first Copy is sent before any target is picked, which is what produces the error
        // label asserted below; only then are the target chosen and CopySwitch sent.
        String out = host.run("join Alice", "op Alice", "Alice /eco", "Alice ui Action=Copy",
                "Alice ui Action=Target Target=mongodb", "Alice ui Action=CopySwitch");
        // The run may finish after the scripted commands return, so the test polls the transcript
        // for "| OK" for at most 100 rounds of the host's sleep command before checking the
        // output.
        for (int i = 0; i < 100 && !HostHarness.transcript().contains("| OK"); i++) {
            out += host.run("sleep 0.1");
        }
        assertTrue(out.contains("ui #ErrorLabel.Text = Select a storage target first."), out);
        assertTrue(out.contains("ui #MigrationStateLabel.Text = State: SWITCHING"), out);
        // (?s) lets .* span the output's many lines, and \d+ms accepts any duration.
        assertTrue(out.matches("(?s).*ui #MigrationResultLabel.Text = H2 >> MongoDB \\| 1 players \\| \\d+ms \\| OK.*"), out);
        assertTrue(out.contains("ui #TargetList[0] #TargetName.Text = h2"), out);
        assertEquals("MongoDB", Main.getInstance().getActiveStorage().getName());
        assertEquals(0, StandInHost.errorCount());
        host.run("stop");
        host.stop();

        // substring(1) drops the config's opening brace so that one more key can go in front, for
        // example {"StorageProvider":"mongodb","MongoConnectionString":"..."}.
        host = HostHarness.start(true, "{\"StorageProvider\":\"mongodb\"," + config.substring(1));
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
        // Back to H2, which still holds Alice's old balance: the copy replaces it.
        Main.getInstance().getEconomyRuntime().deposit(alice, 5, "test");
        assertTrue(new EcoMigrationEngine().migrate("h2", true, null).join().toDisplayLine().endsWith("OK"));
        // 105 is the MongoDB balance after the deposit of 5; if H2 had kept its old balance, this
        // assertion would fail.
        assertEquals(105.0, Main.getInstance().getActiveStorage().loadPlayer(alice).join().getBalance(), 1e-9);
        assertEquals(0, Main.getInstance().getActiveStorage().getConservationAnomaly(), 1e-9);
        host.stop();
    }
}
