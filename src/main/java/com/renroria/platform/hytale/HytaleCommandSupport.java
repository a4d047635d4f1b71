/*
 * Turns a command sender into player data and derives sender identities for commands.
 * resolvePlayer checks the sender synchronously, then reads the PlayerRef and Player components in
 * a task that runs with the player's world as its executor. Each failure sends a red error message
 * and yields an empty Optional instead of an exceptional future. senderPlayerRef and senderKey
 * need no world access and also handle non-player senders.
 */
package com.renroria.platform.hytale;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public final class HytaleCommandSupport {

    private static final Message PLAYER_ONLY = Message.raw("This command can only be used by players").color(Color.RED);
    private static final Message PLAYER_DATA_ERROR = Message.raw("Error: Could not get player data").color(Color.RED);
    private static final Message PLAYER_REF_ERROR = Message.raw("Error: Could not get player reference").color(Color.RED);

    private HytaleCommandSupport() {}

    public static CompletableFuture<Optional<RenroriaPlayerContext>> resolvePlayer(CommandContext ctx) {
        // A null reference is treated as a sender that is not a player.
        Ref<EntityStore> entityRef = ctx.senderAsPlayerRef();
        if (entityRef == null) {
            ctx.sendMessage(PLAYER_ONLY);
            return CompletableFuture.completedFuture(Optional.empty());
        }
        if (!entityRef.isValid()) {
            ctx.sendMessage(PLAYER_DATA_ERROR);
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // The store's external data supplies the world, which also serves as the executor for the
        // component lookup below.
        Store<EntityStore> store = entityRef.getStore();
        World world = store.getExternalData().getWorld();
        if (world == null) {
            ctx.sendMessage(PLAYER_DATA_ERROR);
            return CompletableFuture.completedFuture(Optional.empty());
        }

        return CompletableFuture.supplyAsync(() -> {
            PlayerRef playerRef = store.getComponent(entityRef, PlayerRef.getComponentType());
            Player player = store.getComponent(entityRef, Player.getComponentType());
            // Both components are required. If either is missing, the sender gets an error and the
            // result is empty.
            if (playerRef == null || player == null) {
                ctx.sendMessage(PLAYER_REF_ERROR);
                return Optional.<RenroriaPlayerContext>empty();
            }
            return Optional.of(new RenroriaPlayerContext(playerRef, player, entityRef, store, world));
        }, world);
    }

    public static Optional<PlayerRef> senderPlayerRef(CommandContext ctx) {
        if (!ctx.isPlayer()) {
            return Optional.empty();
        }
        return Optional.of(ctx.senderAs(PlayerRef.class));
    }

    public static String senderKey(CommandContext ctx) {
        // Any non-player sender, such as the console, maps to the literal key console. A player
        // maps to their username.
        return senderPlayerRef(ctx)
                .map(PlayerRef::getUsername)
                .orElse("console");
    }
}
