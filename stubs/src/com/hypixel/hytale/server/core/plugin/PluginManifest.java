/* Stand-in for the game server's API (not the real server): the fields of a plug-in's or pack's manifest.json. */
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PluginManifest {
    private final String group;
    private final String name;
    private final String version;
    private final String main;

    public PluginManifest(String group, String name, String version, String main) {
        this.group = group;
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public static PluginManifest parse(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        return new PluginManifest(text(o, "Group"), text(o, "Name"), text(o, "Version"), text(o, "Main"));
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }
}
