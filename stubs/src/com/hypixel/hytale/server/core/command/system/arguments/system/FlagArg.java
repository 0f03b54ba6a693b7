/* Stand-in for the game server's API (not the real server): a --flag argument. */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

public class FlagArg {
    private final String name;

    public FlagArg(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean provided(CommandContext ctx) {
        return ctx.hasFlag(name);
    }
}
