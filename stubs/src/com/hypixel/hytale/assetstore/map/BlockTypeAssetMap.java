/* Stand-in for the game server's API (not the real server): assets by key and by index, with the pack each came from. */
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

public class BlockTypeAssetMap<K, V> {
    private final Map<K, Integer> indexes = new ConcurrentHashMap<>();
    private final Map<K, String> packs = new ConcurrentHashMap<>();
    private final List<V> byIndex = Collections.synchronizedList(new ArrayList<>());
    private final Map<K, V> byKey = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Registers a key once (its first registration wins) and returns its index. */
    public synchronized int add(K key, IntFunction<V> factory, String pack) {
        Integer existing = indexes.get(key);
        if (existing != null) return existing;
        int index = byIndex.size();
        V asset = factory.apply(index);
        byIndex.add(asset);
        byKey.put(key, asset);
        indexes.put(key, index);
        if (pack != null) packs.put(key, pack);
        return index;
    }

    /** Index of the key, or Integer.MIN_VALUE when it is unknown. */
    public int getIndex(K key) {
        Integer i = key == null ? null : indexes.get(key);
        return i == null ? Integer.MIN_VALUE : i;
    }

    public V getAsset(K key) {
        return key == null ? null : byKey.get(key);
    }

    public V getAsset(int index) {
        synchronized (byIndex) {
            return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
        }
    }

    public Map<K, V> getAssetMap() {
        synchronized (byKey) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(byKey));
        }
    }

    /** The id of the pack the key came from; null for the base game. */
    public String getAssetPack(K key) {
        return key == null ? null : packs.get(key);
    }
}
