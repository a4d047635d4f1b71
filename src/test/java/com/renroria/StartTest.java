/*
 * Starts the host on an empty data folder and joins Alice, then restarts with the folder kept. It
 * checks that the H2 database file was written, that Alice reloads at 100, that the start message
 * was printed and that the host counted no errors.
 */
package com.renroria;

import org.junit.jupiter.api.Test;
import standin.StandInHost;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {

    @Test
    void startWritesTheDatabaseAndKeepsAccountsAcrossRestart() throws Exception {
        HostHarness first = HostHarness.start(false, null);
        first.run("join Alice", "stop");
        first.stop();
        Path data = Path.of("mods", "Renroria_Renroria");
        assertTrue(Files.exists(data.resolve("renroria.mv.db")));

        // keep is true, so the first run's database survives.
        HostHarness second = HostHarness.start(true, null);
        var alice = java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
        assertEquals(100.0, Main.getInstance().getActiveStorage().loadAll().join().get(alice).getBalance());
        second.stop();
        assertTrue(HostHarness.transcript().contains("[Renroria] Renroria started (auto-save every 300s)"));
        assertEquals(0, StandInHost.errorCount());
    }
}
