/*
 * Mutable settings for one way an ore spawns: chance per chunk, Y range, vein count and size
 * ranges, crust and surface options, include and exclude lists for biomes, zones, categories and
 * instances, and the ore variants to place. Numeric setters clamp values into their valid range as
 * they arrive. The list fields are final and are filled by adding to the lists the getters return.
 * Nothing here evaluates the lists; they stay raw strings.
 */
package com.dranenix.model;

import java.util.ArrayList;
import java.util.List;

public class SpawnRule
{
    private String name = "";
    private double chancePerChunk = 0.35;
    /**
     * Initialized from chancePerChunk, which is declared above it, so both start at 0.35; the raw
     * copy keeps the unclamped configured value.
     */
    private double chancePerChunkRaw = chancePerChunk;
    /**
     * The Y bounds have no clamp and are not ordered against each other, so minY may exceed maxY.
     */
    private int minY = 1;
    private int maxY = 80;

    /**
     * Setters clamp each vein bound on its own, counts to at least 0 and sizes to at least 1,
     * without ordering min against max.
     */
    private int veinsMin = 4;
    private int veinsMax = 9;
    private int veinSizeMin = 4;
    private int veinSizeMax = 9;

    private boolean crustOnly = false;
    /**
     * Clamped to at least 0 by its setter.
     */
    private int crustDepth = 0;
    private boolean excludeSurface = false;

    /**
     * Exact and prefix lists are kept as separate raw strings and are not trimmed or lower-cased
     * here, unlike the sets in BiomeFilter.
     */
    private final List<String> biomeIncludes = new ArrayList<>();
    private final List<String> biomeExcludes = new ArrayList<>();

    // Prefix-based matching (any biome ID starting with the prefix).
    private final List<String> biomePrefixIncludes = new ArrayList<>();
    private final List<String> biomePrefixExcludes = new ArrayList<>();

    private final List<String> zoneIncludes = new ArrayList<>();
    private final List<String> zoneExcludes = new ArrayList<>();

    private final List<String> zonePrefixIncludes = new ArrayList<>();
    private final List<String> zonePrefixExcludes = new ArrayList<>();

    private final List<String> categoryIncludes = new ArrayList<>();
    private final List<String> categoryExcludes = new ArrayList<>();

    // Opt-in flag for injecting an instance-scoped spawn rule even into category-excluded instances.
    private boolean includeSpecificInstanceWorldInjection = false;

    // Instance restriction lists (instance ResourceLocations).
    private final List<String> instanceIncludes = new ArrayList<>();
    private final List<String> instanceExcludes = new ArrayList<>();

    /**
     * Not final, because setVariants replaces the list reference.
     */
    private List<OreVariant> variants = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name != null ? name : ""; }

    public double getChancePerChunk() { return chancePerChunk; }
    public double getChancePerChunkRaw() { return chancePerChunkRaw; }
    /**
     * Example: setChancePerChunk(1.5) keeps 1.5 as the raw value and 1.0 as the effective chance;
     * -0.2 gives raw -0.2 and chance 0.0.
     */
    public void setChancePerChunk(double chancePerChunk)
    {
        this.chancePerChunkRaw = chancePerChunk;
        this.chancePerChunk = Math.max(0.0, Math.min(1.0, chancePerChunk));
    }

    public int getMinY() { return minY; }
    public void setMinY(int minY) { this.minY = minY; }

    public int getMaxY() { return maxY; }
    public void setMaxY(int maxY) { this.maxY = maxY; }

    public int getVeinsMin() { return veinsMin; }
    public void setVeinsMin(int veinsMin) { this.veinsMin = Math.max(0, veinsMin); }

    public int getVeinsMax() { return veinsMax; }
    public void setVeinsMax(int veinsMax) { this.veinsMax = Math.max(0, veinsMax); }

    public int getVeinSizeMin() { return veinSizeMin; }
    public void setVeinSizeMin(int veinSizeMin) { this.veinSizeMin = Math.max(1, veinSizeMin); }

    public int getVeinSizeMax() { return veinSizeMax; }
    public void setVeinSizeMax(int veinSizeMax) { this.veinSizeMax = Math.max(1, veinSizeMax); }

    public boolean isCrustOnly() { return crustOnly; }
    public void setCrustOnly(boolean crustOnly) { this.crustOnly = crustOnly; }

    public int getCrustDepth() { return crustDepth; }
    public void setCrustDepth(int crustDepth) { this.crustDepth = Math.max(0, crustDepth); }

    public boolean isExcludeSurface() { return excludeSurface; }
    public void setExcludeSurface(boolean excludeSurface) { this.excludeSurface = excludeSurface; }

    public List<String> getBiomeIncludes() { return biomeIncludes; }
    public List<String> getBiomeExcludes() { return biomeExcludes; }

    public List<String> getBiomePrefixIncludes() { return biomePrefixIncludes; }
    public List<String> getBiomePrefixExcludes() { return biomePrefixExcludes; }

    public List<String> getZoneIncludes() { return zoneIncludes; }
    public List<String> getZoneExcludes() { return zoneExcludes; }

    public List<String> getZonePrefixIncludes() { return zonePrefixIncludes; }
    public List<String> getZonePrefixExcludes() { return zonePrefixExcludes; }

    public List<String> getCategoryIncludes() { return categoryIncludes; }
    public List<String> getCategoryExcludes() { return categoryExcludes; }

    public boolean isIncludeSpecificInstanceWorldInjection() { return includeSpecificInstanceWorldInjection; }
    public void setIncludeSpecificInstanceWorldInjection(boolean includeSpecificInstanceWorldInjection)
    {
        this.includeSpecificInstanceWorldInjection = includeSpecificInstanceWorldInjection;
    }


    public List<String> getInstanceIncludes() { return instanceIncludes; }
    public List<String> getInstanceExcludes() { return instanceExcludes; }


    public List<OreVariant> getVariants() { return variants; }
    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show here;
     * null becomes a new empty list.
     */
    public void setVariants(List<OreVariant> variants) { this.variants = variants != null ? variants : new ArrayList<>(); }
}
