/*
 * Stand-in for the Hytale server API (not the real one): the custom HUD a player sees.
 */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.StandInHost;

public class HudManager {
    public void setCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        if (hud != null) {
            hud.show();
        } else {
            StandInHost.print("[" + playerRef.getUsername() + "] hud hidden");
        }
    }
}
