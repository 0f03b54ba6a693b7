/* Stand-in for the game server's API (not the real server): marks a column whose block data is present. */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class BlockChunk implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockChunk> TYPE = new ComponentType<>(BlockChunk.class);

    public static ComponentType<ChunkStore, BlockChunk> getComponentType() {
        return TYPE;
    }
}
