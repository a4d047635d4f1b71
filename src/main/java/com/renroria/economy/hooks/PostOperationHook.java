package com.renroria.economy.hooks;

import com.renroria.api.events.BalanceChangeEvent;

import java.util.UUID;

/**
 * Hook that runs after every economy mutation.
 * Each hook has a single concern (events, HUD, logging, invariant checks).
 */
@FunctionalInterface
public interface PostOperationHook {

    /** Called after a balance change. Always has BalanceChangeEvent context. */
    void afterBalanceChange(BalanceChangeEvent event);

    /** Called after a transfer. Has both sides of the operation. */
    default void afterTransfer(UUID from, UUID to, double amount) {}
}
