/* Stand-in for the game server's API (not the real server): fired once the server has started. */
package com.hypixel.hytale.server.core.event.events;

public class BootEvent {
}
