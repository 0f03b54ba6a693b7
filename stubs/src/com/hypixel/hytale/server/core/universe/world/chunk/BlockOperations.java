/* Stand-in for the game server's API (not the real server): writes one block into a section, through a live section entity or a pre-load holder. */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockOperations {
    private BlockOperations() {
    }

    public static boolean setBlockPreLoad(ChunkSection chunkSection, BlockSection blockSection, int x, int y, int z,
                                          int blockId, int rotation, int filler) {
        if (chunkSection == null || blockSection == null) throw new IllegalStateException("Section is unavailable");
        return chunkSection.getChunk().setBlock(x, (chunkSection.getSectionY() << 5) | (y & 31), z, blockId);
    }

    public static boolean setBlock(ChunkStore store, Ref<ChunkStore> sectionRef, int x, int y, int z, int blockId,
                                   BlockType blockType, int rotation, int filler, int settings) {
        ChunkSection section = sectionRef.getStore().getComponent(sectionRef, ChunkSection.getComponentType());
        if (section == null) throw new IllegalStateException("Section is unavailable");
        return section.getChunk().setBlock(x, (section.getSectionY() << 5) | (y & 31), z, blockId);
    }
}
