/*
 * The event bus that other plug-ins subscribe to for balance changes. fire hands the event to every
 * subscriber in turn.
 */
package com.renroria.api.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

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
            listener.accept(event);
        }
    }
}
