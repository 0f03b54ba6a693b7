/* Stand-in for the game server's API (not the real server): an item asset, with its named states (each its own item id), interactions and recipe. */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.protocol.InteractionType;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Item {
    private static volatile AssetMap assetMap = new AssetMap();

    private final String id;
    private final Map<String, String> itemIdByState;
    private final Map<InteractionType, String> interactions;
    private final List<String> recipeInputs;
    private final boolean block;

    public Item(String id, Map<String, String> itemIdByState, Map<InteractionType, String> interactions,
                List<String> recipeInputs, boolean block) {
        this.id = id;
        this.itemIdByState = new LinkedHashMap<>(itemIdByState);
        this.interactions = interactions;
        this.recipeInputs = recipeInputs;
        this.block = block;
    }

    public static AssetMap getAssetMap() {
        return assetMap;
    }

    public static void reset() {
        assetMap = new AssetMap();
    }

    public String getId() {
        return id;
    }

    /** The state an item id stands for, among this item's states; null when it is none of them. */
    public String getStateForItem(String itemId) {
        for (Map.Entry<String, String> e : itemIdByState.entrySet()) {
            if (e.getValue().equals(itemId)) return e.getKey();
        }
        return null;
    }

    public String getItemIdForState(String state) {
        return itemIdByState.get(state);
    }

    public String getInteraction(InteractionType type) {
        return interactions.get(type);
    }

    /** Item ids consumed by the recipe that crafts this item; null when it has none. */
    public List<String> getRecipeInputs() {
        return recipeInputs;
    }

    /** True when the item places a block of the same key. */
    public boolean isBlock() {
        return block;
    }

    public static final class AssetMap {
        private final Map<String, Item> items = new ConcurrentHashMap<>();

        public Item getAsset(String id) {
            return id == null ? null : items.get(id);
        }

        public void add(Item item) {
            items.putIfAbsent(item.getId(), item);
        }

        public Map<String, Item> getAssetMap() {
            return items;
        }
    }
}
