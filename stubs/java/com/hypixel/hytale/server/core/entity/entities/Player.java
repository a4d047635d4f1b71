/*
 * Stand-in for the Hytale server API (not the real one): the player component, which owns the
 * player's page and HUD managers.
 */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player {
    private static final ComponentType<EntityStore, Player> COMPONENT_TYPE = new ComponentType<>("Player");

    private final PageManager pageManager;
    private final HudManager hudManager;

    public Player(PlayerRef playerRef) {
        this.pageManager = new PageManager(playerRef);
        this.hudManager = new HudManager();
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return COMPONENT_TYPE;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public HudManager getHudManager() {
        return hudManager;
    }
}
