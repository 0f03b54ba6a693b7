/* Stand-in for the game server's API (not the real server): one loaded 32-block column of ten sections (Y 0..319). */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import java.util.concurrent.atomic.AtomicInteger;

public class WorldChunk implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, WorldChunk> TYPE = new ComponentType<>(WorldChunk.class);
    public static final int SECTIONS = 10;

    private final int x;
    private final int z;
    private final BlockSection[] blockSections = new BlockSection[SECTIONS];
    private final ChunkSection[] chunkSections = new ChunkSection[SECTIONS];
    private final HeightmapColumn heightmap = new HeightmapColumn();
    private final AtomicInteger keepLoaded = new AtomicInteger();
    private volatile boolean needsSaving;

    public WorldChunk(int x, int z) {
        this.x = x;
        this.z = z;
        for (int i = 0; i < SECTIONS; i++) {
            blockSections[i] = new BlockSection();
            chunkSections[i] = new ChunkSection(this, i);
        }
    }

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
        return TYPE;
    }

    public long getIndex() {
        return ChunkUtil.indexChunk(x, z);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public void addKeepLoaded() {
        keepLoaded.incrementAndGet();
    }

    public void removeKeepLoaded() {
        keepLoaded.decrementAndGet();
    }

    public void markNeedsSaving() {
        needsSaving = true;
    }

    public boolean getNeedsSaving() {
        return needsSaving;
    }

    public boolean isSaving() {
        return false;
    }

    /** Stand-in: clears this column's and its sections' save flags once saved. */
    public void markSaved() {
        needsSaving = false;
        for (ChunkSection s : chunkSections) s.setNeedsSaving(false);
    }

    public boolean hasUnsavedSections() {
        for (ChunkSection s : chunkSections) {
            if (s.needsSaving()) return true;
        }
        return needsSaving;
    }

    public BlockSection getBlockSection(int sectionY) {
        return blockSections[sectionY];
    }

    public ChunkSection getChunkSection(int sectionY) {
        return chunkSections[sectionY];
    }

    public HeightmapColumn getHeightmap() {
        return heightmap;
    }

    /** Block id at block coordinates (x and z taken within this column), 0 outside Y 0..319. */
    public int getBlock(int bx, int y, int bz) {
        if (y < 0 || y >= SECTIONS * 32) return 0;
        return blockSections[y >> 5].get(bx & 31, y & 31, bz & 31);
    }

    /** Sets a block, keeps the heightmap and save flags up to date, and returns whether it changed. */
    public boolean setBlock(int bx, int y, int bz, int id) {
        if (y < 0 || y >= SECTIONS * 32) return false;
        int old = blockSections[y >> 5].set(bx & 31, y & 31, bz & 31, id);
        if (old == id) return false;
        chunkSections[y >> 5].setNeedsSaving(true);
        int top = heightmap.getHeight(bx, bz);
        if (id != 0 && y > top) {
            heightmap.setHeight(bx, bz, y);
        } else if (id == 0 && y == top) {
            updateHeight(bx & 31, bz & 31);
        }
        return true;
    }

    public void updateHeight(int lx, int lz) {
        int y = SECTIONS * 32 - 1;
        while (y > 0 && getBlock(lx, y, lz) == 0) y--;
        heightmap.setHeight(lx, lz, y);
    }
}
