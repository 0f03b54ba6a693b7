/* Stand-in for the game server's API (not the real server): an interaction that completes at once. */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

public abstract class SimpleInstantInteraction extends Interaction {
    public static final BuilderCodec<SimpleInstantInteraction> CODEC = BuilderCodec.builder(
            SimpleInstantInteraction.class, () -> {
                throw new UnsupportedOperationException("abstract interaction");
            }).build();

    protected abstract void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);

    @Override
    public void run(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
        firstRun(type, context, cooldownHandler);
    }
}
