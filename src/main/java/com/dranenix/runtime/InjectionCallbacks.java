/*
 * Hooks that generation passes call to ask whether a world position must be skipped and to report
 * each placement. The chunk-aware overloads default to the coordinate-only methods, so
 * implementers need only the two abstract ones.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

/**
 * Lightweight callbacks that generation passes use to skip blocks
 * and to report successful placements.
 */
public interface InjectionCallbacks {
    boolean shouldSkipRetrogenAt(int worldX, int worldY, int worldZ);
    void onPlaced(String oreDefinitionId, String sourcePackId, int x, int y, int z, int oreTypeId, int hostBlockId);

    /** Chunk-aware form. Default impls delegate back to the no-chunk
     * methods, so implementations that only provide those keep working. */
    default boolean shouldSkipRetrogenAt(WorldChunk chunk, int worldX, int worldY, int worldZ) {
        // The chunk is dropped here; an implementation must override this overload to use it.
        return shouldSkipRetrogenAt(worldX, worldY, worldZ);
    }
    default void onPlaced(WorldChunk chunk, String oreDefinitionId, String sourcePackId,
                          int x, int y, int z, int oreTypeId, int hostBlockId) {
        onPlaced(oreDefinitionId, sourcePackId, x, y, z, oreTypeId, hostBlockId);
    }
}
