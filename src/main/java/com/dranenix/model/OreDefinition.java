/*
 * Describes one ore by its id, holding its spawn rules, an optional template rule, the id of the
 * pack that supplied it and whether it is prospectable.
 */
package com.dranenix.model;

import java.util.ArrayList;
import java.util.List;

public class OreDefinition
{
    private final String id;
    private final List<SpawnRule> spawns = new ArrayList<>();
    /**
     * Never null: it starts empty and the setter turns null into an empty string.
     */
    private String sourcePackId = "";
    private boolean prospectable = true;

    public boolean isProspectable() { return prospectable; }
    public void setProspectable(boolean prospectable) { this.prospectable = prospectable; }

    // Optional template rule for this ore; null if none.
    private TemplateRule template;

    /**
     * The id is stored as given, unchecked for null or blank, and cannot change afterwards.
     */
    public OreDefinition(String id) { this.id = id; }

    public String getId() { return id; }
    /**
     * Returns the live list; there is no setter, so spawn rules are added by mutating this list.
     */
    public List<SpawnRule> getSpawns() { return spawns; }

    /**
     * Identifier of the pack that provided this ore definition.
     *
     * Empty string means the ore has no direct pack origin.
     */
    public String getSourcePackId() { return sourcePackId; }
    public void setSourcePackId(String sourcePackId) { this.sourcePackId = sourcePackId != null ? sourcePackId : ""; }

    public TemplateRule getTemplate() { return template; }
    public void setTemplate(TemplateRule template) { this.template = template; }
}
