/* Stand-in for the game server's API (not the real server): the zone and biome at a point. */
package com.hypixel.hytale.builtin.worldgen.chunk;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneGeneratorResult;

public class ZoneBiomeResult {
    private final Biome biome;
    private final ZoneGeneratorResult zoneResult;

    public ZoneBiomeResult(Biome biome, ZoneGeneratorResult zoneResult) {
        this.biome = biome;
        this.zoneResult = zoneResult;
    }

    public Biome getBiome() {
        return biome;
    }

    public ZoneGeneratorResult getZoneResult() {
        return zoneResult;
    }
}
