/*
 * Stand-in for the Hytale server API (not the real one): a command whose work completes a future.
 */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractAsyncCommand extends AbstractCommand {

    protected AbstractAsyncCommand(String name, String description) {
        super(name, description);
    }

    protected abstract CompletableFuture<Void> executeAsync(CommandContext context);

    @Override
    public CompletableFuture<Void> acceptCall(CommandContext context) {
        return executeAsync(context);
    }
}
