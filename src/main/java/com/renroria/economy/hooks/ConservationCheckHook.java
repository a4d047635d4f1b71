/*
 * Runs a ledger-wide conservation check on a sample of balance changes and logs a warning when the
 * storage reports an anomaly. A shared atomic counter picks every fifth call, and only those calls
 * fetch the current storage and ask it for its anomaly.
 */
package com.renroria.economy.hooks;

import com.renroria.api.events.BalanceChangeEvent;
import com.renroria.storage.spi.EconomyStorage;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Periodic conservation invariant check.
 * Logs a warning every 5th balance change if the global ledger doesn't balance.
 */
public class ConservationCheckHook implements PostOperationHook {

    private static final int CHECK_EVERY_N = 5;

    /**
     * Shared across all threads that call the hook, so the sampling stays at one in five even
     * under concurrent balance changes.
     */
    private final AtomicInteger counter = new AtomicInteger();
    /**
     * Resolved on each check rather than once, so the check reads whatever storage the supplier
     * returns at that moment.
     */
    private final Supplier<EconomyStorage> storageSupplier;
    private final Logger logger;

    public ConservationCheckHook(Supplier<EconomyStorage> storageSupplier, Logger logger) {
        this.storageSupplier = storageSupplier;
        this.logger = logger;
    }

    @Override
    public void afterBalanceChange(BalanceChangeEvent event) {
        // Calls 5, 10, 15 and so on pass; calls 1 to 4, 6 to 9 and so on return at once without
        // touching storage.
        if (counter.incrementAndGet() % CHECK_EVERY_N != 0) return;
        double anomaly = storageSupplier.get().conservationAnomaly();
        // Anomalies within 0.01 either way are ignored, so 0.005 or -0.01 log nothing while 0.02
        // or -0.5 trigger the warning.
        if (Math.abs(anomaly) > 0.01) {
            logger.log(Level.WARNING, "SECURITY ALERT: Conservation invariant violated! Anomaly: {0}",
                String.format("%.4f", anomaly));
        }
    }
}
