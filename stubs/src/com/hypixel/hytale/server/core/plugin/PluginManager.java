/* Stand-in for the game server's API (not the real server): runs a plug-in's lifecycle. */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public class PluginManager {
    /** The server's mods folder; set by the launcher. */
    public static Path MODS_PATH;

    private PluginManager() {
    }

    public static void setup(JavaPlugin plugin) {
        plugin.setup();
    }

    public static void start(JavaPlugin plugin) {
        plugin.start();
    }

    public static void shutdown(JavaPlugin plugin) {
        plugin.shutdown();
    }
}
