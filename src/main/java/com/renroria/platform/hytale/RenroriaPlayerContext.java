/*
 * Bundles the sender's player reference, Player component, entity reference, owning store and
 * world, as resolved on the world's executor, so command code gets them together. sendMessage
 * forwards to the player reference.
 */
package com.renroria.platform.hytale;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public record RenroriaPlayerContext(
        PlayerRef playerRef,
        Player player,
        Ref<EntityStore> entityRef,
        Store<EntityStore> store,
        World world
) {
    public void sendMessage(Message message) {
        playerRef.sendMessage(message);
    }
}
