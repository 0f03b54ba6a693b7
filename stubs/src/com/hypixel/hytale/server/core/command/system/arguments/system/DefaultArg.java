/* Stand-in for the game server's API (not the real server): a --name=value argument with a default. */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public class DefaultArg<T> {
    private final String name;
    private final ArgumentType<T> type;
    private final T defaultValue;

    public DefaultArg(String name, ArgumentType<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public T parse(String text) {
        return type.parse(text);
    }

    @SuppressWarnings("unchecked")
    public T get(CommandContext ctx) {
        Object value = ctx.getValue(name);
        return value == null ? defaultValue : (T) value;
    }
}
