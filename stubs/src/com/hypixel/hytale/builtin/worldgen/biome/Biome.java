/* Stand-in for the game server's API (not the real server): a biome of the stand-in's world map. */
package com.hypixel.hytale.builtin.worldgen.biome;

public class Biome {
    private final int id;
    private final String name;

    public Biome(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
