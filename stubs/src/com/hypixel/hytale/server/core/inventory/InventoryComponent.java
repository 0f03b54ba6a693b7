/* Stand-in for the game server's API (not the real server): a player's inventory parts; only the hotbar is kept. */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class InventoryComponent {
    private InventoryComponent() {
    }

    public static class Hotbar implements Component<EntityStore> {
        private static final ComponentType<EntityStore, Hotbar> TYPE = new ComponentType<>(Hotbar.class);

        private final ItemContainer inventory = new ItemContainer(9);
        private volatile byte activeSlot;

        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return TYPE;
        }

        public ItemStack getActiveItem() {
            return inventory.getItemStack(activeSlot);
        }

        public byte getActiveSlot() {
            return activeSlot;
        }

        public ItemContainer getInventory() {
            return inventory;
        }
    }

    /** Slots of item stacks. */
    public static class ItemContainer {
        private final ItemStack[] slots;

        ItemContainer(int size) {
            slots = new ItemStack[size];
        }

        public synchronized ItemStack getItemStack(int slot) {
            return slots[slot];
        }

        public synchronized void setItemStackForSlot(int slot, ItemStack stack) {
            slots[slot] = stack;
        }

        /** Replaces the slot's stack only while it still is the expected one. */
        public synchronized boolean replaceItemStackInSlot(short slot, ItemStack expected, ItemStack replacement) {
            if (slots[slot] != expected) return false;
            slots[slot] = replacement;
            return true;
        }
    }
}
