/*
 * Shows or hides the sender's balance HUD. The choice is the opposite of the preference that the
 * storage provider holds for the player; it is stored through setHudVisible, so it outlives a
 * restart, and then applied at once. When the config disables the HUD, nothing changes.
 */
package com.renroria.commands.admin;

import com.renroria.Main;
import com.renroria.platform.hytale.RenroriaAsyncPlayerCommand;
import com.renroria.platform.hytale.RenroriaPlayerContext;
import com.renroria.storage.StorageProvider;
import com.renroria.systems.BalanceHudSystem;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.awt.Color;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class EcoHudCommand extends RenroriaAsyncPlayerCommand {

    public EcoHudCommand() {
        super("hud", "Show or hide your balance HUD");
    }

    @Override
    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(
            @NonNullDecl CommandContext ctx,
            @NonNullDecl RenroriaPlayerContext playerContext) {
        if (!Main.CONFIG.get().isEnableHudDisplay()) {
            ctx.sendMessage(Message.raw("The balance HUD is disabled on this server.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        UUID uuid = playerContext.playerRef().getUuid();
        StorageProvider storage = Main.getInstance().getActiveStorage();
        boolean visible = !Boolean.TRUE.equals(storage.getHudVisible(uuid).join());
        storage.setHudVisible(uuid, visible).join();
        // Still on the world thread that resolved the player, so the HUD is changed directly.
        BalanceHudSystem.setVisible(playerContext.playerRef(), playerContext.player(), visible);
        ctx.sendMessage(Message.raw(visible ? "Balance HUD shown." : "Balance HUD hidden.").color(Color.GREEN));
        return CompletableFuture.completedFuture(null);
    }
}
