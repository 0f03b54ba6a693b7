/* Stand-in for the game server's API (not the real server): chunk coordinate math for 32-block chunks. */
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() {
    }

    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    public static long indexChunkFromBlock(int blockX, int blockZ) {
        return indexChunk(blockX >> 5, blockZ >> 5);
    }

    public static int chunkCoordinate(double blockCoordinate) {
        return ((int) Math.floor(blockCoordinate)) >> 5;
    }

    public static int xOfChunkIndex(long index) {
        return (int) (index >> 32);
    }

    public static int zOfChunkIndex(long index) {
        return (int) index;
    }
}
