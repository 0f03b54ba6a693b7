/* Stand-in for the game server's API (not the real server): the stand-in runs as a dedicated server, never singleplayer. */
package com.hypixel.hytale.server.core;

public final class Constants {
    public static final boolean SINGLEPLAYER = false;

    private Constants() {
    }
}
