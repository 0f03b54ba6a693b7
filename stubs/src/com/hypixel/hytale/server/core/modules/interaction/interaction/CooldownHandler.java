/* Stand-in for the game server's API (not the real server): interaction cooldowns; the stand-in keeps none. */
package com.hypixel.hytale.server.core.modules.interaction.interaction;

public class CooldownHandler {
}
