/*
 * Lists the ten richest players from the leaderboard that the economy queries answer with: rank,
 * name (through PlayerNameService) and formatted balance. Works for any sender, the console too.
 */
package com.renroria.commands.admin;

import com.renroria.Main;
import com.renroria.economy.PlayerBalance;
import com.renroria.util.PlayerNameService;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class EcoTopCommand extends AbstractAsyncCommand {

    private static final int LIMIT = 10;

    public EcoTopCommand() {
        super("top", "Show top balances");
    }

    @Override
    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(@NonNullDecl CommandContext ctx) {
        // Name lookups may ask the storage, so the list is built off the caller's thread.
        return CompletableFuture.runAsync(() -> {
            List<Map.Entry<UUID, PlayerBalance>> top = Main.getInstance().getEconomyQueries().getLeaderboard(LIMIT);
            ctx.sendMessage(Message.raw("=== Top Balances ===").color(new Color(255, 215, 0)));
            if (top.isEmpty()) {
                ctx.sendMessage(Message.raw("No balances yet.").color(Color.GRAY));
                return;
            }
            int rank = 1;
            for (Map.Entry<UUID, PlayerBalance> entry : top) {
                ctx.sendMessage(Message.join(
                        Message.raw("#" + rank++ + " ").color(Color.GRAY),
                        Message.raw(PlayerNameService.getInstance().resolve(entry.getKey()) + ": ").color(Color.WHITE),
                        Message.raw(Main.CONFIG.get().format(entry.getValue().getBalance())).color(new Color(0x32CD32))));
            }
        });
    }
}
