/* Stand-in for the game server's API (not the real server). */
package com.hypixel.hytale.protocol;

public enum GameMode {
    Adventure, Creative
}
