/* Stand-in for the game server's API (not the real server): every zone the world map can hold. */
package com.hypixel.hytale.builtin.worldgen.zone;

import java.util.List;

public class ZonePatternProvider {
    private final List<Zone> zones;

    public ZonePatternProvider(List<Zone> zones) {
        this.zones = List.copyOf(zones);
    }

    public List<Zone> getZones() {
        return zones;
    }
}
