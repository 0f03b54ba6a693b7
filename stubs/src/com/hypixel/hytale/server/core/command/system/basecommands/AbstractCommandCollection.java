/* Stand-in for the game server's API (not the real server): a command made only of sub-commands. */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import java.util.concurrent.CompletableFuture;

public abstract class AbstractCommandCollection extends AbstractCommand {
    protected AbstractCommandCollection(String name, String description) {
        super(name, description);
    }

    @Override
    protected CompletableFuture<Void> run(CommandContext ctx) {
        ctx.sendMessage(Message.raw("Usage: " + usage()));
        return CompletableFuture.completedFuture(null);
    }
}
