/* Stand-in for the game server's API (not the real server): parses one typed command argument. */
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgumentType<T> {
    private final String name;
    private final Function<String, T> parser;

    ArgumentType(String name, Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
    }

    /** Throws IllegalArgumentException when the text is not a value of this type. */
    public T parse(String text) {
        try {
            return parser.apply(text);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("'" + text + "' is not a valid " + name);
        }
    }
}
