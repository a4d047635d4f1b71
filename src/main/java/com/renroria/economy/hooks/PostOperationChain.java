/*
 * Fans each committed balance change or transfer out to a list of hooks, calling them one by one
 * in list order. Every hook call is isolated, so a failing hook is logged and the remaining hooks
 * still run.
 */
package com.renroria.economy.hooks;

import com.renroria.api.events.BalanceChangeEvent;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Iterates a list of {@link PostOperationHook}s after every balance mutation.
 */
public class PostOperationChain {

    /**
     * Held as given, so its order is the order hooks run in.
     */
    private final List<PostOperationHook> hooks;
    private final Logger logger;

    public PostOperationChain(List<PostOperationHook> hooks) {
        // Falls back to the shared logger named "Renroria" when no logger is supplied.
        this(hooks, Logger.getLogger("Renroria"));
    }

    public PostOperationChain(List<PostOperationHook> hooks, Logger logger) {
        this.hooks = hooks;
        this.logger = logger;
    }

    /** Run all hooks after a balance change. */
    public void afterBalanceChange(BalanceChangeEvent event) {
        for (PostOperationHook hook : hooks) {
            try {
                hook.afterBalanceChange(event);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Post-operation hook failed after committed balance change", e);
            }
        }
    }

    /** Run all hooks after a transfer. */
    public void afterTransfer(UUID from, UUID to, double amount) {
        for (PostOperationHook hook : hooks) {
            try {
                hook.afterTransfer(from, to, amount);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Post-operation hook failed after committed transfer", e);
            }
        }
    }

    /** Empty chain - no hooks. */
    public static PostOperationChain empty() {
        // With an immutable empty list both loops run zero times, so calls are no-ops.
        return new PostOperationChain(List.of());
    }
}
