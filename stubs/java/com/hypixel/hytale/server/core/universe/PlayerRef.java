/*
 * Stand-in for the Hytale server API (not the real one): a connected player: UUID, name, entity
 * and operator status. Messages sent to it are printed by the stand-in host.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.StandInHost;

import java.util.UUID;

/**
 * Holds a player's fixed UUID, name and entity ref; hasPermission ignores the permission asked and
 * answers only with the operator flag that setOperator changes.
 */
public class PlayerRef implements CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> COMPONENT_TYPE = new ComponentType<>("PlayerRef");

    private final UUID uuid;
    private final String username;
    private final Ref<EntityStore> reference;
    private volatile boolean operator;

    public PlayerRef(UUID uuid, String username, Ref<EntityStore> reference) {
        this.uuid = uuid;
        this.username = username;
        this.reference = reference;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return COMPONENT_TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    @Override
    public void sendMessage(Message message) {
        StandInHost.print("[" + username + "] " + message.getRawText());
    }

    @Override
    public boolean hasPermission(String permission) {
        return operator;
    }

    public void setOperator(boolean operator) {
        this.operator = operator;
    }
}
