/*
 * Stand-in for the Hytale server API (not the real one): the page a player has open.
 */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.StandInHost;

public class PageManager {
    private final PlayerRef playerRef;
    private volatile CustomUIPage customPage;

    public PageManager(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page) {
        if (customPage != null) {
            close(customPage);
        }
        page.manager = this;
        customPage = page;
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        page.view.render("page opened: " + page.getClass().getSimpleName(), commands, events);
    }

    public CustomUIPage getCustomPage() {
        return customPage;
    }

    void close(CustomUIPage page) {
        if (customPage == page) {
            customPage = null;
            StandInHost.print("[" + playerRef.getUsername() + "] page closed: " + page.getClass().getSimpleName());
        }
    }
}
