/*
 * Stand-in for the Hytale server API (not the real one): a HUD drawn over the player's screen; the
 * stand-in host prints what it appends and sets.
 */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.UiView;

public abstract class CustomUIHud {
    private final UiView view;

    protected CustomUIHud(PlayerRef playerRef) {
        this.view = new UiView(playerRef.getUsername(), "hud");
    }

    protected abstract void build(UICommandBuilder commandBuilder);

    public void show() {
        UICommandBuilder commands = new UICommandBuilder();
        build(commands);
        view.render("hud shown: " + getClass().getSimpleName(), commands, new UIEventBuilder());
    }

    public void update(boolean clear, UICommandBuilder commandBuilder) {
        view.render("hud updated: " + getClass().getSimpleName(), commandBuilder, new UIEventBuilder());
    }
}
