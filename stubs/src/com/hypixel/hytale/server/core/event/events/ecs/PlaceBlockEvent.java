/* Stand-in for the game server's API (not the real server): a player is about to place a block; cancellable. */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.joml.Vector3i;

public class PlaceBlockEvent {
    private final Vector3i targetBlock;
    private final ItemStack itemInHand;
    private boolean cancelled;

    public PlaceBlockEvent(Vector3i targetBlock, ItemStack itemInHand) {
        this.targetBlock = targetBlock;
        this.itemInHand = itemInHand;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
