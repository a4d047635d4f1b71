/*
 * The balance HUD: a small overlay with the config's HUD prefix and the player's formatted balance.
 * A joining player sees it when the config enables the HUD and the storage provider's stored
 * preference for that player allows it; /eco hud flips the preference and shows or hides it. The
 * HUDs shown are kept by player UUID, so updatePlayerHud (called by HudUpdateHook after every
 * change and by the admin commands) reaches the right one and does nothing for a player without.
 */
package com.renroria.systems;

import com.renroria.Main;
import com.renroria.config.RenroriaConfig;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BalanceHudSystem {

    private static final String DOCUMENT = "Hud/Renroria_BalanceHud.ui";
    private static final Map<UUID, BalanceHud> HUDS = new ConcurrentHashMap<>();

    private BalanceHudSystem() {}

    /**
     * Shows the HUD to a player who has just joined, when the config and the player's stored
     * preference allow it. The Player component is read on the player's world thread.
     */
    public static void onPlayerJoin(PlayerRef playerRef) {
        if (!Main.CONFIG.get().isEnableHudDisplay()) {
            return;
        }
        Main.getInstance().getActiveStorage().getHudVisible(playerRef.getUuid()).thenAccept(visible -> {
            Ref<EntityStore> ref = playerRef.getReference();
            if (!Boolean.TRUE.equals(visible) || ref == null || !ref.isValid()) {
                return;
            }
            Store<EntityStore> store = ref.getStore();
            store.getExternalData().getWorld().execute(() -> {
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player != null) {
                    setVisible(playerRef, player, true);
                }
            });
        });
    }

    /** Shows a fresh HUD with the player's current balance, or hides the one shown. */
    public static void setVisible(PlayerRef playerRef, Player player, boolean visible) {
        UUID uuid = playerRef.getUuid();
        if (!visible) {
            HUDS.remove(uuid);
            player.getHudManager().setCustomHud(playerRef, null);
            return;
        }
        BalanceHud hud = new BalanceHud(playerRef, Main.getInstance().getEconomyQueries().getBalance(uuid));
        HUDS.put(uuid, hud);
        player.getHudManager().setCustomHud(playerRef, hud);
    }

    /** Shows the new balance on the player's HUD, if one is shown. */
    public static void updatePlayerHud(UUID playerUuid, double balance) {
        BalanceHud hud = HUDS.get(playerUuid);
        if (hud != null) {
            hud.setBalance(balance);
        }
    }

    /** Forgets the HUD of a player who has left. */
    public static void removePlayer(UUID playerUuid) {
        HUDS.remove(playerUuid);
    }

    private static String text(double balance) {
        RenroriaConfig config = Main.CONFIG.get();
        String prefix = config.getHudPrefix();
        return (prefix != null ? prefix : "") + config.format(balance);
    }

    private static final class BalanceHud extends CustomUIHud {
        private volatile double balance;

        private BalanceHud(PlayerRef playerRef, double balance) {
            super(playerRef);
            this.balance = balance;
        }

        @Override
        protected void build(UICommandBuilder commandBuilder) {
            commandBuilder.append(DOCUMENT);
            commandBuilder.set("#BalanceText.Text", text(balance));
        }

        private void setBalance(double newBalance) {
            balance = newBalance;
            UICommandBuilder commandBuilder = new UICommandBuilder();
            commandBuilder.set("#BalanceText.Text", text(newBalance));
            update(false, commandBuilder);
        }
    }
}
