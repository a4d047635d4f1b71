/*
 * The process-wide transaction log. It keeps the most recent entries in memory and hands each one
 * to the active storage provider's logTransaction, which providers with transaction history
 * persist.
 */
package com.renroria.economy;

import com.renroria.Main;
import com.renroria.storage.StorageProvider;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class TransactionLogger {
    /**
     * The in-memory log holds at most this many entries; recording the 501st drops the oldest one.
     */
    private static final int MAX_RECENT = 500;
    private static final TransactionLogger INSTANCE = new TransactionLogger();

    /**
     * Oldest entry at the head, newest at the tail; every read and write of it holds this object's
     * lock.
     */
    private final Deque<TransactionEntry> recent = new ArrayDeque<>();

    private TransactionLogger() {
    }

    public static TransactionLogger getInstance() {
        return INSTANCE;
    }

    public void logAction(TransactionType type, UUID playerUuid, String playerName, double amount) {
        // A non-transfer entry has no target, so the target UUID and name are null.
        record(new TransactionEntry(Instant.now(), type, playerUuid, playerName, null, null, amount));
    }

    public void logTransfer(UUID from, String fromName, UUID to, String toName, double amount) {
        record(new TransactionEntry(Instant.now(), TransactionType.TRANSFER, from, fromName, to, toName, amount));
    }

    /** The newest entries first, at most limit of them. */
    public synchronized List<TransactionEntry> getRecent(int limit) {
        List<TransactionEntry> result = new ArrayList<>();
        Iterator<TransactionEntry> newestFirst = recent.descendingIterator();
        // The loop stops at whichever runs out first: a limit of 0 or less gives an empty list,
        // and a limit of 10 with 3 entries gives all 3.
        while (newestFirst.hasNext() && result.size() < limit) {
            result.add(newestFirst.next());
        }
        return result;
    }

    private void record(TransactionEntry entry) {
        // Only the deque update is locked, so getRecent and other callers never wait on the
        // storage call below.
        synchronized (this) {
            recent.addLast(entry);
            if (recent.size() > MAX_RECENT) {
                recent.removeFirst();
            }
        }
        Main main = Main.getInstance();
        // With no Main instance or no active storage, the entry is kept in memory only.
        StorageProvider storage = main != null ? main.getActiveStorage() : null;
        if (storage != null) {
            storage.logTransaction(entry);
        }
    }
}
