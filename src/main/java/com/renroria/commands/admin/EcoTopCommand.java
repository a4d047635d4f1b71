/*
 * Lists the ten richest players from the leaderboard that the economy queries answer with: rank,
 * name (through PlayerNameService), formatted balance and, where the storage's ledger knows the
 * balance at the last daily snapshot (TopBalanceSnapshotTime in TopBalanceSnapshotTimeZone), the
 * trend since then. Works for any sender, the console too.
 */
package com.renroria.commands.admin;

import com.renroria.Main;
import com.renroria.config.RenroriaConfig;
import com.renroria.economy.PlayerBalance;
import com.renroria.economy.TopBalanceEntry;
import com.renroria.util.PlayerNameService;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import java.awt.Color;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class EcoTopCommand extends AbstractAsyncCommand {

    private static final int LIMIT = 10;

    public EcoTopCommand() {
        super("top", "Show top balances");
    }

    @Override
    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(@NonNullDecl CommandContext ctx) {
        // Name lookups may ask the storage, so the list is built off the caller's thread.
        return CompletableFuture.runAsync(() -> {
            List<Map.Entry<UUID, PlayerBalance>> top = Main.getInstance().getEconomyQueries().getLeaderboard(LIMIT);
            ctx.sendMessage(Message.raw("=== Top Balances ===").color(new Color(255, 215, 0)));
            if (top.isEmpty()) {
                ctx.sendMessage(Message.raw("No balances yet.").color(Color.GRAY));
                return;
            }
            Map<UUID, Double> snapshot = Main.getInstance().getActiveStorage().getAllBalancesAtTime(lastSnapshot());
            int rank = 1;
            for (Map.Entry<UUID, PlayerBalance> e : top) {
                double balance = e.getValue().getBalance();
                TopBalanceEntry entry = new TopBalanceEntry(e.getKey(),
                        PlayerNameService.getInstance().resolve(e.getKey()), balance,
                        snapshot.containsKey(e.getKey()) ? balance - snapshot.get(e.getKey()) : Double.NaN);
                ctx.sendMessage(Message.join(
                        Message.raw("#" + rank++ + " ").color(Color.GRAY),
                        Message.raw(entry.name() + ": ").color(Color.WHITE),
                        Message.raw(Main.CONFIG.get().format(entry.balance())).color(new Color(0x32CD32)),
                        Message.raw(Double.isNaN(entry.trend()) ? "" : " (" + (entry.trend() >= 0 ? "+" : "")
                                + Main.CONFIG.get().format(entry.trend()) + " since " + Main.CONFIG.get().getTopBalanceSnapshotTime() + ")")
                                .color(Color.GRAY)));
            }
        });
    }

    /** The latest moment, now or earlier, at which the clock showed the daily snapshot time. */
    private static Instant lastSnapshot() {
        RenroriaConfig config = Main.CONFIG.get();
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(config.getTopBalanceSnapshotTimeZone()));
        ZonedDateTime snapshot = now.with(LocalTime.parse(config.getTopBalanceSnapshotTime()));
        return (snapshot.isAfter(now) ? snapshot.minusDays(1) : snapshot).toInstant();
    }
}
