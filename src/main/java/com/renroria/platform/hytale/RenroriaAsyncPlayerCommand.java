/*
 * Subclasses implement the two-argument executeAsync, which runs only after the final one-argument
 * version has resolved the sender into an RenroriaPlayerContext. When resolution yields nothing,
 * the command completes without further work.
 */
package com.renroria.platform.hytale;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Convenience base for the common Renroria command pattern:
 * async execution, player-only guard, world-thread player resolution, and the
 * default Adventurer group used by user-facing player commands.
 */
public abstract class RenroriaAsyncPlayerCommand extends AbstractAsyncCommand {

    protected RenroriaAsyncPlayerCommand(@NonNullDecl String name, @NonNullDecl String description) {
        super(name, description);
    }

    /**
     * Limits the command's permission groups to the Adventurer group. A subclass opts in by
     * calling it.
     */
    protected final void allowAdventurers() {
        setPermissionGroups(HytalePermissionGroups.ADVENTURER);
    }

    @Override
    @NonNullDecl
    protected final CompletableFuture<Void> executeAsync(@NonNullDecl CommandContext ctx) {
        // Resolution has already reported any failure to the sender, so an empty result completes
        // normally with null rather than failing the future.
        return HytaleCommandSupport.resolvePlayer(ctx).thenCompose(playerContext ->
                playerContext.<CompletionStage<Void>>map(context -> executeAsync(ctx, context))
                        .orElseGet(() -> CompletableFuture.completedFuture(null)));
    }

    @NonNullDecl
    protected abstract CompletableFuture<Void> executeAsync(@NonNullDecl CommandContext ctx,
                                                            @NonNullDecl RenroriaPlayerContext playerContext);
}
