/*
 * Stand-in for the Hytale server API (not the real one): the commands of a page or HUD update:
 * append a .ui document, set a property of an element, clear an element's children.
 */
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    public enum Kind { APPEND, SET, CLEAR }

    public record Command(Kind kind, String selector, Object value) {}

    private final List<Command> commands = new ArrayList<>();

    public UICommandBuilder append(String documentPath) {
        return append(null, documentPath);
    }

    public UICommandBuilder append(String selector, String documentPath) {
        commands.add(new Command(Kind.APPEND, selector, documentPath));
        return this;
    }

    public UICommandBuilder set(String selector, String value) {
        commands.add(new Command(Kind.SET, selector, value));
        return this;
    }

    public UICommandBuilder set(String selector, boolean value) {
        commands.add(new Command(Kind.SET, selector, value));
        return this;
    }

    public UICommandBuilder clear(String selector) {
        commands.add(new Command(Kind.CLEAR, selector, null));
        return this;
    }

    public List<Command> getCommands() {
        return commands;
    }
}
