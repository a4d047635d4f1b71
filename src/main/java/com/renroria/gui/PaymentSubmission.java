/*
 * Holds one random idempotency key for a GUI payment plus a completed flag; the key stays fixed
 * through retries until reset issues a new one.
 */
package com.renroria.gui;

import java.util.UUID;

/** Owns one idempotency key for one GUI payment interaction. */
final class PaymentSubmission {
    private String idempotencyKey = newKey();
    private boolean completed;

    String idempotencyKey() {
        return idempotencyKey;
    }

    boolean isCompleted() {
        return completed;
    }

    void markCompleted() {
        completed = true;
    }

    /**
     * Gives a new key and clears completed together, so the next payment is never treated as the
     * previous one.
     */
    void reset() {
        idempotencyKey = newKey();
        completed = false;
    }

    private static String newKey() {
        return "pay-gui:" + UUID.randomUUID();
    }
}
