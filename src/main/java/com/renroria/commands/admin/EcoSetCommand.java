/*
 * Sets the sender's own balance through Main's balance operations, with the reason "Admin set",
 * and answers with the new balance. Zero is allowed, as the balance operations allow it; a missing,
 * non-numeric or negative amount, or a write that fails, changes nothing and answers in red.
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

public class EcoSetCommand extends RenroriaAsyncPlayerCommand {

    public EcoSetCommand() {
        super("set", "Set your balance");
        setAllowsExtraArguments(true);
    }

    @Override
    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(
            @NonNullDecl CommandContext ctx,
            @NonNullDecl RenroriaPlayerContext playerContext) {
        Double amount = AdminCommandSupport.parseAmount(ctx, "set", true);
        if (amount == null) {
            return CompletableFuture.completedFuture(null);
        }
        UUID uuid = playerContext.playerRef().getUuid();
        if (!Main.getInstance().getBalanceOperations().setBalance(uuid, amount, "Admin set")) {
            ctx.sendMessage(Message.raw("Failed to set balance. No changes were saved.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        double balance = Main.getInstance().getEconomyQueries().getBalance(uuid);
        AdminCommandSupport.updateHud(uuid, balance);
        AdminCommandSupport.sendBalance(ctx, "Balance set to ", balance);
        return CompletableFuture.completedFuture(null);
    }
}
