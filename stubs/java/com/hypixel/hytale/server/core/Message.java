/*
 * Stand-in for the Hytale server API (not the real one): chat text made of joined parts; the
 * stand-in host prints it without its colour.
 */
package com.hypixel.hytale.server.core;

import java.awt.Color;
import java.util.List;

public final class Message {
    private final String text;
    private final List<Message> children;

    private Message(String text, List<Message> children) {
        this.text = text;
        this.children = children;
    }

    public static Message raw(String text) {
        return new Message(text, List.of());
    }

    public static Message join(Message... messages) {
        return new Message("", List.of(messages));
    }

    public Message color(Color color) {
        return this;
    }

    public String getRawText() {
        StringBuilder builder = new StringBuilder(text);
        children.forEach(child -> builder.append(child.getRawText()));
        return builder.toString();
    }
}
