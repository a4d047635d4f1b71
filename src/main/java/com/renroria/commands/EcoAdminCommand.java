/*
 * Registers the root /eco admin command with its aliases, a permission requirement and the set,
 * give, take, reset, top, HUD, metrics and rollback subcommands. Run without a subcommand, it
 * opens the economy admin GUI for a player sender and prints a help list to any other sender, such
 * as the console. The GUI path resolves the player asynchronously, and the returned future
 * completes once the page is opened or resolution yields no player.
 */
package com.renroria.commands;

import com.renroria.commands.admin.EcoGiveCommand;
import com.renroria.commands.admin.EcoHudCommand;
import com.renroria.commands.admin.EcoMetricsCommand;
import com.renroria.commands.admin.EcoResetCommand;
import com.renroria.commands.admin.EcoRollbackCommand;
import com.renroria.commands.admin.EcoSetCommand;
import com.renroria.commands.admin.EcoTakeCommand;
import com.renroria.commands.admin.EcoTopCommand;
import com.renroria.gui.EcoAdminGui;
import com.renroria.platform.hytale.CommandPermissions;
import com.renroria.platform.hytale.HytaleCommandSupport;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class EcoAdminCommand extends AbstractAsyncCommand {

    public EcoAdminCommand() {
        super("eco", "Economy administration commands");
        addAliases("economy", "ecoadmin");
        requirePermission(CommandPermissions.ECO_ADMIN);

        addSubCommand(new EcoSetCommand());
        addSubCommand(new EcoGiveCommand());
        addSubCommand(new EcoTakeCommand());
        addSubCommand(new EcoResetCommand());
        addSubCommand(new EcoTopCommand());

        // Admin tools
        addSubCommand(new EcoHudCommand());
        addSubCommand(new EcoMetricsCommand());
        addSubCommand(new EcoRollbackCommand());
    }

    @Override
    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(@NonNullDecl CommandContext ctx) {
        // Non-players have no page to open, so they get the help text and an already-completed
        // future.
        if (!ctx.isPlayer()) {
            sendHelp(ctx);
            return CompletableFuture.completedFuture(null);
        }

        // Open the Economy Admin GUI
        return HytaleCommandSupport.resolvePlayer(ctx).thenAccept(player ->
            player.ifPresent(context -> context.player().getPageManager().openCustomPage(
                context.entityRef(), context.store(), new EcoAdminGui(context.playerRef()))));
    }

    /**
     * Prints a gold header (255, 215, 0), then one gray usage line per form; rollback appears
     * twice, once for preview and once for confirm.
     */
    private static void sendHelp(CommandContext ctx) {
        ctx.sendMessage(Message.raw("=== Renroria Economy Admin ===").color(new Color(255, 215, 0)));
        ctx.sendMessage(Message.raw("  /eco set <amount> - Set your balance").color(Color.GRAY));
        ctx.sendMessage(Message.raw("  /eco give <amount> - Add to balance").color(Color.GRAY));
        ctx.sendMessage(Message.raw("  /eco take <amount> - Remove from balance").color(Color.GRAY));
        ctx.sendMessage(Message.raw("  /eco reset - Reset to starting balance").color(Color.GRAY));
        ctx.sendMessage(Message.raw("  /eco top - Show top balances").color(Color.GRAY));
        ctx.sendMessage(Message.raw("  /eco metrics - Show performance stats").color(Color.GRAY));
        ctx.sendMessage(Message.raw("  /eco rollback <player|*> <time> - Preview rollback").color(Color.GRAY));
        ctx.sendMessage(Message.raw("  /eco rollback confirm - Execute last previewed rollback").color(Color.GRAY));
    }
}
