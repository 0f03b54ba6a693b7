/* Stand-in for the game server's API (not the real server): something an item does when used; its types are registered by id. */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.CodecMapCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

public abstract class Interaction {
    public static final CodecMapCodec<Interaction> CODEC = new CodecMapCodec<>();

    /** Runs the interaction once for a use of the given type. */
    public abstract void run(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);
}
