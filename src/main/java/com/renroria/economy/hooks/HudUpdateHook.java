/*
 * Refreshes the player's balance display after each change, passing the event's player and new
 * balance to the HUD system.
 */
package com.renroria.economy.hooks;

import com.renroria.api.events.BalanceChangeEvent;
import com.renroria.systems.BalanceHudSystem;

/**
 * Pushes HUD updates to the player's client after a balance change.
 */
public class HudUpdateHook implements PostOperationHook {

    @Override
    public void afterBalanceChange(BalanceChangeEvent event) {
        BalanceHudSystem.updatePlayerHud(event.getPlayerUuid(), event.getNewBalance());
    }
}
