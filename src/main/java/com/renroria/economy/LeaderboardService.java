/*
 * Ranks the balances that the cache answers with, richest first.
 */
package com.renroria.economy;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

public class LeaderboardService {
    private final BalanceCache balanceCache;

    public LeaderboardService(@Nonnull BalanceCache balanceCache) {
        this.balanceCache = balanceCache;
    }

    /** The top entries by balance, highest first, at most limit of them. */
    public List<Map.Entry<UUID, PlayerBalance>> getLeaderboard(int limit) {
        return balanceCache.getAllBalances().entrySet().stream()
                .sorted(Comparator.comparingDouble((Map.Entry<UUID, PlayerBalance> e) -> e.getValue().getBalance())
                        .reversed())
                .limit(limit)
                .toList();
    }
}
