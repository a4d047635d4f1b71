/*
 * Checks core economy rules on one host that all tests share, started once before them and stopped
 * after them. The rules are money rounding and validity, leaderboard order and limit, and a
 * BalanceCache that must not let a late storage load overwrite a newer balance. Because the host
 * is shared, accounts made in one test stay visible to the others.
 */
package com.renroria;

import com.renroria.economy.BalanceCache;
import com.renroria.economy.EconomyRuntime;
import com.renroria.economy.MoneyAmount;
import com.renroria.economy.PlayerBalance;
import com.renroria.storage.spi.EconomyStorage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreRulesTest {
    private static HostHarness host;
    private static final UUID A = UUID.randomUUID();

    @BeforeAll
    static void start() throws Exception {
        host = HostHarness.start(false, null);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void moneyIsFiniteAndRoundedHalfUpToCents() {
        // 0.004 rounds to 0.00 and is refused, while 0.005 rounds half-up to 0.01 and is accepted;
        // 2.675 becomes 2.68 and NaN throws.
        assertFalse(MoneyAmount.isValidPositive(0.004));
        assertTrue(MoneyAmount.isValidPositive(0.005));
        assertEquals(2.68, MoneyAmount.normalize(2.675));
        assertThrows(IllegalArgumentException.class, () -> MoneyAmount.normalize(Double.NaN));
        EconomyRuntime runtime = Main.getInstance().getEconomyRuntime();
        assertFalse(runtime.deposit(A, Double.POSITIVE_INFINITY, "bad"));
        // 10.004 rounds to 10.00, so setBalance succeeds and stores 10.0.
        assertTrue(runtime.setBalance(A, 10.004, "set"));
        assertEquals(10.0, runtime.getBalance(A));
    }

    @Test
    void leaderboardIsRichestFirstAndLimited() {
        EconomyRuntime runtime = Main.getInstance().getEconomyRuntime();
        UUID poor = UUID.randomUUID();
        UUID rich = UUID.randomUUID();
        runtime.setBalance(poor, 1, "poor");
        runtime.setBalance(rich, 1_000_000, "rich");
        // With a limit of one, only the account set to one million may come back.
        var top = runtime.getLeaderboard(1);
        assertEquals(1, top.size());
        assertEquals(rich, top.get(0).getKey());
    }

    @Test
    void aSlowLoadDoesNotOverwriteANewerCachedBalance() {
        CompletableFuture<PlayerBalance> slowLoad = new CompletableFuture<>();
        // A proxied storage whose loadPlayer future stays open until the test completes it;
        // loadAll yields no accounts and every other method returns null.
        EconomyStorage storage = (EconomyStorage) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EconomyStorage.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "loadPlayer" -> slowLoad;
                    case "loadAll" -> CompletableFuture.completedFuture(Map.of());
                    default -> null;
                });
        BalanceCache cache = new BalanceCache(storage, Logger.getLogger("test"), false);
        CompletableFuture<Void> ensured = cache.ensureAccount(A);
        // The write of 42 lands while the load is pending, and completing the load with 7
        // afterwards must leave 42 in the cache.
        cache.updateBalance(A, 42, "written while loading");
        slowLoad.complete(new PlayerBalance(A, 7));
        ensured.join();
        assertEquals(42, cache.getBalance(A));
    }
}
