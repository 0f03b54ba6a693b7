/* Stand-in for the game server's API (not the real server): order in which handlers of one event run. */
package com.hypixel.hytale.event;

public enum EventPriority {
    FIRST, EARLY, NORMAL, LATE, LAST
}
