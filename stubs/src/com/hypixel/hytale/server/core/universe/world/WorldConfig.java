/* Stand-in for the game server's API (not the real server): a world's settings. */
package com.hypixel.hytale.server.core.universe.world;

public class WorldConfig {
    private final long seed;

    public WorldConfig(long seed) {
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }
}
