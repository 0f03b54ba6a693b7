/*
 * Wraps a snapshot of ore definitions in a read-only list and can combine several such sets into
 * one.
 */
package com.dranenix.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable view of loaded ore-generation rules.
 *
 * <p>Holds an unmodifiable copy of the parsed ore definitions.</p>
 */
public final class OreGenRuleSet
{
    private final List<OreDefinition> ores;

    public OreGenRuleSet(List<OreDefinition> ores)
    {
        // Copying before wrapping means later changes to the caller's list do not show here,
        // though the OreDefinition objects themselves are shared and stay mutable; a null list
        // throws NullPointerException.
        this.ores = Collections.unmodifiableList(new ArrayList<>(ores));
    }

    public static OreGenRuleSet empty()
    {
        return new OreGenRuleSet(List.of());
    }

    public int getOreCount() { return ores.size(); }

    public List<OreDefinition> getOres() { return ores; }

    /**
     * Concatenates the sets in list order without removing duplicate ids; an empty list yields an
     * empty set.
     */
    public static OreGenRuleSet merge(List<OreGenRuleSet> sets)
    {
        List<OreDefinition> all = new ArrayList<>();
        for (OreGenRuleSet s : sets) {
            all.addAll(s.getOres());
        }
        return new OreGenRuleSet(all);
    }
}
