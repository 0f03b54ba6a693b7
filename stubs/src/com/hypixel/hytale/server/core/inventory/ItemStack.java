/* Stand-in for the game server's API (not the real server): a stack of one item. */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

public class ItemStack {
    private final String itemId;
    private final int quantity;
    private final double durability;
    private final double maxDurability;
    private final int qualityIndex;
    private final Object metadata;

    public ItemStack(String itemId, int quantity, double durability, double maxDurability, int qualityIndex,
                     Object metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
        this.qualityIndex = qualityIndex;
        this.metadata = metadata;
    }

    public ItemStack(String itemId, int quantity) {
        this(itemId, quantity, 0, 0, 0, null);
    }

    public static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.itemId == null || stack.itemId.isEmpty() || stack.quantity <= 0;
    }

    public String getItemId() {
        return itemId;
    }

    /** The block this item places, or null when it places none. */
    public String getBlockKey() {
        Item item = Item.getAssetMap().getAsset(itemId);
        return item != null && item.isBlock() ? itemId : null;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getDurability() {
        return durability;
    }

    public double getMaxDurability() {
        return maxDurability;
    }

    public int getQualityIndex() {
        return qualityIndex;
    }

    public Object getMetadata() {
        return metadata;
    }
}
