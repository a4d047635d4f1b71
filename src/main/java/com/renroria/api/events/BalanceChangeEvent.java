/*
 * Tells that one player's balance changed: from what, to what, why, and through which kind of
 * operation.
 */
package com.renroria.api.events;

import java.util.UUID;

/**
 * An immutable value: every field is final and set once in the constructor, so one event can be
 * handed to many listeners.
 */
public class BalanceChangeEvent {

    /**
     * The kind of operation that changed the balance; reason carries the free-text explanation.
     */
    public enum Cause { DEPOSIT, WITHDRAW, TRANSFER, ADMIN }

    private final UUID playerUuid;
    private final double oldBalance;
    private final double newBalance;
    private final Cause cause;
    private final String reason;

    /**
     * Stores the arguments as given, without checks; a null reason or cause passes through to the
     * listeners unchanged.
     */
    public BalanceChangeEvent(UUID playerUuid, double oldBalance, double newBalance, Cause cause, String reason) {
        this.playerUuid = playerUuid;
        this.oldBalance = oldBalance;
        this.newBalance = newBalance;
        this.cause = cause;
        this.reason = reason;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public double getOldBalance() {
        return oldBalance;
    }

    public double getNewBalance() {
        return newBalance;
    }

    public Cause getCause() {
        return cause;
    }

    public String getReason() {
        return reason;
    }
}
