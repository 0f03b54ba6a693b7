/*
 * Mutable settings for a template rule: a base string, a radius and near chance, a cap on extra
 * blocks per vein, a Y range, crust and surface options, and the variants to use. Setters clamp
 * radius, cap and crust depth to at least 0 and the near chance into 0..1, and turn a null base or
 * variant list into empty values.
 */
package com.dranenix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Template rule: replaces host ore blocks with variants near the vein seed.
 */
public class TemplateRule {

    /**
     * Never null, because setBase maps null to an empty string.
     */
    private String base = "";
    private int radius = 8;
    /**
     * Unlike SpawnRule, no raw unclamped value is kept, so a configured 1.3 is only visible as
     * 1.0.
     */
    private double nearChance = 0.50;   // 0..1
    private int maxExtraPerVein = 6;
    /**
     * The Y bounds are neither clamped nor ordered, and their defaults of 1 and 80 match
     * SpawnRule's.
     */
    private int minY = 1;
    private int maxY = 80;

    private boolean crustOnly = false;
    private int crustDepth = 0;
    private boolean excludeSurface = false;

    private List<OreVariant> variants = new ArrayList<>();

    public String getBase() { return base; }
    public void setBase(String base) { this.base = base != null ? base : ""; }

    public int getRadius() { return radius; }
    public void setRadius(int radius) { this.radius = Math.max(0, radius); }

    public double getNearChance() { return nearChance; }
    public void setNearChance(double nearChance) {
        this.nearChance = Math.max(0.0, Math.min(1.0, nearChance));
    }

    public int getMaxExtraPerVein() { return maxExtraPerVein; }
    public void setMaxExtraPerVein(int maxExtraPerVein) { this.maxExtraPerVein = Math.max(0, maxExtraPerVein); }

    public int getMinY() { return minY; }
    public void setMinY(int minY) { this.minY = minY; }

    public int getMaxY() { return maxY; }
    public void setMaxY(int maxY) { this.maxY = maxY; }

    public boolean isCrustOnly() { return crustOnly; }
    public void setCrustOnly(boolean crustOnly) { this.crustOnly = crustOnly; }

    public int getCrustDepth() { return crustDepth; }
    public void setCrustDepth(int crustDepth) { this.crustDepth = Math.max(0, crustDepth); }

    public boolean isExcludeSurface() { return excludeSurface; }
    public void setExcludeSurface(boolean excludeSurface) { this.excludeSurface = excludeSurface; }

    public List<OreVariant> getVariants() { return variants; }
    /**
     * Keeps the caller's list by reference; null becomes a new empty list.
     */
    public void setVariants(List<OreVariant> variants) {
        this.variants = variants != null ? variants : new ArrayList<>();
    }
}
