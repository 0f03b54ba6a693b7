/*
 * Mutable settings for a rule that swaps a host ore block for a replacement inside a generated
 * vein: enabled flag, chance, priority, maximum vein size, crust and surface options, pack origin,
 * prospectability, and raw biome, zone and category lists. String setters turn null into empty
 * strings and numeric setters clamp, so the string getters never return null. getOreDefinitionId
 * builds a synthetic key from the name, host and replacement.
 */
package com.dranenix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces blocks *within an already-generated host ore vein*.
 *
 * <p>Field mapping:</p>
 * <ul>
 *     <li>{@code name}: optional identifier, part of the synthetic ore definition id</li>
 *     <li>{@code hostOre}: host vein block id</li>
 *     <li>{@code replaceWith}: replacement block id</li>
 *     <li>{@code biome_*}, {@code zone_*}, {@code category_*}: biome/zone membership checks</li>
 * </ul>
 */
public class VeinReplaceRule
{
    /**
     * Optional identifier. If blank, it is left out of the ore definition id.
     */
    private String name = "";

    /**
     * Enabled by default; the flag is only stored here, and nothing in this class checks it.
     */
    private boolean enabled = true;

    private String hostOre = "";
    private String replaceWith = "";
    /**
     * Defaults to 0.0, so a rule whose chance is never set keeps an effective chance of zero;
     * setChance writes both this and chanceRaw.
     */
    private double chance = 0.0;

    private double chanceRaw = 0.0;

    /**
     * Accepts any int, including negatives; this class does not order rules by it.
     */
    private int priority = 0;
    /**
     * Defaults to 128 and is clamped to at least 1 by its setter.
     */
    private int maxVeinSize = 128;

    private boolean crustOnly = false;
    private int crustDepth = 0;
    private boolean excludeSurface = false;


    /**
     * Identifier of the pack that provided this rule; empty string if none.
     */
    private String sourcePackId = "";



    // Prospecting: rules are prospectable by default.
    private boolean prospectable = true;

    public boolean isProspectable() { return prospectable; }
    public void setProspectable(boolean prospectable) { this.prospectable = prospectable; }

    private final List<String> biomeIncludes = new ArrayList<>();
    private final List<String> biomeExcludes = new ArrayList<>();

    // Prefix variants: any biome whose ID starts with the prefix matches.
    private final List<String> biomePrefixIncludes = new ArrayList<>();
    private final List<String> biomePrefixExcludes = new ArrayList<>();

    private final List<String> zoneIncludes = new ArrayList<>();
    private final List<String> zoneExcludes = new ArrayList<>();

    private final List<String> zonePrefixIncludes = new ArrayList<>();
    private final List<String> zonePrefixExcludes = new ArrayList<>();

    private final List<String> categoryIncludes = new ArrayList<>();
    private final List<String> categoryExcludes = new ArrayList<>();

    /**
     * The synthetic ore key for this rule: {@code @vein:[name:]hostOre->replaceWith}.
     */
    public String getOreDefinitionId()
    {
        // Only the name is trimmed; hostOre and replaceWith go in as stored. Example: name " deep
        // ", host a:b and replacement a:c give @vein:deep:a:b->a:c, and a blank name gives
        // @vein:a:b->a:c. Rules with equal name, host and replacement share one id.
        return "@vein:" + ((name == null || name.isBlank()) ? "" : name.trim() + ":") + hostOre + "->" + replaceWith;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name != null ? name : ""; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public String getHostOre() { return hostOre; }

    public void setHostOre(String hostOre) { this.hostOre = hostOre != null ? hostOre : ""; }

    public String getReplaceWith() { return replaceWith; }

    public void setReplaceWith(String replaceWith) { this.replaceWith = replaceWith != null ? replaceWith : ""; }

    public double getChance() { return chance; }

    public double getChanceRaw() { return chanceRaw; }

    /**
     * Example: setChance(2.0) stores chanceRaw 2.0 and chance 1.0, so the value as configured
     * stays readable through getChanceRaw.
     */
    public void setChance(double chance) { this.chanceRaw = chance; this.chance = Math.max(0.0, Math.min(1.0, chance)); }

    public int getPriority() { return priority; }

    public void setPriority(int priority) { this.priority = priority; }

    public int getMaxVeinSize() { return maxVeinSize; }

    public void setMaxVeinSize(int maxVeinSize) { this.maxVeinSize = Math.max(1, maxVeinSize); }

    public boolean isCrustOnly() { return crustOnly; }

    public void setCrustOnly(boolean crustOnly) { this.crustOnly = crustOnly; }

    public int getCrustDepth() { return crustDepth; }

    /**
     * Clamped to at least 0, so negative depths become 0.
     */
    public void setCrustDepth(int crustDepth) { this.crustDepth = Math.max(0, crustDepth); }

    public boolean isExcludeSurface() { return excludeSurface; }

    public void setExcludeSurface(boolean excludeSurface) { this.excludeSurface = excludeSurface; }


    /**
     * Identifier of the pack that provided this rule; empty string if none.
     */
    public String getSourcePackId() { return sourcePackId; }
    /**
     * Null becomes an empty string, which the field comment treats as no pack origin.
     */
    public void setSourcePackId(String sourcePackId) { this.sourcePackId = sourcePackId != null ? sourcePackId : ""; }

    /**
     * List getters return the live final lists, so entries are added by mutating them; values are
     * stored as given, without the normalization BiomeFilter applies.
     */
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
}
