/*
 * Offers read-only balance and leaderboard lookups by forwarding each call either to a shared
 * BalanceCache or to a LeaderboardService, and holds no state beyond those two references.
 * Deposits, withdrawals, set-balance and transfers are not exposed here, so a caller given only
 * this object can read balances but cannot change them.
 */
package com.renroria.economy;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/** Neutral read seam exposing only non-mutating balance and leaderboard queries. */
public final class EconomyQueryService {
    private final BalanceCache balanceCache;
    private final LeaderboardService leaderboardService;

    public EconomyQueryService(
            @Nonnull BalanceCache balanceCache,
            @Nonnull LeaderboardService leaderboardService) {
        this.balanceCache = balanceCache;
        this.leaderboardService = leaderboardService;
    }

    /**
     * The sync and async variants below all call the same cache instance, so they read from the
     * same cached data.
     */
    public double getBalance(@Nonnull UUID playerUuid) {
        return balanceCache.getBalance(playerUuid);
    }

    public CompletableFuture<Double> getBalanceAsync(@Nonnull UUID playerUuid) {
        return balanceCache.getBalanceAsync(playerUuid);
    }

    public PlayerBalance getPlayerBalance(@Nonnull UUID playerUuid) {
        return balanceCache.getPlayerBalance(playerUuid);
    }

    public CompletableFuture<PlayerBalance> getPlayerBalanceAsync(@Nonnull UUID playerUuid) {
        return balanceCache.getPlayerBalanceAsync(playerUuid);
    }

    public boolean hasBalance(@Nonnull UUID playerUuid, double amount) {
        return balanceCache.hasBalance(playerUuid, amount);
    }

    public Map<UUID, PlayerBalance> getAllBalances() {
        return balanceCache.getAllBalances();
    }

    public CompletableFuture<Map<UUID, PlayerBalance>> getAllBalancesAsync() {
        return balanceCache.getAllBalancesAsync();
    }

    public int getCachedPlayerCount() {
        return balanceCache.getCachedPlayerCount();
    }

    /**
     * The only query not answered by the cache directly. The limit is passed to the leaderboard
     * service without any check.
     */
    public List<Map.Entry<UUID, PlayerBalance>> getLeaderboard(int limit) {
        return leaderboardService.getLeaderboard(limit);
    }
}
