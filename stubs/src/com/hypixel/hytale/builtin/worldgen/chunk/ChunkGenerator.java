/*
 * Stand-in for the game server's API (not the real server): a plain seeded world map and layered
 * terrain. Zones are 768-block squares (zone 1..4 repeating, tier 1..5 growing with the distance
 * from the square at the origin); each zone is split into 96-block biome cells picked from its
 * three biomes. Terrain: bedrock at Y 0, Rock_Stone up to Y 30, the zone's rock above it, three
 * layers of dirt and a top soil; scattered base ores Ore_<Family>_<Rock> inside the rock, and a
 * few round caves per column, so that some ore lies open to air.
 */
package com.hypixel.hytale.builtin.worldgen.chunk;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.zone.BiomePatternGenerator;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneGeneratorResult;
import com.hypixel.hytale.builtin.worldgen.zone.ZonePatternProvider;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import java.util.ArrayList;
import java.util.List;

public class ChunkGenerator {
    public static final int ZONE_SIZE = 768;
    public static final int BIOME_SIZE = 96;
    public static final String[] REGIONS = {"Temperate", "Arid", "Frozen", "Volcanic"};
    public static final String[] ROCKS = {"Rock_Stone", "Rock_Sandstone", "Rock_Slate", "Rock_Basalt"};
    public static final String[] TOPS = {"Soil_Grass", "Soil_Sand", "Soil_Snow", "Soil_Ash"};
    public static final String[][] BIOMES = {
            {"Temperate_Plains", "Temperate_Forest", "Temperate_Lake"},
            {"Arid_Desert", "Arid_Savannah", "Arid_Canyon"},
            {"Frozen_Tundra", "Frozen_Glacier", "Frozen_Mountain"},
            {"Volcanic_Wastes", "Volcanic_Caldera", "Volcanic_Plateau"}};
    public static final String[] ORE_FAMILIES = {
            "Copper", "Iron", "Gold", "Silver", "Cobalt", "Thorium", "Adamantite", "Mithril", "Onyxium"};
    private static final double[] ORE_CHANCES = {0.004, 0.003, 0.001, 0.001, 0.0008, 0.0006, 0.0003, 0.0003, 0.0002};

    private final long seed;
    private final Biome[][] biomes = new Biome[4][3];
    private final Zone[][] zones = new Zone[4][5];

    public ChunkGenerator(long seed) {
        this.seed = seed;
        for (int z = 0; z < 4; z++) {
            for (int b = 0; b < 3; b++) biomes[z][b] = new Biome((z + 1) * 10 + b, BIOMES[z][b]);
            for (int t = 0; t < 5; t++) {
                String name = "Zone" + (z + 1) + "_" + REGIONS[z] + "_Tier" + (t + 1);
                zones[z][t] = new Zone((z + 1) * 10 + t + 1, name,
                        new ZoneDiscoveryConfig(name.toLowerCase(java.util.Locale.ROOT)),
                        new BiomePatternGenerator(biomes[z]));
            }
        }
    }

    private long hash(long a, long b, long c) {
        long h = seed ^ (a * 0x9E3779B97F4A7C15L) ^ (b * 0xC2B2AE3D27D4EB4FL) ^ (c * 0x165667B19E3779F9L);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        return h ^ (h >>> 33);
    }

    private double unit(long a, long b, long c) {
        return (hash(a, b, c) >>> 11) * 0x1.0p-53;
    }

    private static int zoneCell(int c) {
        return Math.floorDiv(c + ZONE_SIZE / 2, ZONE_SIZE);
    }

    /** Zone number 0..3 of a block column. */
    public int zoneIndexAt(int x, int z) {
        return Math.floorMod(zoneCell(x), 4);
    }

    private int tierIndexAt(int x, int z) {
        return Math.floorMod(zoneCell(z), 5);
    }

    public Biome biomeAt(int x, int z) {
        int cell = (int) Math.floorMod(hash(Math.floorDiv(x, BIOME_SIZE), Math.floorDiv(z, BIOME_SIZE), 7), 3L);
        return biomes[zoneIndexAt(x, z)][cell];
    }

    /** The zone and biome at a block column; the first argument is the world seed (the map's own seed is used). */
    public ZoneBiomeResult getZoneBiomeResultAt(int seedArg, int x, int z) {
        int inX = Math.floorMod(x + ZONE_SIZE / 2, ZONE_SIZE);
        int inZ = Math.floorMod(z + ZONE_SIZE / 2, ZONE_SIZE);
        double border = Math.min(Math.min(inX, ZONE_SIZE - 1 - inX), Math.min(inZ, ZONE_SIZE - 1 - inZ));
        Zone zone = zones[zoneIndexAt(x, z)][tierIndexAt(x, z)];
        return new ZoneBiomeResult(biomeAt(x, z), new ZoneGeneratorResult(zone, border));
    }

    public ZonePatternProvider getZonePatternProvider() {
        List<Zone> all = new ArrayList<>();
        for (Zone[] byTier : zones) all.addAll(List.of(byTier));
        return new ZonePatternProvider(all);
    }

    /** Surface height of a block column. */
    public int heightAt(int x, int z) {
        double phase = (seed & 0xFFFF) / 100.0;
        return 64 + (int) Math.round(5 * Math.sin(x / 37.0 + phase) + 4 * Math.cos(z / 29.0 - phase));
    }

    /** Fills a new column with the layered terrain and base ores. */
    public void generate(WorldChunk chunk) {
        int bedrock = id("Rock_Bedrock");
        int stone = id("Rock_Stone");
        int dirt = id("Soil_Dirt");
        for (int lx = 0; lx < 32; lx++) {
            for (int lz = 0; lz < 32; lz++) {
                int x = (chunk.getX() << 5) + lx;
                int z = (chunk.getZ() << 5) + lz;
                int zone = zoneIndexAt(x, z);
                int h = heightAt(x, z);
                chunk.setBlock(x, 0, z, bedrock);
                for (int y = 1; y <= h - 4; y++) {
                    String rock = y <= 30 ? "Rock_Stone" : ROCKS[zone];
                    chunk.setBlock(x, y, z, y < h - 6 ? oreOr(rock, x, y, z) : (y <= 30 ? stone : id(rock)));
                }
                for (int y = h - 3; y < h; y++) chunk.setBlock(x, y, z, dirt);
                chunk.setBlock(x, h, z, id(TOPS[zone]));
            }
        }
        for (int cave = 0; cave < 4; cave++) {
            int cx = 4 + (int) (unit(chunk.getX(), chunk.getZ(), cave * 4) * 24);
            int cy = 8 + (int) (unit(chunk.getX(), chunk.getZ(), cave * 4 + 1) * 42);
            int cz = 4 + (int) (unit(chunk.getX(), chunk.getZ(), cave * 4 + 2) * 24);
            int r = 2 + (int) (unit(chunk.getX(), chunk.getZ(), cave * 4 + 3) * 3);
            for (int lx = cx - r; lx <= cx + r; lx++) {
                for (int lz = cz - r; lz <= cz + r; lz++) {
                    int x = (chunk.getX() << 5) + lx;
                    int z = (chunk.getZ() << 5) + lz;
                    for (int y = Math.max(2, cy - r); y <= Math.min(cy + r, heightAt(x, z) - 6); y++) {
                        int d2 = (lx - cx) * (lx - cx) + (y - cy) * (y - cy) + (lz - cz) * (lz - cz);
                        if (d2 <= r * r) chunk.setBlock(x, y, z, 0);
                    }
                }
            }
        }
    }

    private int oreOr(String rock, int x, int y, int z) {
        double r = unit(x, y, z);
        for (int i = 0; i < ORE_FAMILIES.length; i++) {
            if (r < ORE_CHANCES[i]) return id("Ore_" + ORE_FAMILIES[i] + "_" + rock.substring("Rock_".length()));
            r -= ORE_CHANCES[i];
        }
        return id(rock);
    }

    private static int id(String key) {
        int id = BlockType.getAssetMap().getIndex(key);
        if (id == Integer.MIN_VALUE) throw new IllegalStateException("Base block is not registered: " + key);
        return id;
    }
}
