/*
 * Shared parts of the /eco subcommands: pushing a new balance to the sender's HUD, reading the
 * amount that follows a subcommand's name in the raw input (the way EcoRollbackCommand reads its
 * arguments) and the green reply with the balance formatted by the config.
 */
package com.renroria.commands.admin;

import com.renroria.Main;
import com.renroria.systems.BalanceHudSystem;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandUtil;

import java.awt.Color;

public final class AdminCommandSupport {

    private AdminCommandSupport() {}

    /** Shows the balance on the player's HUD, if the player has one shown. */
    public static void updateHud(java.util.UUID playerUuid, double balance) {
        BalanceHudSystem.updatePlayerHud(playerUuid, balance);
    }

    /**
     * The amount after the subcommand's name, or null after a red error to the sender when it is
     * missing, not a number, negative, or zero where zero is not allowed.
     */
    static Double parseAmount(CommandContext ctx, String name, boolean allowZero) {
        String[] args = CommandUtil.stripCommandName(ctx.getInputString()).trim().split("\\s+");
        // Skips leading copies of the subcommand's name, as EcoRollbackCommand does.
        int offset = 0;
        while (offset < args.length && args[offset].equalsIgnoreCase(name)) {
            offset++;
        }
        if (offset >= args.length || args[offset].isEmpty()) {
            ctx.sendMessage(Message.raw("Usage: /eco " + name + " <amount>").color(Color.RED));
            return null;
        }
        double amount;
        try {
            amount = Double.parseDouble(args[offset]);
        } catch (NumberFormatException e) {
            ctx.sendMessage(Message.raw("Invalid amount: " + args[offset]).color(Color.RED));
            return null;
        }
        if (!Double.isFinite(amount) || amount < 0 || (amount == 0 && !allowZero)) {
            ctx.sendMessage(Message.raw("Amount must be " + (allowZero ? "zero or more" : "positive") + ".").color(Color.RED));
            return null;
        }
        return amount;
    }

    /** Sends "text" in green followed by the formatted balance, as EcoResetCommand does. */
    static void sendBalance(CommandContext ctx, String text, double balance) {
        ctx.sendMessage(Message.join(
                Message.raw(text).color(Color.GREEN),
                Message.raw(Main.CONFIG.get().format(balance)).color(new Color(0x32CD32))));
    }
}
