/* Stand-in for the game server's API (not the real server): a block type; index 0 is the empty block (air). */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;

public class BlockType {
    public static final String EMPTY = "Empty";

    private static volatile BlockTypeAssetMap<String, BlockType> assetMap = newMap();

    private final String id;
    private final int index;
    private final boolean unknown;

    private BlockType(String id, int index, boolean unknown) {
        this.id = id;
        this.index = index;
        this.unknown = unknown;
    }

    public static BlockTypeAssetMap<String, BlockType> getAssetMap() {
        return assetMap;
    }

    private static BlockTypeAssetMap<String, BlockType> newMap() {
        BlockTypeAssetMap<String, BlockType> map = new BlockTypeAssetMap<>();
        map.add(EMPTY, i -> new BlockType(EMPTY, i, false), null);
        return map;
    }

    /** Stand-in: starts a new registry holding only the empty block. */
    public static void reset() {
        assetMap = newMap();
    }

    /** Stand-in: registers a block type from a pack (null = base game) and returns its index. */
    public static int register(String key, String pack) {
        return assetMap.add(key, i -> new BlockType(key, i, false), pack);
    }

    /** Stand-in: the index of a saved block key, registering an unknown placeholder when no pack declares it now. */
    public static int indexOrUnknown(String key) {
        int index = assetMap.getIndex(key);
        return index != Integer.MIN_VALUE ? index : assetMap.add(key, i -> new BlockType(key, i, true), null);
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    /** True for a placeholder left by a block whose pack is gone. */
    public boolean isUnknown() {
        return unknown;
    }
}
