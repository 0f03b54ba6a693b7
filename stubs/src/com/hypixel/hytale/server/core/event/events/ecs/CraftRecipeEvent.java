/* Stand-in for the game server's API (not the real server): crafting events; Pre comes before the craft and can cancel it. */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

public class CraftRecipeEvent {
    private final Recipe craftedRecipe;
    private boolean cancelled;

    protected CraftRecipeEvent(Recipe craftedRecipe) {
        this.craftedRecipe = craftedRecipe;
    }

    public Recipe getCraftedRecipe() {
        return craftedRecipe;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public static class Pre extends CraftRecipeEvent {
        public Pre(Recipe craftedRecipe) {
            super(craftedRecipe);
        }
    }

    /** A recipe and what it makes. */
    public record Recipe(MaterialQuantity primaryOutput) {
        public MaterialQuantity getPrimaryOutput() {
            return primaryOutput;
        }
    }
}
