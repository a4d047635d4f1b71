/*
 * The event bus that other plug-ins subscribe to for balance changes. fire hands the event to every
 * subscriber in turn; a subscriber that throws is logged and the others still run.
 */
package com.renroria.api.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RenroriaEvents {
    private static final List<Consumer<BalanceChangeEvent>> LISTENERS = new CopyOnWriteArrayList<>();

    private RenroriaEvents() {
    }

    public static void subscribe(Consumer<BalanceChangeEvent> listener) {
        LISTENERS.add(listener);
    }

    public static void unsubscribe(Consumer<BalanceChangeEvent> listener) {
        LISTENERS.remove(listener);
    }

    public static void fire(BalanceChangeEvent event) {
        for (Consumer<BalanceChangeEvent> listener : LISTENERS) {
            try {
                listener.accept(event);
            } catch (RuntimeException e) {
                Logger.getLogger("Renroria").log(Level.WARNING, "Balance change listener failed", e);
            }
        }
    }
}
