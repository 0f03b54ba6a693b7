/*
 * Translates block names into asset-map indices and BlockType assets, memoizing each successful
 * answer in concurrent maps owned by one instance. Names are trimmed before use, so "Stone" and "
 * Stone " share an entry. getType also fills the id-to-type map through getId, which lets later
 * getTypeById calls hit the cache. Failed lookups are never cached, so a missing name is looked up
 * again on every call.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves block names to indices, with per-instance caching.
 */
public class BlockIdCache {

    /**
     * Keyed by trimmed name; Integer.MIN_VALUE is the not-found sentinel and is never stored.
     */
    private final ConcurrentHashMap<String, Integer> idCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, BlockType> typeCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, BlockType> typeByIdCache = new ConcurrentHashMap<>();

    public int getId(String blockName) {
        if (blockName == null || blockName.isBlank()) return Integer.MIN_VALUE;
        String key = blockName.trim();

        Integer cached = idCache.get(key);
        if (cached != null) return cached;

        // Stays MIN_VALUE if the asset map throws, so to callers an error and a miss look the
        // same.
        int resolved = Integer.MIN_VALUE;
        try {
            resolved = BlockType.getAssetMap().getIndex(key);
        } catch (Exception ignored) {}

        if (resolved != Integer.MIN_VALUE) {
            // putIfAbsent keeps the first value if two threads resolve the same name at once.
            idCache.putIfAbsent(key, resolved);
        }
        return resolved;
    }

    /**
     * Resolve a full {@link BlockType} asset by name, with per-instance caching.
     * Returns null if the name is not a registered block asset.
     */
    public BlockType getType(String blockName) {
        if (blockName == null || blockName.isBlank()) return null;
        String key = blockName.trim();

        BlockType cached = typeCache.get(key);
        if (cached != null) return cached;

        BlockType resolved = null;
        try {
            Object asset = BlockType.getAssetMap().getAsset(key);
            // The pattern match also rejects a null asset, leaving resolved null.
            if (asset instanceof BlockType bt) {
                resolved = bt;
            }
        } catch (Exception ignored) {}

        if (resolved != null) {
            typeCache.putIfAbsent(key, resolved);
            // Opportunistically index by numeric id for ID-based lookups.
            try {
                // Only reached after a successful type lookup, so for this name the id and type
                // caches end up pointing at the same asset.
                int id = getId(key);
                if (id != Integer.MIN_VALUE) {
                    typeByIdCache.putIfAbsent(id, resolved);
                }
            } catch (Throwable ignored) {}
        }
        return resolved;
    }

    /**
     * Resolve a full {@link BlockType} asset by numeric asset-map index, with per-instance caching.
     * Returns null if the id is not a registered block asset.
     */
    public BlockType getTypeById(int id) {
        if (id == Integer.MIN_VALUE) return null;
        BlockType cached = typeByIdCache.get(id);
        if (cached != null) return cached;

        // Id-based lookup through the asset map.
        try {
            BlockTypeAssetMap<String, BlockType> map = BlockType.getAssetMap();
            if (map == null) return null;

            BlockType type = map.getAsset(id);
            if (type != null) {
                typeByIdCache.putIfAbsent(id, type);
            }
        } catch (Throwable ignored) {}

        // Reading back from the cache rather than returning type directly yields whichever entry
        // won a concurrent putIfAbsent, and null when the lookup failed or threw.
        return typeByIdCache.get(id);
    }
}
