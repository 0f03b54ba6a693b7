/* Stand-in for the game server's API (not the real server): one zone (a region and tier) of the world map. */
package com.hypixel.hytale.builtin.worldgen.zone;

public record Zone(int id, String name, ZoneDiscoveryConfig discoveryConfig, BiomePatternGenerator biomePatternGenerator) {
}
