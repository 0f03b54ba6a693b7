/* Stand-in for the game server's API (not the real server): the sender and parsed arguments of one command run. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import java.util.Map;
import java.util.Set;

public class CommandContext {
    private final PlayerRef sender;
    private final Map<String, Object> values;
    private final Set<String> flags;

    CommandContext(PlayerRef sender, Map<String, Object> values, Set<String> flags) {
        this.sender = sender;
        this.values = values;
        this.flags = flags;
    }

    public PlayerRef getSender() {
        return sender;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    /** Argument names are matched without regard to case. */
    public Object getValue(String name) {
        return values.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    public boolean hasFlag(String name) {
        return flags.contains(name.toLowerCase(java.util.Locale.ROOT));
    }
}
