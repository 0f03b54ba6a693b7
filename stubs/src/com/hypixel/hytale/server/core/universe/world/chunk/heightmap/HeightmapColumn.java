/* Stand-in for the game server's API (not the real server): the highest non-air block of each of a column's 32x32 block columns. */
package com.hypixel.hytale.server.core.universe.world.chunk.heightmap;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class HeightmapColumn implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, HeightmapColumn> TYPE = new ComponentType<>(HeightmapColumn.class);

    private final int[] heights = new int[32 * 32];

    public static ComponentType<ChunkStore, HeightmapColumn> getComponentType() {
        return TYPE;
    }

    public int getHeight(int localX, int localZ) {
        return heights[((localZ & 31) << 5) | (localX & 31)];
    }

    public void setHeight(int localX, int localZ, int y) {
        heights[((localZ & 31) << 5) | (localX & 31)] = y;
    }
}
