/*
 * Forwards each balance change event unchanged to the plugin's event bus so listeners registered
 * there see every mutation.
 */
package com.renroria.economy.hooks;

import com.renroria.api.events.BalanceChangeEvent;
import com.renroria.api.events.RenroriaEvents;

/**
 * Fires a {@link BalanceChangeEvent} on the event bus after every mutation.
 */
public class EventBusHook implements PostOperationHook {

    @Override
    public void afterBalanceChange(BalanceChangeEvent event) {
        RenroriaEvents.fire(event);
    }
}
