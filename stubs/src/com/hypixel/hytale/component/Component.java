/* Stand-in for the game server's API (not the real server): marker for ECS components. */
package com.hypixel.hytale.component;

public interface Component<ECS> {
}
