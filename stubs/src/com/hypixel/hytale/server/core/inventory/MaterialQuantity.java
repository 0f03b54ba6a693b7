/* Stand-in for the game server's API (not the real server): an item id and how many of it. */
package com.hypixel.hytale.server.core.inventory;

public class MaterialQuantity {
    private final String itemId;
    private final int quantity;

    public MaterialQuantity(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }
}
