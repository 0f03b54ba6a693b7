/* Stand-in for the game server's API (not the real server): the stand-in is a dedicated server, so nobody owns it. */
package com.hypixel.hytale.server.core.modules.singleplayer;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public class SingleplayerModule {
    private SingleplayerModule() {
    }

    public static boolean isOwner(PlayerRef player) {
        return false;
    }
}
