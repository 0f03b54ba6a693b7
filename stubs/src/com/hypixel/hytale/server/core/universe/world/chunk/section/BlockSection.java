/* Stand-in for the game server's API (not the real server): the block ids of one 32x32x32 section, with a count per id as its palette. */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

public class BlockSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockSection> TYPE = new ComponentType<>(BlockSection.class);
    public static final int VOLUME = 32 * 32 * 32;

    private final int[] blocks = new int[VOLUME];
    private final Int2IntOpenHashMap counts = new Int2IntOpenHashMap();

    public BlockSection() {
        counts.put(0, VOLUME);
    }

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    private static int index(int x, int y, int z) {
        return (y << 10) | (z << 5) | x;
    }

    public synchronized int get(int x, int y, int z) {
        return blocks[index(x & 31, y & 31, z & 31)];
    }

    /** Sets a block and returns the id it replaced. */
    public synchronized int set(int x, int y, int z, int id) {
        int i = index(x & 31, y & 31, z & 31);
        int old = blocks[i];
        if (old != id) {
            blocks[i] = id;
            if (counts.addTo(old, -1) == 1) counts.remove(old);
            counts.addTo(id, 1);
        }
        return old;
    }

    public synchronized boolean contains(int id) {
        return counts.containsKey(id);
    }

    /** True when the whole section is air (id 0). */
    public synchronized boolean isSolidAir() {
        return counts.size() == 1 && counts.containsKey(0);
    }

    /** The distinct ids in the section. */
    public synchronized IntSet values() {
        return new IntOpenHashSet(counts.keySet());
    }
}
