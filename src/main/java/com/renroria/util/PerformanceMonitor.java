/*
 * Measures what the running plug-in can report cheaply: the players held in the balance cache, the
 * balance changes seen on the event bus since start, the uptime and the JVM's heap use. Main starts
 * the one instance at start and stops it at shutdown; until then getInstance answers null.
 */
package com.renroria.util;

import com.renroria.Main;
import com.renroria.api.events.BalanceChangeEvent;
import com.renroria.api.events.RenroriaEvents;

import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

public final class PerformanceMonitor {

    private static volatile PerformanceMonitor instance;

    private final long startedAt = System.nanoTime();
    private final LongAdder balanceChanges = new LongAdder();
    private final Consumer<BalanceChangeEvent> counter = event -> balanceChanges.increment();

    private PerformanceMonitor() {
    }

    /** The running monitor, or null before Main has started it. */
    public static PerformanceMonitor getInstance() {
        return instance;
    }

    /** Starts a fresh monitor, replacing any earlier one, and counts balance changes from now on. */
    public static synchronized PerformanceMonitor start() {
        stop();
        PerformanceMonitor monitor = new PerformanceMonitor();
        RenroriaEvents.subscribe(monitor.counter);
        instance = monitor;
        return monitor;
    }

    public static synchronized void stop() {
        if (instance != null) {
            RenroriaEvents.unsubscribe(instance.counter);
            instance = null;
        }
    }

    /** Players whose balances the cache holds now. */
    public int getCachedPlayers() {
        Main main = Main.getInstance();
        return main != null && main.getEconomyRuntime() != null ? main.getEconomyQueries().getCachedPlayerCount() : 0;
    }

    public long getBalanceChanges() {
        return balanceChanges.sum();
    }

    public long getUptimeSeconds() {
        return (System.nanoTime() - startedAt) / 1_000_000_000L;
    }

    public long getUsedMemoryMb() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
    }

    public long getMaxMemoryMb() {
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }
}
