/* Stand-in for the game server's API (not the real server): the argument types the plug-in declares. */
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public static final ArgumentType<Integer> INTEGER = new ArgumentType<>("integer", s -> Integer.parseInt(s.trim()));
    public static final ArgumentType<String> STRING = new ArgumentType<>("string", s -> s);

    private ArgTypes() {
    }
}
