/*
 * Stand-in for the Hytale server API (not the real one): a page shown to one player. The stand-in
 * host prints what the page appends and sets, and reports selectors that no appended document
 * declares.
 */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.UiView;

public abstract class CustomUIPage {
    protected final PlayerRef playerRef;
    protected final CustomPageLifetime lifetime;
    final UiView view;
    PageManager manager;

    protected CustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
        this.view = new UiView(playerRef.getUsername(), "ui");
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder,
                               Store<EntityStore> store);

    protected void sendUpdate(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, boolean clear) {
        view.render("page updated: " + getClass().getSimpleName(), commandBuilder, eventBuilder);
    }

    protected void close() {
        if (manager != null) {
            manager.close(this);
        }
    }
}
