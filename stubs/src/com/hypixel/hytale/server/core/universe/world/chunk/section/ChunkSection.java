/* Stand-in for the game server's API (not the real server): one section entity of a column, with its save flag. */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class ChunkSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ChunkSection> TYPE = new ComponentType<>(ChunkSection.class);

    private final WorldChunk chunk;
    private final int sectionY;
    private volatile boolean needsSaving;

    public ChunkSection(WorldChunk chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    public static ComponentType<ChunkStore, ChunkSection> getComponentType() {
        return TYPE;
    }

    public WorldChunk getChunk() {
        return chunk;
    }

    public int getSectionY() {
        return sectionY;
    }

    public boolean needsSaving() {
        return needsSaving;
    }

    public void setNeedsSaving(boolean value) {
        needsSaving = value;
    }

    public boolean isSaving() {
        return false;
    }
}
