/*
 * Stand-in for the Hytale server API (not the real one): one call of a command: its sender and
 * the input as typed, without the leading slash.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class CommandContext {
    private final CommandSender sender;
    private final String inputString;

    public CommandContext(CommandSender sender, String inputString) {
        this.sender = sender;
        this.inputString = inputString;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    public boolean isPlayer() {
        return sender instanceof PlayerRef;
    }

    public Ref<EntityStore> senderAsPlayerRef() {
        return sender instanceof PlayerRef playerRef ? playerRef.getReference() : null;
    }

    public <T> T senderAs(Class<T> type) {
        return type.cast(sender);
    }

    public String getInputString() {
        return inputString;
    }
}
