/*
 * Resets the balance of the player in the command's player context to the configured starting
 * balance, recording "Admin reset" as the reason. The balance write happens before the returned
 * future, which is already complete, so every reply is sent before the method returns.
 */
package com.renroria.commands.admin;

import com.renroria.Main;
import com.renroria.platform.hytale.RenroriaAsyncPlayerCommand;
import com.renroria.platform.hytale.RenroriaPlayerContext;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class EcoResetCommand extends RenroriaAsyncPlayerCommand {

    public EcoResetCommand() {
        super("reset", "Reset balance to starting amount");
    }

    @Override
    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(
            @NonNullDecl CommandContext ctx,
            @NonNullDecl RenroriaPlayerContext playerContext) {
        double startingBalance = Main.CONFIG.get().getStartingBalance();
        boolean success = Main.getInstance().getBalanceOperations()
                .setBalance(playerContext.playerRef().getUuid(), startingBalance, "Admin reset");
        // If the write fails, the HUD is left untouched and only the error message is sent.
        if (!success) {
            playerContext.sendMessage(Message.raw("Failed to reset balance. No changes were saved.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // The HUD gets the same starting value that was just written, so it matches storage
        // without reading the balance again.
        AdminCommandSupport.updateHud(playerContext.playerRef().getUuid(), startingBalance);
        playerContext.sendMessage(Message.join(
                Message.raw("Balance reset to ").color(Color.GREEN),
                Message.raw(Main.CONFIG.get().format(startingBalance)).color(new Color(0x32CD32))
        ));
        return CompletableFuture.completedFuture(null);
    }
}
