/*
 * Tracks whether the active storage's ledger keeps funds conserved by sampling its conservation
 * anomaly on each check call. Results go into a bounded, lock-guarded history of the 10 latest
 * snapshots. Readers get the newest value or a copy of the history, and a snapshot within the 0.01
 * tolerance counts as OK.
 */
package com.renroria.test;

import com.renroria.Main;
import com.renroria.storage.StorageProvider;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Monitors conservation of funds in the economy.
 * Checks that the ledger's conservation anomaly stays within tolerance.
 * Holds a history of the last 10 checks.
 */
public class EcoTestConservationChecker {

    private static final int MAX_HISTORY = 10;
    /**
     * A zone is attached because an Instant cannot be formatted as HH:mm:ss without one; times
     * show in the server's default zone.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /**
     * Snapshot of a conservation check.
     */
    public record ConservationSnapshot(
            Instant timestamp,
            double anomaly
    ) {
        /** Is the conservation OK? Anomaly is within 0.01 tolerance. */
        public boolean isOk() {
            // The bound is inclusive: an anomaly of exactly ±0.01 is OK.
            return Math.abs(anomaly) <= 0.01;
        }

        /** Format for display in GUI. */
        public String toDisplayLine() {
            String time = FMT.format(timestamp);
            String status = isOk() ? "[OK]" : "[FAIL]";
            return String.format("%s -> %.4f %s", time, anomaly, status);
        }
    }

    /**
     * All access goes through synchronized blocks on this deque, which is not thread-safe on its
     * own.
     */
    private final Deque<ConservationSnapshot> history = new ArrayDeque<>(MAX_HISTORY);

    /**
     * Check conservation and record snapshot.
     * @return the anomaly value (0 when the storage has no ledger support)
     */
    public double check() {
        StorageProvider storage = Main.getInstance().getActiveStorage();
        double anomaly = 0.0;

        // Without ledger support a 0.0 snapshot is still recorded, and it displays as OK.
        if (storage.hasLedgerSupport()) {
            anomaly = storage.getConservationAnomaly();
        }

        ConservationSnapshot snap = new ConservationSnapshot(Instant.now(), anomaly);
        synchronized (history) {
            // The oldest snapshot is evicted first, so the history never exceeds 10 entries.
            if (history.size() >= MAX_HISTORY) {
                history.removeFirst();
            }
            history.addLast(snap);
        }
        return anomaly;
    }

    /**
     * Get the last recorded anomaly value.
     */
    public double getLastAnomaly() {
        synchronized (history) {
            // An empty history also yields 0.0, so "never checked" looks the same as a perfect
            // result.
            return history.isEmpty() ? 0.0 : history.peekLast().anomaly();
        }
    }

    /**
     * Get the history of checks (newest last).
     */
    public List<ConservationSnapshot> getHistory() {
        synchronized (history) {
            // Returns a copy, so callers can iterate it while other threads keep adding checks.
            return new ArrayList<>(history);
        }
    }

    /** Whether the active storage supports ledger (conservation checks). */
    public boolean hasLedgerSupport() {
        return Main.getInstance().getActiveStorage().hasLedgerSupport();
    }
}
