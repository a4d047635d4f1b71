/*
 * Stand-in for the Hytale server API (not the real one): the custom HUD a player sees.
 */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.StandInHost;

public class HudManager {
    private volatile CustomUIHud customHud;

    public void setCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        customHud = hud;
        if (hud != null) {
            hud.show();
        } else {
            StandInHost.print("[" + playerRef.getUsername() + "] hud hidden");
        }
    }

    public CustomUIHud getCustomHud() {
        return customHud;
    }
}
