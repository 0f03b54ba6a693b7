/* Stand-in for the game server's API (not the real server): who runs an interaction, and with what in hand. */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class InteractionContext {
    private final Ref<EntityStore> entity;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final ItemStack heldItem;

    public InteractionContext(Ref<EntityStore> entity, CommandBuffer<EntityStore> commandBuffer, ItemStack heldItem) {
        this.entity = entity;
        this.commandBuffer = commandBuffer;
        this.heldItem = heldItem;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    public ItemStack getHeldItem() {
        return heldItem;
    }
}
