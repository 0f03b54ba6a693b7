/* Stand-in for the game server's API (not the real server): a plug-in's Group:Name. */
package com.hypixel.hytale.server.core.plugin;

public record PluginIdentifier(String group, String name) {
    @Override
    public String toString() {
        return group + ":" + name;
    }
}
