/* Stand-in for the game server's API (not the real server): fired for each column before it joins the world's store. */
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class ChunkPreLoadProcessEvent {
    private final World world;
    private final WorldChunk chunk;
    private final Holder<ChunkStore> holder;
    private final boolean newlyGenerated;

    public ChunkPreLoadProcessEvent(World world, WorldChunk chunk, Holder<ChunkStore> holder, boolean newlyGenerated) {
        this.world = world;
        this.chunk = chunk;
        this.holder = holder;
        this.newlyGenerated = newlyGenerated;
    }

    public World getWorld() {
        return world;
    }

    public WorldChunk getChunk() {
        return chunk;
    }

    public Holder<ChunkStore> getHolder() {
        return holder;
    }

    public boolean isNewlyGenerated() {
        return newlyGenerated;
    }
}
