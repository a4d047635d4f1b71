/*
 * Prints what PerformanceMonitor measures: cached players, players online, balance changes since
 * start, the storage provider with its stored player count, heap use and uptime. Works for any
 * sender, the console too; before the monitor is started it says so.
 */
package com.renroria.commands.admin;

import com.renroria.Main;
import com.renroria.storage.StorageProvider;
import com.renroria.util.PerformanceMonitor;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.Universe;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Built on AbstractAsyncCommand and not on the player command base, so it needs no player and the
 * console can run it as well.
 */
public class EcoMetricsCommand extends AbstractAsyncCommand {

    public EcoMetricsCommand() {
        super("metrics", "Show performance stats");
    }

    @Override
    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(@NonNullDecl CommandContext ctx) {
        // Null until Main.start calls PerformanceMonitor.start, which is why the command can
        // answer before the monitor runs.
        PerformanceMonitor monitor = PerformanceMonitor.getInstance();
        if (monitor == null) {
            ctx.sendMessage(Message.raw("The performance monitor is not running.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        // Read once, so the name and the player count come from the same provider even if storage
        // is switched while the command runs.
        StorageProvider storage = Main.getInstance().getActiveStorage();
        ctx.sendMessage(Message.raw("=== Renroria Metrics ===").color(new Color(255, 215, 0)));
        line(ctx, "Cached players", String.valueOf(monitor.getCachedPlayers()));
        // The online count comes from the server's Universe, not from the monitor, so it can
        // differ from the cached count above.
        line(ctx, "Online players", String.valueOf(Universe.get().getPlayers().size()));
        line(ctx, "Balance changes since start", String.valueOf(monitor.getBalanceChanges()));
        line(ctx, "Storage", storage.getName() + " (" + storage.getPlayerCount() + " players)");
        line(ctx, "Memory", monitor.getUsedMemoryMb() + " / " + monitor.getMaxMemoryMb() + " MB");
        line(ctx, "Uptime", monitor.getUptimeSeconds() + " s");
        return CompletableFuture.completedFuture(null);
    }

    /**
     * One metric per message: a gray label indented by two spaces, then its value in white.
     */
    private static void line(CommandContext ctx, String name, String value) {
        ctx.sendMessage(Message.join(
                Message.raw("  " + name + ": ").color(Color.GRAY),
                Message.raw(value).color(Color.WHITE)));
    }
}
