/* Stand-in for the game server's API (not the real server): what the server hands a plug-in it creates. */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public class JavaPluginInit {
    final PluginManifest manifest;
    final Path file;

    public JavaPluginInit(PluginManifest manifest, Path file) {
        this.manifest = manifest;
        this.file = file;
    }
}
