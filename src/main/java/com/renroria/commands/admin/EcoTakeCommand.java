/*
 * Removes an amount from the sender's own balance through Main's balance operations, with the
 * reason "Admin take", and answers with the new balance. A missing or invalid amount, or one above
 * the balance, changes nothing and answers in red.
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

public class EcoTakeCommand extends RenroriaAsyncPlayerCommand {

    public EcoTakeCommand() {
        super("take", "Remove from balance");
        setAllowsExtraArguments(true);
    }

    @Override
    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(
            @NonNullDecl CommandContext ctx,
            @NonNullDecl RenroriaPlayerContext playerContext) {
        Double amount = AdminCommandSupport.parseAmount(ctx, "take", false);
        if (amount == null) {
            return CompletableFuture.completedFuture(null);
        }
        UUID uuid = playerContext.playerRef().getUuid();
        if (!Main.getInstance().getBalanceOperations().withdraw(uuid, amount, "Admin take")) {
            ctx.sendMessage(Message.raw("Cannot take " + Main.CONFIG.get().format(amount) + ": the balance is "
                    + Main.CONFIG.get().format(Main.getInstance().getEconomyQueries().getBalance(uuid))
                    + ". No changes were saved.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        double balance = Main.getInstance().getEconomyQueries().getBalance(uuid);
        AdminCommandSupport.updateHud(uuid, balance);
        AdminCommandSupport.sendBalance(ctx, "Removed " + Main.CONFIG.get().format(amount) + ". New balance: ", balance);
        return CompletableFuture.completedFuture(null);
    }
}
