/*
 * Adds an amount to the sender's own balance through Main's balance operations, with the reason
 * "Admin give", and answers with the new balance. A missing or invalid amount, or a deposit that
 * the economy refuses (such as one past the maximum balance), changes nothing and answers in red.
 */
package com.renroria.commands.admin;

import com.renroria.Main;
import com.renroria.platform.hytale.RenroriaAsyncPlayerCommand;
import com.renroria.platform.hytale.RenroriaPlayerContext;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.awt.Color;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class EcoGiveCommand extends RenroriaAsyncPlayerCommand {

    public EcoGiveCommand() {
        super("give", "Add to balance");
        // The amount is read by hand from the raw input, as in EcoRollbackCommand.
        setAllowsExtraArguments(true);
    }

    @Override
    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(
            @NonNullDecl CommandContext ctx,
            @NonNullDecl RenroriaPlayerContext playerContext) {
        Double amount = AdminCommandSupport.parseAmount(ctx, "give", false);
        if (amount == null) {
            return CompletableFuture.completedFuture(null);
        }
        UUID uuid = playerContext.playerRef().getUuid();
        if (!Main.getInstance().getBalanceOperations().deposit(uuid, amount, "Admin give")) {
            ctx.sendMessage(Message.raw("Failed to add " + Main.CONFIG.get().format(amount)
                    + " (maximum balance " + Main.CONFIG.get().format(Main.CONFIG.get().getMaxBalance())
                    + "). No changes were saved.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        double balance = Main.getInstance().getEconomyQueries().getBalance(uuid);
        AdminCommandSupport.updateHud(uuid, balance);
        AdminCommandSupport.sendBalance(ctx, "Added " + Main.CONFIG.get().format(amount) + ". New balance: ", balance);
        return CompletableFuture.completedFuture(null);
    }
}
