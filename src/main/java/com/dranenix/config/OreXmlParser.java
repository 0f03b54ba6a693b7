/*
 * Turns an ore-generation XML document into an OreConfig that holds vein-replacement rules and ore
 * definitions, and never lets malformed input escape as an exception. parse walks the root's
 * direct children three times in a fixed order: first it reports stray root Spawn elements, then
 * it reads VeinReplace rules, then Ore entries, passing elements to parseVeinReplace,
 * parseTemplate, parseSpawn and parseVariant. Every helper shares the one OreConfig as an issue
 * log. A problem is appended as an ERROR, WARN or TIP string, and the offending block is dropped
 * by returning null rather than by throwing. Attribute and tag lookups ignore case throughout, and
 * numeric attributes that fail to parse quietly fall back to the model's defaults.
 */
package com.dranenix.config;

import com.dranenix.model.OreConfig;
import com.dranenix.model.OreDefinition;
import com.dranenix.model.OreVariant;
import com.dranenix.model.SpawnRule;
import com.dranenix.model.TemplateRule;
import com.dranenix.model.VeinReplaceRule;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Robust XML parser for:
 *  - OreGenConfig / Ores root
 *  - optional VeinReplace rules
 *  - Ore entries (each Ore has spawn rules and/or a template)
 *
 * This parser NEVER throws on malformed input.
 * It records issues and returns a best-effort OreConfig.
 */
public class OreXmlParser {

    /**
     * Returns a config for every input. On a null stream or any thrown exception it still returns
     * the config with its collected issues, so callers must inspect the issues instead of waiting
     * for an exception. Anything already added before an exception stays in the result.
     */
    public static OreConfig parse(InputStream in) {
        OreConfig cfg = new OreConfig();
        // A null stream yields an empty config with one ERROR, and no parsing is attempted.
        if (in == null) {
            cfg.addIssue("ERROR: Missing XML input stream (CustomOreTypes.xml not readable).\n");
            return cfg;
        }

        // The single catch at the end turns any failure in this block into one ERROR issue
        // carrying the exception message. That includes XML syntax errors from db.parse and a
        // parser that rejects a requested feature.
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            // Security hardening
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            dbf.setXIncludeAware(false);
            // Namespace awareness is off, so getTagName returns the raw qualified name. A prefixed
            // tag such as x:Ore therefore never matches "Ore" in eqTag.
            dbf.setNamespaceAware(false);

            // The factory options are all set before the builder is created, because a builder
            // takes the factory's settings at creation time.
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(in);
            Element root = doc.getDocumentElement();
            if (root == null) {
                cfg.addIssue("ERROR: XML has no root element.");
                return cfg;
            }

            // --------------------------------------------
            // Root tag handling:
            //  - Preferred: <OreGenConfig>
            //  - Legacy:    <Ores>
            // Any other root is treated as ERROR (hard fail).
            // --------------------------------------------
            String rootTag = safeTag(root);
            // The comparison ignores case, so <oregenconfig> and <ORES> are accepted too.
            boolean rootOk = eqTag(rootTag, "OreGenConfig") || eqTag(rootTag, "Ores");
            if (!rootOk) {
                cfg.addIssue("ERROR: Root tag must be <OreGenConfig version=\"1\"> (or legacy <Ores>). Found <" + rootTag + ">.");
                return cfg; // nothing else is trustworthy
            }

            // Root-level Spawn directly under <OreGenConfig>/<Ores> is INVALID
            // (it must be inside an <Ore> wrapper); it is reported and ignored.
            int rootSpawnCount = 0;
            // This first pass only reports Spawn elements that sit directly under the root. They
            // are never parsed, so their content cannot reach any ore definition.
            for (Element ch : childElements(root)) {
                if (eqTag(safeTag(ch), "Spawn")) {
                    rootSpawnCount++;
                    String sn = getStrAttrIC(ch, "name", "").trim();
                    if (sn.isEmpty()) sn = "(unnamed)";
                    cfg.addIssue("ERROR: Found <Spawn name=\"" + sn + "\"> directly under <" + rootTag + ">. "
                            + "<Spawn> MUST be inside an <Ore id=\"...\"> wrapper. This <Spawn> will be ignored.");
                }
            }
            // The TIP is added once after all the per-spawn errors, however many stray Spawn
            // elements were found.
            if (rootSpawnCount > 0) {
                cfg.addIssue("TIP: Wrap spawns like: <Ore id=\"MyOre\"><Spawn ...>...</Spawn></Ore>.");
            }

            // --------------------------------------------
            // VeinReplace (optional)
            // --------------------------------------------
            for (Element vrEl : childElements(root)) {
                // VeinReplace elements are collected in their own pass before any Ore is read.
                // Their position relative to Ore elements in the file therefore does not matter,
                // while their order among themselves follows the document.
                if (!eqTag(safeTag(vrEl), "VeinReplace")) continue;
                VeinReplaceRule vr = parseVeinReplace(cfg, vrEl);
                // A null result means the rule was disabled or invalid. Any reason has already
                // been written to the issue log.
                if (vr != null) cfg.getVeinReplaces().add(vr);
            }

            for (Element oreEl : childElements(root)) {
                if (!eqTag(safeTag(oreEl), "Ore")) continue;

                // Disabled ores are skipped before the id check, so a disabled <Ore> with no id
                // produces no issue. getBoolAttrIC treats any non-empty value outside its true
                // words as false, so enabled="maybe" disables the ore.
                boolean enabled = getBoolAttrIC(oreEl, "enabled", true);
                if (!enabled) continue;

                // Ids are not checked for duplicates here. Two <Ore> blocks with the same id
                // become two separate definitions in the list.
                String oreId = getStrAttrIC(oreEl, "id", "").trim();
                if (oreId.isEmpty()) {
                    cfg.addIssue("ERROR: <Ore> is missing required id=\"...\" attribute. This <Ore> block will be skipped.");
                    continue;
                }

                OreDefinition def = new OreDefinition(oreId);
                // prospectable defaults to true when it is absent or blank.
                def.setProspectable(getBoolAttrIC(oreEl, "prospectable", true));

// Optional template generation
Element templateEl = firstChildIC(oreEl, "Template");
// Only the first <Template> child counts, because firstChildIC stops at the first match; later
// Template siblings are ignored without an issue. A template that fails validation leaves the
// definition without one, and the reason is already logged.
if (templateEl != null) {
    TemplateRule tr = parseTemplate(cfg, oreId, templateEl);
    if (tr != null) {
        def.setTemplate(tr);
    }
}

                // -----------------------------
                // Parse <Spawn> children
                // -----------------------------
                for (Element spEl : childElements(oreEl)) {
                    // Each Spawn child is parsed on its own, in document order. An invalid one is
                    // dropped without affecting its siblings.
                    if (!eqTag(safeTag(spEl), "Spawn")) continue;
                    SpawnRule rule = parseSpawn(cfg, oreId, spEl);
                    if (rule != null) def.getSpawns().add(rule);
                }

// An ore survives with spawns only, a template only, or both. It is dropped only when both are
// missing after validation.
if (def.getSpawns().isEmpty() && def.getTemplate() == null) {
    cfg.addIssue("WARN: Ore '" + oreId + "' has no valid <Spawn> rules and no valid <Template>. It will be ignored.");
    continue;
}

cfg.getOres().add(def);
}

        } catch (Exception e) {
            // When getMessage returns null, the concatenated text ends in "null".
            cfg.addIssue("ERROR: Failed to parse CustomOreTypes.xml: " + e.getMessage());
        }

        return cfg;
    }



    /**
     * Builds a TemplateRule in layers. It starts from the TemplateRule defaults, then applies the
     * canonical attributes, then the alias attributes, then the child-element overrides. It
     * returns null, with an ERROR logged, when base is missing or when no Variant survives.
     */
    private static TemplateRule parseTemplate(OreConfig cfg, String oreId, Element templateEl) {
    String base = getStrAttrIC(templateEl, "base", "").trim();
    if (base.isEmpty()) {
        cfg.addIssue("ERROR: Ore '" + oreId + "' has <Template> but is missing required base=\"...\". Template will be skipped.");
        return null;
    }

    TemplateRule tr = new TemplateRule();
    tr.setBase(base);

    // Each getter passes the current default as its fallback, so an absent, blank or unparsable
    // attribute leaves the default untouched. For example, radius="abc" keeps tr.getRadius() and
    // records no issue.
    tr.setRadius(getIntAttrIC(templateEl, "radius", tr.getRadius()));
    tr.setNearChance(getDoubleAttrIC(templateEl, "nearChance", tr.getNearChance()));
    tr.setMaxExtraPerVein(getIntAttrIC(templateEl, "maxExtraPerVein", tr.getMaxExtraPerVein()));

    // NOTE: No maxY/minY aliases are read.
    tr.setMinY(getIntAttrIC(templateEl, "yMin", tr.getMinY()));
    // The two bounds are stored as read, and their order is not compared here.
    tr.setMaxY(getIntAttrIC(templateEl, "yMax", tr.getMaxY()));

    // Crust / excludeSurface controls (optional)
    // Canonical attribute on <Template> nodes is crustOnly.
    boolean crustOnly = getBoolAttrIC(templateEl, "crustOnly", tr.isCrustOnly());
    // Alias.
    crustOnly = getBoolAttrIC(templateEl, "crustLevelOnly", crustOnly);
    // The alias is read with the canonical result as its fallback, so the alias wins when both are
    // present. For example, crustOnly="false" crustLevelOnly="true" gives true.
    tr.setCrustOnly(crustOnly);

    // Depth alias for crust: supports crustDepth + maxDepthBelowSurface.
    int crustDepth = getIntAttrIC(templateEl, "crustDepth", tr.getCrustDepth());
    // The same precedence applies here. crustDepth="5" with maxDepthBelowSurface="3" yields 3,
    // while crustDepth="5" alone keeps 5 because the second read falls back to it.
    crustDepth = getIntAttrIC(templateEl, "maxDepthBelowSurface", crustDepth);
    tr.setCrustDepth(crustDepth);

    boolean excludeSurface = getBoolAttrIC(templateEl, "excludeSurface", tr.isExcludeSurface());
    // Alias.
    excludeSurface = getBoolAttrIC(templateEl, "noSurface", excludeSurface);
    // noSurface is read last, so it decides the value when both spellings appear.
    tr.setExcludeSurface(excludeSurface);

    // Child-node overrides (optional)
    Boolean crustOnlyEl = getOptionalBoolTextIC(templateEl, "CrustOnly");
    // Child elements are applied after all attributes, so <CrustOnly>false</CrustOnly> beats
    // crustOnly="true". Unlike the attribute reader, unrecognised text such as "maybe" returns
    // null and leaves the attribute value in place.
    if (crustOnlyEl != null) tr.setCrustOnly(crustOnlyEl);

    Integer crustDepthEl = getOptionalIntTextIC(templateEl, "CrustDepth");
    // A body that is not an integer, such as "2.5", is ignored, and the depth taken from the
    // attributes stays.
    if (crustDepthEl != null) tr.setCrustDepth(crustDepthEl);

    Boolean excludeSurfaceEl = getOptionalBoolTextIC(templateEl, "ExcludeSurface");
    if (excludeSurfaceEl != null) tr.setExcludeSurface(excludeSurfaceEl);

    // Validation warning: crust-only with surface suppressed and allowed depth 0 can place nothing.
    if (tr.isCrustOnly() && tr.isExcludeSurface() && tr.getCrustDepth() <= 0) {
        // This check runs after the child overrides, so it judges the final values. A negative
        // depth triggers it just as 0 does. It is only a warning, and the template is still kept.
        cfg.addIssue("WARN: Ore '" + oreId + "' template base='" + base + "' has crustOnly=true with excludeSurface=true and crustDepth=0. This cannot place any blocks.");
    }

    List<OreVariant> variants = new ArrayList<>();
    for (Element vEl : childElements(templateEl)) {
        if (!eqTag(safeTag(vEl), "Variant")) continue;
        // Template variants use the fixed label "template" in their issue messages, since a
        // template has no name attribute.
        OreVariant v = parseVariant(cfg, oreId, "template", vEl);
        if (v != null) variants.add(v);
    }

    // The template is discarded when every Variant failed or none existed, even though its
    // attributes parsed. The ore can still survive through its spawns.
    if (variants.isEmpty()) {
        cfg.addIssue("ERROR: Ore '" + oreId + "' has <Template base=\"" + base + "\"> but no valid <Variant> entries. Template will be skipped.");
        return null;
    }

    tr.setVariants(variants);
    return tr;
}



    /**
     * Builds one SpawnRule in the same layered order as templates: defaults, canonical attributes,
     * alias attributes, then child overrides. It then walks the children once for variants and
     * filters. It returns null only when no Variant survives; a filter problem is logged but never
     * drops the spawn.
     */
    private static SpawnRule parseSpawn(OreConfig cfg, String oreId, Element spawnEl) {
        SpawnRule rule = new SpawnRule();

        String name = getStrAttrIC(spawnEl, "name", "").trim();
        if (!name.isEmpty()) {
            rule.setName(name);
        } else {
            // A missing name is only a warning. Later messages show such a spawn as "(unnamed)"
            // through safe.
            cfg.addIssue("WARN: Ore '" + oreId + "' has a <Spawn> with no name=\"...\". (Recommended for debugging.)");
        }

        // Attributes are canonical (case-insensitive)
        rule.setChancePerChunk(getDoubleAttrIC(spawnEl, "chancePerChunk", rule.getChancePerChunkRaw()));
        // Each min/max pair is read separately, and the pair is not compared. veinsMin greater
        // than veinsMax is stored as read.
        rule.setMinY(getIntAttrIC(spawnEl, "yMin", rule.getMinY()));
        rule.setMaxY(getIntAttrIC(spawnEl, "yMax", rule.getMaxY()));
        rule.setVeinsMin(getIntAttrIC(spawnEl, "veinsMin", rule.getVeinsMin()));
        rule.setVeinsMax(getIntAttrIC(spawnEl, "veinsMax", rule.getVeinsMax()));
        rule.setVeinSizeMin(getIntAttrIC(spawnEl, "veinSizeMin", rule.getVeinSizeMin()));
        rule.setVeinSizeMax(getIntAttrIC(spawnEl, "veinSizeMax", rule.getVeinSizeMax()));

        // Crust / excludeSurface controls (optional)
        boolean crustOnly = getBoolAttrIC(spawnEl, "crustOnly", rule.isCrustOnly());
        // crustLevelOnly is read second, so it wins over crustOnly when both are present.
        crustOnly = getBoolAttrIC(spawnEl, "crustLevelOnly", crustOnly);
        rule.setCrustOnly(crustOnly);

        int crustDepth = getIntAttrIC(spawnEl, "crustDepth", rule.getCrustDepth());
        // maxDepthBelowSurface overrides crustDepth. For example, crustDepth="4"
        // maxDepthBelowSurface="0" gives 0.
        crustDepth = getIntAttrIC(spawnEl, "maxDepthBelowSurface", crustDepth);
        rule.setCrustDepth(crustDepth);

        boolean excludeSurface = getBoolAttrIC(spawnEl, "excludeSurface", rule.isExcludeSurface());
        excludeSurface = getBoolAttrIC(spawnEl, "noSurface", excludeSurface);
        rule.setExcludeSurface(excludeSurface);

        // Instance lock behavior.
        // Canonical attribute: includeSpecificInstanceWorldInjection
        // Alias also accepted: includeSpecificInstanceInjection
        boolean includeSpecificInstanceWorldInjection = getBoolAttrIC(spawnEl, "includeSpecificInstanceWorldInjection", rule.isIncludeSpecificInstanceWorldInjection());
        // The shorter alias is read last, so it decides the value when both spellings appear.
        includeSpecificInstanceWorldInjection = getBoolAttrIC(spawnEl, "includeSpecificInstanceInjection", includeSpecificInstanceWorldInjection);
        rule.setIncludeSpecificInstanceWorldInjection(includeSpecificInstanceWorldInjection);

        // SAFETY: NO legacy aliases (no maxY/minY, no chance/veinsPerChunk, no Filters wrapper)
        // Canonical child overrides (optional): <ChancePerChunk>, <YMin>, <YMax>, <CrustOnly>, <CrustDepth>, <ExcludeSurface>
        Double chanceEl = getOptionalDoubleTextIC(spawnEl, "ChancePerChunk");
        // Child overrides run after every attribute, so <ChancePerChunk>0.25</ChancePerChunk>
        // replaces chancePerChunk="0.5". Text that fails to parse returns null, and the attribute
        // value stands.
        if (chanceEl != null) rule.setChancePerChunk(chanceEl);

        Integer yMinEl = getOptionalIntTextIC(spawnEl, "YMin");
        // Only the first matching child of each tag is consulted. A second <YMin> is ignored.
        if (yMinEl != null) rule.setMinY(yMinEl);

        Integer yMaxEl = getOptionalIntTextIC(spawnEl, "YMax");
        if (yMaxEl != null) rule.setMaxY(yMaxEl);

        Boolean crustOnlyEl = getOptionalBoolTextIC(spawnEl, "CrustOnly");
        if (crustOnlyEl != null) rule.setCrustOnly(crustOnlyEl);

        Integer crustDepthEl = getOptionalIntTextIC(spawnEl, "CrustDepth");
        if (crustDepthEl != null) rule.setCrustDepth(crustDepthEl);

        Boolean excludeSurfaceEl = getOptionalBoolTextIC(spawnEl, "ExcludeSurface");
        if (excludeSurfaceEl != null) rule.setExcludeSurface(excludeSurfaceEl);

        // Validation warning: crust-only with surface suppressed and allowed depth 0 can place nothing.
        if (rule.isCrustOnly() && rule.isExcludeSurface() && rule.getCrustDepth() <= 0) {
            // This check runs after the child overrides, so <CrustDepth>3</CrustDepth> clears the
            // warning that an attribute depth of 0 would raise. The spawn is kept either way.
            cfg.addIssue("WARN: Ore '" + oreId + "' spawn '" + safe(rule.getName()) + "' has crustOnly=true with excludeSurface=true and crustDepth=0. This cannot place any blocks.");
        }

        List<OreVariant> variants = new ArrayList<>();
        // Children are scanned once, in document order, and each recognised tag ends with
        // continue. Unknown tags, including the override tags already read above, reach the end of
        // the loop untouched.
        for (Element ch : childElements(spawnEl)) {
            String tag = safeTag(ch);

            if (eqTag(tag, "Variant")) {
                // The variant receives the display name, so messages for an unnamed spawn show
                // "(unnamed)".
                OreVariant v = parseVariant(cfg, oreId, safe(rule.getName()), ch);
                if (v != null) variants.add(v);
                continue;
            }

            if (eqTag(tag, "Biome")) {
                String inc = getStrAttrIC(ch, "include", "").trim();
                String exc = getStrAttrIC(ch, "exclude", "").trim();
                // One <Biome> may carry both include and exclude, and each non-empty trimmed value
                // goes to its own list. Values are kept as whole strings and are not split on
                // separators.
                if (!inc.isEmpty()) rule.getBiomeIncludes().add(inc);
                if (!exc.isEmpty()) rule.getBiomeExcludes().add(exc);
                if (inc.isEmpty() && exc.isEmpty()) {
                    cfg.addIssue("WARN: Ore '" + oreId + "' spawn '" + safe(rule.getName()) + "' has <Biome> with no include/exclude. This filter will be ignored.");
                }
                continue;
            }

            if (eqTag(tag, "BiomePrefix")) {
                String inc = getStrAttrIC(ch, "include", "").trim();
                String exc = getStrAttrIC(ch, "exclude", "").trim();
                if (!inc.isEmpty()) rule.getBiomePrefixIncludes().add(inc);
                if (!exc.isEmpty()) rule.getBiomePrefixExcludes().add(exc);
                if (inc.isEmpty() && exc.isEmpty()) {
                    cfg.addIssue("WARN: Ore '" + oreId + "' spawn '" + safe(rule.getName()) + "' has <BiomePrefix> with no include/exclude. This filter will be ignored.");
                }
                continue;
            }

            
            if (eqTag(tag, "Zone")) {
                // Canonical: <Zone zone="mining" tier="6" mode="include|exclude"/>
                String incTok = getStrAttrIC(ch, "include", "").trim();
                String excTok = getStrAttrIC(ch, "exclude", "").trim();
                // An include or exclude attribute marks the unsupported form. It is rejected even
                // when zone and tier are also present, and nothing from this element is added.
                if (!incTok.isEmpty() || !excTok.isEmpty()) {
                    cfg.addIssue("ERROR: Ore '" + oreId + "' spawn '" + safe(rule.getName()) + "' uses <Zone include/exclude=\"...\">. Only <Zone zone=\"...\" tier=\"...\" mode=\"include|exclude\"/> is supported. Use <ZonePrefix> for exact id matching. This filter will be ignored.");
                    continue;
                }

                String z = getStrAttrIC(ch, "zone", "").trim();
                String t = getStrAttrIC(ch, "tier", "").trim();
                // mode defaults to "include" when it is absent or blank. It is lowercased, so
                // mode="EXCLUDE" is accepted.
                String mode = getStrAttrIC(ch, "mode", "include").trim().toLowerCase(Locale.ROOT);

                if (z.isEmpty() && t.isEmpty()) {
                    cfg.addIssue("WARN: Ore '" + oreId + "' spawn '" + safe(rule.getName()) + "' has <Zone> with no zone/tier. This filter will be ignored.");
                    continue;
                }

                if (!z.isEmpty() && !t.isEmpty()) {
                    // ensure mode is valid
                    if (!mode.equals("include") && !mode.equals("exclude")) {
                        // Mode is validated only when both zone and tier are present. With one of
                        // them missing, the partial-definition error below is reported instead.
                        cfg.addIssue("ERROR: Ore '" + oreId + "' spawn '" + safe(rule.getName()) + "' uses <Zone> with invalid mode=\"" + mode + "\". Use mode=\"include\" or mode=\"exclude\". This filter will be ignored.");
                        continue;
                    }
                    // The key is plain concatenation, so zone="mining" tier="6" gives
                    // "zonemining_tier6". tier is not parsed as a number, so tier="06" yields a
                    // different key than tier="6".
                    String key = "zone" + z + "_tier" + t;
                    if ("exclude".equals(mode)) rule.getZoneExcludes().add(key);
                    else rule.getZoneIncludes().add(key);
                    continue;
                }

                // Partial Zone definitions are a schema mistake. We inform but we DO NOT crash.
                cfg.addIssue("ERROR: Ore '" + oreId + "' spawn '" + safe(rule.getName()) + "' uses <Zone zone=\"...\" tier=\"...\"> but is missing one value. BOTH zone and tier are required. This filter will be ignored.");
                // This is reached when exactly one of zone or tier is set.
                continue;
            }

            if (eqTag(tag, "ZonePrefix")) {
                String inc = getStrAttrIC(ch, "include", "").trim();
                String exc = getStrAttrIC(ch, "exclude", "").trim();
                // ZonePrefix values are stored as given and are not turned into zone/tier keys.
                if (!inc.isEmpty()) rule.getZonePrefixIncludes().add(inc);
                if (!exc.isEmpty()) rule.getZonePrefixExcludes().add(exc);
                if (inc.isEmpty() && exc.isEmpty()) {
                    cfg.addIssue("WARN: Ore '" + oreId + "' spawn '" + safe(rule.getName()) + "' has <ZonePrefix> with no include/exclude. This filter will be ignored.");
                }
                continue;
            }

            if (eqTag(tag, "Category")) {
                String inc = getStrAttrIC(ch, "include", "").trim();
                String exc = getStrAttrIC(ch, "exclude", "").trim();
                if (!inc.isEmpty()) rule.getCategoryIncludes().add(inc);
                if (!exc.isEmpty()) rule.getCategoryExcludes().add(exc);
                if (inc.isEmpty() && exc.isEmpty()) {
                    cfg.addIssue("WARN: Ore '" + oreId + "' spawn '" + safe(rule.getName()) + "' has <Category> with no include/exclude. This filter will be ignored.");
                }
                continue;
            }

            if (eqTag(tag, "Instance")) {
                String inc = getStrAttrIC(ch, "include", "").trim();
                String exc = getStrAttrIC(ch, "exclude", "").trim();
                // Instance values are collected whatever the injection flag says. The check after
                // the loop only warns about them.
                if (!inc.isEmpty()) rule.getInstanceIncludes().add(inc);
                if (!exc.isEmpty()) rule.getInstanceExcludes().add(exc);
                if (inc.isEmpty() && exc.isEmpty()) {
                    cfg.addIssue("WARN: Ore '" + oreId + "' spawn '" + safe(rule.getName()) + "' has <Instance> with no include/exclude. This filter will be ignored.");
                }
                continue;
            }

            // Unknown child nodes are ignored.
        }

        // Warn if instance filters are configured but the per-spawn gate is OFF.
        if ((!rule.getInstanceIncludes().isEmpty() || !rule.getInstanceExcludes().isEmpty())
                && !rule.isIncludeSpecificInstanceWorldInjection()) {
            // The filters stay on the rule, and only a WARN is recorded.
            cfg.addIssue("WARN: Ore '" + oreId + "' spawn '" + safe(rule.getName()) + "' defines <Instance> filters while includeSpecificInstanceWorldInjection=false. Instance filters will be ignored.");
        }

        // Filter lists are filled before this check, so a spawn rejected here may already have
        // logged filter warnings.
        if (variants.isEmpty()) {
            // HARD VALIDATION (no silent drops)
            cfg.addIssue("ERROR: Ore '" + oreId + "' spawn '" + safe(rule.getName()) + "' has no valid <Variant> entries. A <Spawn> MUST contain at least one <Variant>. This <Spawn> will be skipped.");
            return null;
        }

        rule.setVariants(variants);
        return rule;
    }

    /**
     * Checks the required attributes in a fixed order and stops at the first failure, so a bad
     * rule logs exactly one ERROR. The order is hostOre, replaceWith, chance, and then host must
     * differ from the replacement. A disabled rule returns null without any issue.
     */
    private static VeinReplaceRule parseVeinReplace(OreConfig cfg, Element vrEl) {
        boolean enabled = getBoolAttrIC(vrEl, "enabled", true);
        if (!enabled) return null;

        VeinReplaceRule rule = new VeinReplaceRule();
        // prospectable is set before validation, but the rule is discarded anyway if a later check
        // fails.
        rule.setProspectable(getBoolAttrIC(vrEl, "prospectable", true));

        String name = getStrAttrIC(vrEl, "name", "").trim();
        if (!name.isEmpty()) rule.setName(name);
        else cfg.addIssue("WARN: <VeinReplace> has no name=\"...\". (Recommended for debugging.)");

        String host = getStrAttrIC(vrEl, "hostOre", "").trim();
        String repl = getStrAttrIC(vrEl, "replaceWith", "").trim();
        // chance is read as text, so an absent or unparsable value is reported as an ERROR. The
        // other numeric attributes fall back quietly instead.
        String chanceStr = getStrAttrIC(vrEl, "chance", "").trim();

        if (host.isEmpty()) {
            cfg.addIssue("ERROR: <VeinReplace" + nameSuffix(name) + " is missing required hostOre=\"...\". This rule will be skipped.");
            return null;
        }
        if (repl.isEmpty()) {
            cfg.addIssue("ERROR: <VeinReplace" + nameSuffix(name) + " is missing required replaceWith=\"...\". This rule will be skipped.");
            return null;
        }
        if (chanceStr.isEmpty()) {
            cfg.addIssue("ERROR: <VeinReplace" + nameSuffix(name) + " is missing required chance=\"0.0..1.0\". This rule will be skipped.");
            return null;
        }
        // The comparison ignores case, so hostOre="Iron" replaceWith="iron" is rejected.
        if (host.equalsIgnoreCase(repl)) {
            cfg.addIssue("ERROR: <VeinReplace" + nameSuffix(name) + " has hostOre == replaceWith ('" + host + "'). This is not allowed (prevents infinite/self replacement). This rule will be skipped.");
            return null;
        }

        rule.setHostOre(host);
        rule.setReplaceWith(repl);

        try {
            // Any text Double.parseDouble accepts is stored, such as "0.3" or "3e-1". Text it
            // rejects drops the whole rule.
            rule.setChance(Double.parseDouble(chanceStr));
        } catch (Exception e) {
            cfg.addIssue("ERROR: <VeinReplace" + nameSuffix(name) + " has invalid chance='" + chanceStr + "'. Use a number between 0.0 and 1.0. This rule will be skipped.");
            return null;
        }

        // priority and maxVeinSize keep the rule defaults when absent or unparsable.
        rule.setPriority(getIntAttrIC(vrEl, "priority", rule.getPriority()));
        rule.setMaxVeinSize(getIntAttrIC(vrEl, "maxVeinSize", rule.getMaxVeinSize()));

        // Crust / excludeSurface controls (optional)
        boolean crustOnly = getBoolAttrIC(vrEl, "crustOnly", rule.isCrustOnly());
        crustOnly = getBoolAttrIC(vrEl, "crustLevelOnly", crustOnly);
        rule.setCrustOnly(crustOnly);

        int crustDepth = getIntAttrIC(vrEl, "crustDepth", rule.getCrustDepth());
        crustDepth = getIntAttrIC(vrEl, "maxDepthBelowSurface", crustDepth);
        rule.setCrustDepth(crustDepth);

        boolean excludeSurface = getBoolAttrIC(vrEl, "excludeSurface", rule.isExcludeSurface());
        excludeSurface = getBoolAttrIC(vrEl, "noSurface", excludeSurface);
        rule.setExcludeSurface(excludeSurface);

        // VeinReplace has no child-element overrides, so this check sees attribute values only.
        if (rule.isCrustOnly() && rule.isExcludeSurface() && rule.getCrustDepth() <= 0) {
            cfg.addIssue("WARN: <VeinReplace" + nameSuffix(name) + " has crustOnly=true with excludeSurface=true and crustDepth=0. This cannot place any blocks.");
        }

        // The filter grammar matches the one for spawns except for <Instance>. Here an Instance
        // element falls through and is ignored, like any unknown tag.
        for (Element ch : childElements(vrEl)) {
            String tag = safeTag(ch);

            if (eqTag(tag, "Biome")) {
                String inc = getStrAttrIC(ch, "include", "").trim();
                String exc = getStrAttrIC(ch, "exclude", "").trim();
                if (!inc.isEmpty()) rule.getBiomeIncludes().add(inc);
                if (!exc.isEmpty()) rule.getBiomeExcludes().add(exc);
                if (inc.isEmpty() && exc.isEmpty()) {
                    cfg.addIssue("WARN: <VeinReplace" + nameSuffix(name) + " has <Biome> with no include/exclude. This filter will be ignored.");
                }
                continue;
            }

            if (eqTag(tag, "BiomePrefix")) {
                String inc = getStrAttrIC(ch, "include", "").trim();
                String exc = getStrAttrIC(ch, "exclude", "").trim();
                if (!inc.isEmpty()) rule.getBiomePrefixIncludes().add(inc);
                if (!exc.isEmpty()) rule.getBiomePrefixExcludes().add(exc);
                if (inc.isEmpty() && exc.isEmpty()) {
                    cfg.addIssue("WARN: <VeinReplace" + nameSuffix(name) + " has <BiomePrefix> with no include/exclude. This filter will be ignored.");
                }
                continue;
            }

            
            if (eqTag(tag, "Zone")) {
                // Canonical: <Zone zone="mining" tier="6" mode="include|exclude"/>
                String incTok = getStrAttrIC(ch, "include", "").trim();
                String excTok = getStrAttrIC(ch, "exclude", "").trim();
                if (!incTok.isEmpty() || !excTok.isEmpty()) {
                    cfg.addIssue("ERROR: <VeinReplace" + nameSuffix(name) + " uses <Zone include/exclude=\"...\">. Only <Zone zone=\"...\" tier=\"...\" mode=\"include|exclude\"/> is supported. Use <ZonePrefix> for exact id matching. This filter will be ignored.");
                    continue;
                }

                String z = getStrAttrIC(ch, "zone", "").trim();
                String t = getStrAttrIC(ch, "tier", "").trim();
                String mode = getStrAttrIC(ch, "mode", "include").trim().toLowerCase(Locale.ROOT);

                if (z.isEmpty() && t.isEmpty()) {
                    cfg.addIssue("WARN: <VeinReplace" + nameSuffix(name) + " has <Zone> with no zone/tier. This filter will be ignored.");
                    continue;
                }

                if (!z.isEmpty() && !t.isEmpty()) {
                    if (!mode.equals("include") && !mode.equals("exclude")) {
                        cfg.addIssue("ERROR: <VeinReplace" + nameSuffix(name) + " uses <Zone> with invalid mode=\"" + mode + "\". Use mode=\"include\" or mode=\"exclude\". This filter will be ignored.");
                        continue;
                    }
                    // The key has the same format as in parseSpawn, so both kinds of rule can be
                    // matched against the same zone keys.
                    String key = "zone" + z + "_tier" + t;
                    if ("exclude".equals(mode)) rule.getZoneExcludes().add(key);
                    else rule.getZoneIncludes().add(key);
                    continue;
                }

                cfg.addIssue("ERROR: <VeinReplace" + nameSuffix(name) + " uses <Zone zone=\"...\" tier=\"...\"> but is missing one value. BOTH zone and tier are required. This filter will be ignored.");
                continue;
            }

            if (eqTag(tag, "ZonePrefix")) {
                String inc = getStrAttrIC(ch, "include", "").trim();
                String exc = getStrAttrIC(ch, "exclude", "").trim();
                if (!inc.isEmpty()) rule.getZonePrefixIncludes().add(inc);
                if (!exc.isEmpty()) rule.getZonePrefixExcludes().add(exc);
                if (inc.isEmpty() && exc.isEmpty()) {
                    cfg.addIssue("WARN: <VeinReplace" + nameSuffix(name) + " has <ZonePrefix> with no include/exclude. This filter will be ignored.");
                }
                continue;
            }

            if (eqTag(tag, "Category")) {
                String inc = getStrAttrIC(ch, "include", "").trim();
                String exc = getStrAttrIC(ch, "exclude", "").trim();
                if (!inc.isEmpty()) rule.getCategoryIncludes().add(inc);
                if (!exc.isEmpty()) rule.getCategoryExcludes().add(exc);
                if (inc.isEmpty() && exc.isEmpty()) {
                    cfg.addIssue("WARN: <VeinReplace" + nameSuffix(name) + " has <Category> with no include/exclude. This filter will be ignored.");
                }
                continue;
            }
        }

        // Filters never cause rejection. Once the required attributes pass, the rule is returned.
        return rule;
    }

    /**
     * Completes the opening-tag text in messages. A blank name gives ">", so the message reads
     * <VeinReplace>, while "Main" gives ' name="Main">'.
     */
    private static String nameSuffix(String name) {
        if (name == null || name.isBlank()) return ">";
        return " name=\"" + name + "\">";
    }

    /**
     * Builds one OreVariant. oreBlock and at least one host are required, and chance defaults to
     * 1.0. spawnName is used only in issue text.
     */
    private static OreVariant parseVariant(OreConfig cfg, String oreId, String spawnName, Element varEl) {
        String oreBlock = getStrAttrIC(varEl, "oreBlock", "").trim();

        if (oreBlock.isEmpty()) {
            cfg.addIssue("ERROR: Ore '" + oreId + "' spawn '" + spawnName + "' has a <Variant> missing required oreBlock=\"...\". This <Variant> will be ignored.");
            return null;
        }

        // chance is canonical; tolerate legacy chancePerChunk attribute name.
        double chance = getDoubleAttrIC(varEl, "chance", 1.0);
        // The legacy attribute is read second and wins when both appear. For example, chance="0.2"
        // chancePerChunk="0.7" gives 0.7.
        chance = getDoubleAttrIC(varEl, "chancePerChunk", chance);
        // An out-of-range value only produces a WARN, and the variant is still built.
        if (chance < 0.0 || chance > 1.0) {
            cfg.addIssue("WARN: Ore '" + oreId + "' spawn '" + spawnName + "' variant oreBlock='" + oreBlock + "' has chance=" + chance + " (expected 0.0..1.0). Value will be clamped.");
        }

        List<String> hosts = new ArrayList<>();

        // Legacy tolerance: host attribute
        String hostAttr = getStrAttrIC(varEl, "host", "").trim();
        // host takes precedence. hostBlock is consulted only when host is absent or blank, so at
        // most one attribute value is used.
        if (hostAttr.isEmpty()) {
            // Canonical: hostBlock attribute
            hostAttr = getStrAttrIC(varEl, "hostBlock", "").trim();
        }
        if (!hostAttr.isEmpty()) {
            hosts.add(hostAttr);
        }

        // Canonical: <Host>stone</Host> (and legacy <HostBlock>)
        for (Element ch : childElements(varEl)) {
            String tag = safeTag(ch);
            // Every matching child is appended after the attribute value, so host="stone" plus
            // <Host>granite</Host> yields [stone, granite]. getTextContent joins all nested text
            // of the child.
            if (eqTag(tag, "Host") || eqTag(tag, "HostBlock")) {
                String t = ch.getTextContent();
                if (t != null) {
                    String v = t.trim();
                    if (!v.isEmpty()) hosts.add(v);
                }
            }
        }

        // Every stored entry is already trimmed and non-empty, so this loop gives the same answer
        // as checking whether hosts is empty.
        boolean anyHost = false;
        for (String h : hosts) {
            if (h != null && !h.trim().isEmpty()) { anyHost = true; break; }
        }
        if (!anyHost) {
            cfg.addIssue("ERROR: Ore '" + oreId + "' spawn '" + spawnName + "' has <Variant oreBlock=\"" + oreBlock + "\"> with no <Host> entries. Host blocks are REQUIRED. This <Variant> will be ignored.");
            return null;
        }

        return new OreVariant(oreBlock, hosts, chance);
    }

    /**
     * Returns only direct Element children in document order, skipping text, whitespace and
     * comment nodes. The returned list is a fresh copy, not a live NodeList.
     */
    private static List<Element> childElements(Element parent) {
        ArrayList<Element> out = new ArrayList<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) out.add((Element) n);
        }
        return out;
    }

    /**
     * Matching ignores case. Returns the first match only, or null when there is none.
     */
    private static Element firstChildIC(Element parent, String tag) {
        for (Element e : childElements(parent)) {
            if (eqTag(safeTag(e), tag)) return e;
        }
        return null;
    }

    /** Returns the element's tag name, or an empty string if it cannot be read. */
    private static String safeTag(Element el) {
        // Catching Throwable turns any failure to read the name into "". eqTag never matches ""
        // against the non-empty tags used here, so such an element is skipped by every branch.
        try { return el.getTagName(); } catch (Throwable t) { return ""; }
    }

    /**
     * Null on either side compares as unequal rather than throwing.
     */
    private static boolean eqTag(String a, String b) {
        if (a == null || b == null) return false;
        return a.equalsIgnoreCase(b);
    }

    /**
     * Labels spawns in messages, printing null or whitespace-only names as "(unnamed)".
     */
    private static String safe(String s) {
        return (s == null || s.isBlank()) ? "(unnamed)" : s;
    }

    /**
     * Returns the trimmed value. A missing or whitespace-only attribute gives the fallback, which
     * callers pass as "" and then test with isEmpty.
     */
    private static String getStrAttrIC(Element el, String key, String fallback) {
        String v = getAttrIgnoreCase(el, key);
        if (v == null) return fallback;
        v = v.trim();
        return v.isEmpty() ? fallback : v;
    }

    /**
     * A value that fails to parse returns the fallback and records no issue. That covers "12.5",
     * "abc" and numbers beyond int range.
     */
    private static int getIntAttrIC(Element el, String key, int fallback) {
        String v = getAttrIgnoreCase(el, key);
        if (v == null || v.trim().isEmpty()) return fallback;
        try { return Integer.parseInt(v.trim()); }
        catch (Exception e) { return fallback; }
    }

    /**
     * Works the same way for doubles. Double.parseDouble also accepts "NaN" and "Infinity".
     */
    private static double getDoubleAttrIC(Element el, String key, double fallback) {
        String v = getAttrIgnoreCase(el, key);
        if (v == null || v.trim().isEmpty()) return fallback;
        try { return Double.parseDouble(v.trim()); }
        catch (Exception e) { return fallback; }
    }

    /**
     * A non-empty value outside the true words returns false, not the fallback. So enabled="maybe"
     * means false, while enabled="" keeps the default.
     */
    private static boolean getBoolAttrIC(Element el, String key, boolean fallback) {
        String v = getAttrIgnoreCase(el, key);
        if (v == null || v.trim().isEmpty()) return fallback;
        String s = v.trim().toLowerCase(Locale.ROOT);
        return s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("y") || s.equals("on");
    }

    /**
     * Tries an exact-case match first. Otherwise it scans all attributes and returns the first
     * whose name matches ignoring case. Any failure yields null, which callers treat as absent.
     */
    private static String getAttrIgnoreCase(Element el, String key) {
        try {
            if (el.hasAttribute(key)) return el.getAttribute(key);

            NamedNodeMap attrs = el.getAttributes();
            if (attrs == null) return null;

            for (int i = 0; i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                if (a == null) continue;
                String n = a.getNodeName();
                if (n != null && n.equalsIgnoreCase(key)) return a.getNodeValue();
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the first matching child's text as a double. Null means the child is absent, blank or
     * unparsable, which lets callers keep the value taken from the attributes.
     */
    private static Double getOptionalDoubleTextIC(Element parent, String tag) {
        Element el = firstChildIC(parent, tag);
        if (el == null) return null;
        try {
            String t = el.getTextContent();
            if (t == null) return null;
            t = t.trim();
            if (t.isEmpty()) return null;
            return Double.parseDouble(t);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The integer counterpart. "3.0" or an out-of-range number returns null, not a rounded value.
     */
    private static Integer getOptionalIntTextIC(Element parent, String tag) {
        Element el = firstChildIC(parent, tag);
        if (el == null) return null;
        try {
            String t = el.getTextContent();
            if (t == null) return null;
            t = t.trim();
            if (t.isEmpty()) return null;
            return Integer.parseInt(t);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Gives a three-way result: true words give TRUE, false words give FALSE, and anything else,
     * including a missing element, gives null. Unlike getBoolAttrIC, an unrecognised value
     * therefore never overrides the attribute setting.
     */
    private static Boolean getOptionalBoolTextIC(Element parent, String tag) {
        Element el = firstChildIC(parent, tag);
        if (el == null) return null;
        try {
            String t = el.getTextContent();
            if (t == null) return null;
            String s = t.trim().toLowerCase(Locale.ROOT);
            if (s.isEmpty()) return null;
            if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("y") || s.equals("on")) return true;
            if (s.equals("false") || s.equals("0") || s.equals("no")  || s.equals("n") || s.equals("off")) return false;
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
