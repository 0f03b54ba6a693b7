/* Stand-in for the game server's API (not the real server): the discovery key of a zone. */
package com.hypixel.hytale.builtin.worldgen.zone;

public record ZoneDiscoveryConfig(String zone) {
}
