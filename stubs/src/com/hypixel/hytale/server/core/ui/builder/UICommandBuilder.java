/* Stand-in for the game server's API (not the real server): the document to show and the element values to set, in order. */
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    /** op is "append" (value = document path) or "set" (selector like #Id.Property). */
    public record Command(String op, String selector, Object value) {
    }

    private final List<Command> commands = new ArrayList<>();

    public UICommandBuilder append(String documentPath) {
        commands.add(new Command("append", null, documentPath));
        return this;
    }

    public UICommandBuilder set(String selector, String value) {
        commands.add(new Command("set", selector, value));
        return this;
    }

    public UICommandBuilder set(String selector, boolean value) {
        commands.add(new Command("set", selector, value));
        return this;
    }

    public List<Command> getCommands() {
        return commands;
    }
}
