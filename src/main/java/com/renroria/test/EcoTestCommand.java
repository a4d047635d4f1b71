/*
 * Registers the /ecotest admin command, which opens the economy test GUI for the calling player.
 * It rejects the call unless the player holds the admin permission and debug mode is on in the
 * current config.
 */
package com.renroria.test;

import com.renroria.Main;
import com.renroria.platform.hytale.CommandPermissions;
import com.renroria.platform.hytale.RenroriaAsyncPlayerCommand;
import com.renroria.platform.hytale.RenroriaPlayerContext;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Admin command: /ecotest
 * Opens the economy testing panel (admin only, requires debug mode).
 */
public class EcoTestCommand extends RenroriaAsyncPlayerCommand {

    public EcoTestCommand() {
        // Besides the name and description, the constructor registers the permission with the
        // command system.
        super("ecotest", "Opens the economy testing panel [DEBUG]");
        this.requirePermission(CommandPermissions.ECO_TEST_ADMIN);
    }

    @Override
    protected @NonNullDecl CompletableFuture<Void> executeAsync(@NonNullDecl CommandContext ctx,
                                                               @NonNullDecl RenroriaPlayerContext playerContext) {
        // Checked again at run time, so a player without the permission gets an explicit red
        // message.
        if (!playerContext.playerRef().hasPermission(CommandPermissions.ECO_TEST_ADMIN)) {
            playerContext.sendMessage(Message.raw("No permission. Required: renroria.test.admin").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // The config is read at each invocation, so toggling debug mode takes effect without
        // re-registering the command.
        if (!Main.CONFIG.get().isDebugMode()) {
            playerContext.sendMessage(Message.raw("ecotest: debug mode is disabled.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // Open the test panel
        playerContext.player().getPageManager().openCustomPage(
                playerContext.entityRef(),
                playerContext.store(),
                new EcoTestGui(playerContext.playerRef())
        );
        // Opening the page is done synchronously above, so the future is already complete when it
        // is returned.
        return CompletableFuture.completedFuture(null);
    }
}
