/*
 * Pairs an ore block id with the host blocks it may replace and a selection chance.
 */
package com.dranenix.model;

import java.util.ArrayList;
import java.util.List;

public class OreVariant
{
    private final String oreBlock;
    private final List<String> hosts;

    private final double chance; // 0..1

    public OreVariant(String oreBlock, List<String> hosts)
    {
        // Defaults the chance to 1.0.
        this(oreBlock, hosts, 1.0);
    }

    public OreVariant(String oreBlock, List<String> hosts, double chance)
    {
        this.oreBlock = oreBlock;
        // The hosts are copied, so later changes by the caller do not reach this variant, but
        // getHosts returns that copy itself, which is still mutable.
        this.hosts = hosts != null ? new ArrayList<>(hosts) : new ArrayList<>();
        // Clamped into 0..1: for example, 1.4 becomes 1.0 and -0.3 becomes 0.0.
        this.chance = Math.max(0.0, Math.min(1.0, chance));
    }

    public String getOreBlock() { return oreBlock; }
    public List<String> getHosts() { return hosts; }

    /**
     * Probability (0..1) of selecting this variant, clamped on construction.
     */
    public double getChance() { return chance; }
}
