/*
 * Starts the host with the VaultUnlocked and Cassaforte plugin ids loaded and Alice joined, then
 * checks that calls through either bridge API, the event subscription and the balance placeholders
 * all reach the same runtime balances. It also checks that stopping the host withdraws what the
 * bridges and the placeholder provider registered. Each test starts its own host, so every test
 * begins with Alice at the starting balance of 100.
 */
package com.renroria;

import com.renroria.api.events.BalanceChangeEvent;
import com.renroria.api.events.RenroriaEvents;
import com.renroria.lib.placeholder.PlaceholderManager;
import com.renroria.lib.placeholder.PlaceholderProvider;
import it.cassaforte.api.Cassaforte;
import it.cassaforte.api.EconomyProvider;
import net.cfh.vault.VaultUnlockedServicesManager;
import net.milkbowl.vault2.economy.Economy;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class BridgesTest {
    /**
     * The same name-based offline UUID the other tests use for Alice, so it addresses the account
     * that the join line opens.
     */
    static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());

    static HostHarness startWithBridges() throws Exception {
        HostHarness h = HostHarness.start(false, null, "TheNewEconomy:VaultUnlocked", "com.cassaforte:Cassaforte");
        h.run("join Alice");
        return h;
    }

    @Test
    void consumersReachEconomyThroughVaultUnlockedAndCassaforte() throws Exception {
        HostHarness h = startWithBridges();
        // Balances trace 100, +50 to 150, -30 to 120; the 500 withdrawal fails and has() agrees,
        // leaving 120.
        Economy vault = VaultUnlockedServicesManager.get().findEconomy().orElseThrow();
        assertEquals(100.0, vault.balance(ALICE));
        assertTrue(vault.deposit(ALICE, 50).success());
        assertEquals(120.0, vault.withdraw(ALICE, 30).balance());
        assertFalse(vault.withdraw(ALICE, 500).success());
        assertFalse(vault.has(ALICE, 500));

        // Alice leaves before the Cassaforte calls, so that bridge works on an offline account:
        // 120 + 10 = 130, the 1000 withdrawal fails, and 130 - 30 = 100, which the runtime reports
        // too.
        h.run("leave Alice");
        EconomyProvider safe = Cassaforte.getEconomy();
        assertEquals(120.0, safe.getBalance(ALICE));
        assertTrue(safe.deposit(ALICE, 10).successful());
        assertFalse(safe.withdraw(ALICE, 1000).successful());
        assertEquals(100.0, safe.withdraw(ALICE, 30).balance());
        assertEquals(100.0, Main.getInstance().getEconomyRuntime().getBalance(ALICE));
        h.stop();
        // Once the host has stopped, VaultUnlocked must find no economy.
        assertTrue(VaultUnlockedServicesManager.get().findEconomy().isEmpty());
    }

    @Test
    void subscribersReceiveBalanceChanges() throws Exception {
        HostHarness h = startWithBridges();
        List<BalanceChangeEvent> seen = new CopyOnWriteArrayList<>();
        Consumer<BalanceChangeEvent> recording = seen::add;
        RenroriaEvents.subscribe(recording);
        VaultUnlockedServicesManager.get().findEconomy().orElseThrow().deposit(ALICE, 25);
        // Unsubscribing before stop keeps later events out of the list, and getLast takes the last
        // recorded event, the deposit of 25 that moves 100 to 125.
        RenroriaEvents.unsubscribe(recording);
        h.stop();
        BalanceChangeEvent e = seen.getLast();
        assertEquals(ALICE, e.getPlayerUuid());
        assertEquals(100.0, e.getOldBalance());
        assertEquals(125.0, e.getNewBalance());
        assertEquals(BalanceChangeEvent.Cause.DEPOSIT, e.getCause());
    }

    @Test
    void balancePlaceholderFollowsBalanceWithinCacheTimeAndBridgesUnregisterAtStop() throws Exception {
        HostHarness h = startWithBridges();
        PlaceholderManager placeholders = Main.getInstance().getPlaceholderManager();
        // A one-element array lets the anonymous provider change a flag that the test reads
        // afterwards.
        boolean[] registered = {false};
        assertTrue(placeholders.register(new PlaceholderProvider() {
            public String name() { return "Test"; }
            public boolean registerExpansion() { return registered[0] = true; }
            public void unregisterExpansion() { registered[0] = false; }
            public boolean isExpansionRegistered() { return registered[0]; }
        }));
        assertEquals("100.00", placeholders.resolve(ALICE, "renroria_balance"));
        Main.getInstance().getEconomyRuntime().deposit(ALICE, 25, "test");
        // The deposit goes straight to the runtime, so the test waits past the placeholder cache
        // time before it expects the new value 125.00.
        Thread.sleep(PlaceholderManager.CACHE_TTL_MS + 100);
        assertEquals("125.00", placeholders.resolve(ALICE, "renroria_balance"));
        assertEquals("$125.00", placeholders.resolve(ALICE, "renroria_balance_formatted"));
        assertNull(placeholders.resolve(ALICE, "renroria_unknown"));
        h.stop();
        // Stopping the host must have called unregisterExpansion on the registered provider.
        assertFalse(registered[0]);
    }
}
