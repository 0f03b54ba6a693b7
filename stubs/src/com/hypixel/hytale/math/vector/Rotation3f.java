/* Stand-in for the game server's API (not the real server): pitch, yaw and roll in radians. */
package com.hypixel.hytale.math.vector;

public record Rotation3f(float pitch, float yaw, float roll) {
    /** Yaw 0 looks toward -Z; yaw grows counter-clockwise seen from above, so +pi/2 looks toward -X. */
    public static Rotation3f lookAt(double dx, double dy, double dz) {
        float yaw = (float) Math.atan2(-dx, -dz);
        float pitch = (float) Math.atan2(dy, Math.sqrt(dx * dx + dz * dz));
        return new Rotation3f(pitch, yaw, 0f);
    }
}
