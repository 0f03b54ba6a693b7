/* Stand-in for the game server's API (not the real server): the worlds of the running server. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static volatile Universe instance;

    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public static Universe get() {
        return instance;
    }

    public static void set(Universe universe) {
        instance = universe;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public void addWorld(World world) {
        worlds.put(world.getName(), world);
    }
}
