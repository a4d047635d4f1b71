/*
 * Stand-in for the Hytale server API (not the real one): who runs a command: a player or the
 * console.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public interface CommandSender {
    void sendMessage(Message message);

    boolean hasPermission(String permission);
}
