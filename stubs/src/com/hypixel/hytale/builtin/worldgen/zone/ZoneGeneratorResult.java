/* Stand-in for the game server's API (not the real server): the zone at a point and how far its border is. */
package com.hypixel.hytale.builtin.worldgen.zone;

public class ZoneGeneratorResult {
    private final Zone zone;
    private final double borderDistance;

    public ZoneGeneratorResult(Zone zone, double borderDistance) {
        this.zone = zone;
        this.borderDistance = borderDistance;
    }

    public Zone getZone() {
        return zone;
    }

    public double getBorderDistance() {
        return borderDistance;
    }
}
