/* Stand-in for the game server's API (not the real server): the biomes a zone is made of. */
package com.hypixel.hytale.builtin.worldgen.zone;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;

public class BiomePatternGenerator {
    private final Biome[] biomes;

    public BiomePatternGenerator(Biome[] biomes) {
        this.biomes = biomes;
    }

    public Biome[] getBiomes() {
        return biomes.clone();
    }
}
