/*
 * Feeds XML strings to OreXmlParser.parse and checks the ores, spawns, templates and vein replaces
 * it returns together with its issue list. Issues are plain strings prefixed with a severity such
 * as "ERROR:", "WARN:" or "TIP:", and the helpers match them by prefix and fragment or count them
 * per severity. The tests cover which root tags load, defaults and clamping of numbers, child
 * elements over attributes, alias attributes, zone, biome and instance filters, variant host
 * lists, templates and vein-replace validation.
 */
package com.dranenix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranenix.model.OreConfig;
import com.dranenix.model.OreDefinition;
import com.dranenix.model.OreVariant;
import com.dranenix.model.SpawnRule;
import com.dranenix.model.TemplateRule;
import com.dranenix.model.VeinReplaceRule;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

class OreXmlParserTest {

    /**
     * Carries both oreBlock and hostBlock, so a spawn holding it is valid unless a test adds
     * something else.
     */
    private static final String VARIANT = "<Variant oreBlock=\"Ore_X\" hostBlock=\"Rock_Stone\"/>";

    private static OreConfig parse(String xml) {
        return OreXmlParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Wraps the body in a single ore with id "A" under the preferred root tag.
     */
    private static OreConfig ore(String body) {
        return parse("<OreGenConfig><Ore id=\"A\">" + body + "</Ore></OreGenConfig>");
    }

    /**
     * Asserts exactly one ore with exactly one spawn and prints the issue list on failure, so a
     * rejected spawn shows why.
     */
    private static SpawnRule onlySpawn(OreConfig cfg) {
        assertEquals(1, cfg.getOres().size(), cfg.getIssues().toString());
        assertEquals(1, cfg.getOres().get(0).getSpawns().size(), cfg.getIssues().toString());
        return cfg.getOres().get(0).getSpawns().get(0);
    }

    /**
     * Matches "SEVERITY:" as a prefix, so a WARN line that mentions the word ERROR in its text is
     * not counted as an error.
     */
    private static void assertIssue(OreConfig cfg, String severity, String fragment) {
        assertTrue(cfg.getIssues().stream().anyMatch(i -> i.startsWith(severity + ":") && i.contains(fragment)),
                "expected " + severity + " containing '" + fragment + "' in " + cfg.getIssues());
    }

    /**
     * Counts by prefix only; tests use it to show no errors appear beyond those asserted one by
     * one.
     */
    private static long count(OreConfig cfg, String severity) {
        return cfg.getIssues().stream().filter(i -> i.startsWith(severity + ":")).count();
    }

    @Test
    void rootTagDecidesWhetherAnythingLoads() {
        String body = "<VeinReplace name=\"v\" hostOre=\"A\" replaceWith=\"B\" chance=\"0.5\"/>"
                + "<Ore id=\"A\"><Spawn name=\"s\">" + VARIANT + "</Spawn></Ore>";

        // The same body loads under the preferred root and under the legacy root, and not at all
        // under any other.
        OreConfig preferred = parse("<OreGenConfig>" + body + "</OreGenConfig>");
        assertEquals(1, preferred.getOres().size());
        assertEquals(1, preferred.getVeinReplaces().size());
        assertTrue(preferred.getIssues().isEmpty(), preferred.getIssues().toString());

        // Lower-case <ores> is accepted, though the error text names the legacy root <Ores>.
        OreConfig legacy = parse("<ores>" + body + "</ores>");
        assertEquals(1, legacy.getOres().size());

        // Any other root loads neither ores nor vein replaces, and yields exactly one error naming
        // the tag found.
        OreConfig other = parse("<Config>" + body + "</Config>");
        assertTrue(other.getOres().isEmpty());
        assertTrue(other.getVeinReplaces().isEmpty());
        assertEquals(List.of("ERROR: Root tag must be <OreGenConfig version=\"1\"> (or legacy <Ores>). Found <Config>."),
                other.getIssues());

        // A DOCTYPE declaration, even an empty one, makes the whole parse fail with an error and
        // no ores.
        OreConfig doctype = parse("<?xml version=\"1.0\"?><!DOCTYPE OreGenConfig []><OreGenConfig>" + body + "</OreGenConfig>");
        assertTrue(doctype.getOres().isEmpty());
        assertIssue(doctype, "ERROR", "Failed to parse CustomOreTypes.xml");

        // A null stream gives an error issue instead of an exception.
        OreConfig missing = OreXmlParser.parse(null);
        assertIssue(missing, "ERROR", "Missing XML input stream");
    }

    @Test
    void straySpawnsAndInvalidOresAreReportedAndSkipped() {
        // Two stray top-level spawns, one ore without id, a disabled ore with and without id, an
        // ore whose spawn has no variants, and one ore kept.
        OreConfig cfg = parse("<OreGenConfig>"
                + "<Spawn name=\"loose\">" + VARIANT + "</Spawn><Spawn>" + VARIANT + "</Spawn>"
                + "<Ore><Spawn name=\"s\">" + VARIANT + "</Spawn></Ore>"
                + "<Ore enabled=\"false\"><Spawn name=\"s\">" + VARIANT + "</Spawn></Ore>"
                + "<Ore id=\"Off\" enabled=\"false\"><Spawn name=\"s\">" + VARIANT + "</Spawn></Ore>"
                + "<Ore id=\"Empty\"><Spawn name=\"s\"/></Ore>"
                + "<Ore id=\"Kept\" prospectable=\"no\"><Spawn name=\"s\">" + VARIANT + "</Spawn></Ore>"
                + "</OreGenConfig>");

        assertIssue(cfg, "ERROR", "Found <Spawn name=\"loose\"> directly under <OreGenConfig>");
        // A spawn without name is reported as "(unnamed)".
        assertIssue(cfg, "ERROR", "Found <Spawn name=\"(unnamed)\"> directly under");
        // Two stray spawns still give only one TIP line.
        assertEquals(1, cfg.getIssues().stream().filter(i -> i.startsWith("TIP:")).count());
        assertIssue(cfg, "ERROR", "<Ore> is missing required id=");
        // "Empty" gives an error for its variant-less spawn plus this warning for the ore, and the
        // ore is dropped.
        assertIssue(cfg, "WARN", "Ore 'Empty' has no valid <Spawn> rules and no valid <Template>");
        // two stray spawns, one ore without id, one spawn without variants; the disabled ores say nothing
        assertEquals(4, count(cfg, "ERROR"), cfg.getIssues().toString());

        // Of the six entries only "Kept" survives; disabled ores are dropped without any issue
        // even when they lack an id, and prospectable="no" reads as false.
        assertEquals(1, cfg.getOres().size());
        OreDefinition kept = cfg.getOres().get(0);
        assertEquals("Kept", kept.getId());
        assertFalse(kept.isProspectable());
    }

    @Test
    void spawnDefaultsAndClamping() {
        // A spawn without name only warns; the defaults are chance 0.35, y 1 to 80, at least 4
        // veins, vein size up to 9, crust depth 0 and every flag false.
        OreConfig plain = ore("<Spawn>" + VARIANT + "</Spawn>");
        SpawnRule d = onlySpawn(plain);
        assertIssue(plain, "WARN", "has a <Spawn> with no name=");
        assertEquals(0.35, d.getChancePerChunk());
        assertEquals(1, d.getMinY());
        assertEquals(80, d.getMaxY());
        assertEquals(4, d.getVeinsMin());
        assertEquals(9, d.getVeinSizeMax());
        assertFalse(d.isCrustOnly() || d.isExcludeSurface() || d.isIncludeSpecificInstanceWorldInjection());
        assertEquals(0, d.getCrustDepth());

        // The upper-case CHANCEPERCHUNK is still read, so attribute names are matched regardless
        // of case.
        OreConfig odd = ore("<Spawn name=\"s\" CHANCEPERCHUNK=\"1.5\" yMin=\"abc\" yMax=\"12.5\" veinsMin=\"-3\""
                + " veinSizeMin=\"0\" crustDepth=\"-2\">" + VARIANT + "</Spawn>");
        SpawnRule r = onlySpawn(odd);
        // The chance of 1.5 is clamped to 1.0 while the raw value is kept apart; veinsMin -3
        // becomes 0, veinSizeMin 0 becomes 1 and crustDepth -2 becomes 0.
        assertEquals(1.0, r.getChancePerChunk());
        assertEquals(1.5, r.getChancePerChunkRaw());
        assertEquals(1, r.getMinY(), "unparsable number keeps the default");
        assertEquals(0, r.getVeinsMin());
        assertEquals(1, r.getVeinSizeMin());
        assertEquals(0, r.getCrustDepth());
        // Neither the clamping nor the unparsable yMin adds any issue.
        assertTrue(odd.getIssues().isEmpty(), odd.getIssues().toString());
    }

    @Test
    void childTextOverridesBeatAttributes() {
        // The attributes are set first and child elements then override them one by one.
        SpawnRule r = onlySpawn(ore("<Spawn name=\"s\" chancePerChunk=\"0.5\" yMin=\"5\" yMax=\"50\" crustOnly=\"true\""
                + " crustDepth=\"2\" excludeSurface=\"true\">"
                + "<ChancePerChunk>0.25</ChancePerChunk><YMin> 10 </YMin><YMax>3.0</YMax>"
                + "<CrustOnly>no</CrustOnly><CrustDepth>4</CrustDepth><ExcludeSurface>maybe</ExcludeSurface>"
                + VARIANT + "</Spawn>"));
        // Child 0.25 replaces the attribute 0.5, and " 10 " is trimmed before parsing.
        assertEquals(0.25, r.getChancePerChunk());
        assertEquals(10, r.getMinY());
        // "3.0" is not an integer, so yMax keeps the attribute's 50.
        assertEquals(50, r.getMaxY(), "non-integer child text is ignored");
        // "no" overrides crustOnly="true", while "maybe" is not a boolean and so leaves
        // excludeSurface at its attribute value.
        assertFalse(r.isCrustOnly());
        assertEquals(4, r.getCrustDepth());
        assertTrue(r.isExcludeSurface(), "unrecognised boolean text keeps the attribute value");
    }

    @Test
    void aliasAttributesWinOverCanonicalOnes() {
        // Each element pairs a canonical attribute with its alias: crustLevelOnly for crustOnly,
        // maxDepthBelowSurface for crustDepth, noSurface for excludeSurface, and
        // includeSpecificInstanceInjection for includeSpecificInstanceWorldInjection.
        OreConfig cfg = parse("<OreGenConfig>"
                + "<VeinReplace name=\"v\" hostOre=\"A\" replaceWith=\"B\" chance=\"0.5\" crustOnly=\"false\""
                + " crustLevelOnly=\"true\" crustDepth=\"5\" maxDepthBelowSurface=\"0\" noSurface=\"on\"/>"
                + "<Ore id=\"A\">"
                + "<Template base=\"Ore_Base\" crustOnly=\"true\" crustLevelOnly=\"false\" crustDepth=\"1\""
                + " maxDepthBelowSurface=\"6\" excludeSurface=\"true\" noSurface=\"false\">" + VARIANT + "</Template>"
                + "<Spawn name=\"s\" crustOnly=\"false\" crustLevelOnly=\"y\" crustDepth=\"5\" maxDepthBelowSurface=\"3\""
                + " excludeSurface=\"false\" noSurface=\"yes\" includeSpecificInstanceWorldInjection=\"false\""
                + " includeSpecificInstanceInjection=\"1\">" + VARIANT + "</Spawn>"
                + "</Ore></OreGenConfig>");

        SpawnRule s = onlySpawn(cfg);
        // Spawn: crustLevelOnly "y" beats crustOnly false, depth 3 beats 5, noSurface "yes" beats
        // false, and "1" enables instance injection.
        assertTrue(s.isCrustOnly());
        assertEquals(3, s.getCrustDepth());
        assertTrue(s.isExcludeSurface());
        assertTrue(s.isIncludeSpecificInstanceWorldInjection());

        TemplateRule t = cfg.getOres().get(0).getTemplate();
        // Template: the alias false beats crustOnly true, depth 6 beats 1, and noSurface false
        // beats excludeSurface true.
        assertFalse(t.isCrustOnly());
        assertEquals(6, t.getCrustDepth());
        assertFalse(t.isExcludeSurface());

        VeinReplaceRule v = cfg.getVeinReplaces().get(0);
        // Vein replace: alias depth 0 beats 5 and noSurface "on" reads as true.
        assertTrue(v.isCrustOnly());
        assertEquals(0, v.getCrustDepth());
        assertTrue(v.isExcludeSurface());
        // The combination of crust-only, no surface and depth 0 only warns; the rule is still
        // kept.
        assertIssue(cfg, "WARN", "<VeinReplace name=\"v\"> has crustOnly=true with excludeSurface=true and crustDepth=0");
    }

    @Test
    void spawnFiltersAndZoneRules() {
        // The zone entries are valid include, valid EXCLUDE, include attribute, zone without tier,
        // empty, and an unknown mode, followed by one valid and one empty biome and one instance
        // include.
        OreConfig cfg = ore("<Spawn name=\"s\">" + VARIANT
                + "<Zone zone=\"mining\" tier=\"6\"/>"
                + "<Zone zone=\"Deep\" tier=\"2\" mode=\"EXCLUDE\"/>"
                + "<Zone include=\"zone1\" zone=\"x\" tier=\"1\"/>"
                + "<Zone zone=\"only\"/>"
                + "<Zone/>"
                + "<Zone zone=\"a\" tier=\"1\" mode=\"sideways\"/>"
                + "<Biome include=\"Forest\" exclude=\"Swamp\"/><Biome/>"
                + "<Instance include=\"instance-a\"/>"
                + "</Spawn>");
        SpawnRule r = onlySpawn(cfg);
        // A zone key is "zone" + zone + "_tier" + tier with the zone's case kept, so "Deep" with
        // tier 2 gives "zoneDeep_tier2"; mode is matched regardless of case.
        assertEquals(List.of("zonemining_tier6"), r.getZoneIncludes());
        assertEquals(List.of("zoneDeep_tier2"), r.getZoneExcludes());
        assertEquals(List.of("Forest"), r.getBiomeIncludes());
        assertEquals(List.of("Swamp"), r.getBiomeExcludes());
        assertEquals(List.of("instance-a"), r.getInstanceIncludes());

        // Each rejected zone adds its own issue and no key, which is why each list above holds one
        // entry.
        assertIssue(cfg, "ERROR", "uses <Zone include/exclude=\"...\">");
        assertIssue(cfg, "ERROR", "BOTH zone and tier are required");
        assertIssue(cfg, "WARN", "has <Zone> with no zone/tier");
        assertIssue(cfg, "ERROR", "invalid mode=\"sideways\"");
        assertIssue(cfg, "WARN", "has <Biome> with no include/exclude");
        // The instance include is still recorded despite this warning.
        assertIssue(cfg, "WARN", "defines <Instance> filters while includeSpecificInstanceWorldInjection=false");
    }

    @Test
    void variantRules() {
        // The first spawn holds variants without host, without oreBlock, with several host
        // sources, and with both chance attributes; spawn "bad" holds only a hostless variant.
        OreConfig cfg = ore("<Spawn name=\"s\">"
                + "<Variant oreBlock=\"Ore_NoHost\"/>"
                + "<Variant hostBlock=\"Rock_Stone\"/>"
                + "<Variant oreBlock=\"Ore_A\" host=\"Rock_Stone\" hostBlock=\"Rock_Basalt\" chance=\"2\">"
                + "<Host>Rock_Granite</Host><HostBlock> Rock_Slate </HostBlock><Host> </Host></Variant>"
                + "<Variant oreBlock=\"Ore_B\" hostBlock=\"Rock_Basalt\" chance=\"0.2\" chancePerChunk=\"0.7\"/>"
                + "</Spawn>"
                + "<Spawn name=\"bad\"><Variant oreBlock=\"Ore_C\"/></Spawn>");
        List<OreVariant> vs = onlySpawn(cfg).getVariants();
        assertEquals(2, vs.size());
        // The host attribute beats hostBlock, so Rock_Basalt is left out; child Host and HostBlock
        // texts are trimmed and appended, and the blank one is dropped.
        assertEquals(List.of("Rock_Stone", "Rock_Granite", "Rock_Slate"), vs.get(0).getHosts());
        // Chance 2 is clamped to 1.0 and reported as a warning.
        assertEquals(1.0, vs.get(0).getChance());
        assertEquals(List.of("Rock_Basalt"), vs.get(1).getHosts());
        // chancePerChunk 0.7 beats chance 0.2.
        assertEquals(0.7, vs.get(1).getChance());

        assertIssue(cfg, "ERROR", "<Variant oreBlock=\"Ore_NoHost\"> with no <Host> entries");
        assertIssue(cfg, "ERROR", "has a <Variant> missing required oreBlock=");
        assertIssue(cfg, "WARN", "variant oreBlock='Ore_A' has chance=2.0 (expected 0.0..1.0)");
        // Spawn "bad" loses its only variant, gets this error and is dropped, so onlySpawn still
        // finds one spawn.
        assertIssue(cfg, "ERROR", "spawn 'bad' has no valid <Variant> entries");
    }

    @Test
    void templateRules() {
        // NoBase has only a template without base; NoVariants pairs a template whose variant has
        // no host with a valid spawn; T has two templates and no spawn.
        OreConfig cfg = parse("<OreGenConfig>"
                + "<Ore id=\"NoBase\"><Template>" + VARIANT + "</Template></Ore>"
                + "<Ore id=\"NoVariants\"><Template base=\"Ore_Iron\"><Variant oreBlock=\"Ore_Y\"/></Template>"
                + "<Spawn name=\"s\">" + VARIANT + "</Spawn></Ore>"
                + "<Ore id=\"T\"><Template base=\"Ore_Iron\" radius=\"-1\" nearChance=\"1.5\" maxExtraPerVein=\"-3\""
                + " yMin=\"-10\" minY=\"5\" crustOnly=\"false\" excludeSurface=\"true\" crustDepth=\"3\">"
                + "<CrustOnly>yes</CrustOnly><CrustDepth>0</CrustDepth><ExcludeSurface>bogus</ExcludeSurface>"
                + VARIANT + "</Template>"
                + "<Template base=\"Ore_Second\">" + VARIANT + "</Template></Ore>"
                + "</OreGenConfig>");

        assertIssue(cfg, "ERROR", "Ore 'NoBase' has <Template> but is missing required base=");
        // Without a valid template or spawn NoBase is dropped, which leaves two ores.
        assertIssue(cfg, "WARN", "Ore 'NoBase' has no valid <Spawn> rules and no valid <Template>");
        assertIssue(cfg, "ERROR", "<Template base=\"Ore_Iron\"> but no valid <Variant> entries");
        assertIssue(cfg, "WARN", "template base='Ore_Iron' has crustOnly=true with excludeSurface=true and crustDepth=0");

        assertEquals(List.of("NoVariants", "T"), cfg.getOres().stream().map(OreDefinition::getId).toList());
        // The rejected template is not kept.
        assertNull(cfg.getOres().get(0).getTemplate(), "ore survives on its spawn without the template");

        OreDefinition t = cfg.getOres().get(1);
        // T survives on its template alone.
        assertTrue(t.getSpawns().isEmpty());
        TemplateRule tr = t.getTemplate();
        assertEquals("Ore_Iron", tr.getBase(), "only the first <Template> counts");
        // radius -1 becomes 0, nearChance 1.5 becomes 1.0 and maxExtraPerVein -3 becomes 0, while
        // yMin -10 is kept unclamped.
        assertEquals(0, tr.getRadius());
        assertEquals(1.0, tr.getNearChance());
        assertEquals(0, tr.getMaxExtraPerVein());
        assertEquals(-10, tr.getMinY(), "no minY alias");
        // Child CrustOnly "yes" beats the attribute false, CrustDepth 0 beats 3, and "bogus"
        // leaves excludeSurface at true, which produces the warning checked above.
        assertTrue(tr.isCrustOnly() && tr.isExcludeSurface(), "child text beats attributes unless unrecognised");
        assertEquals(0, tr.getCrustDepth());
        assertEquals(1, tr.getVariants().size());
    }

    @Test
    void veinReplaceRules() {
        // Six vein replaces each break or omit one thing; the last is unnamed but otherwise valid.
        OreConfig cfg = parse("<OreGenConfig>"
                + "<Ore id=\"A\"><Spawn name=\"s\">" + VARIANT + "</Spawn></Ore>"
                + "<VeinReplace name=\"noHost\" replaceWith=\"B\" chance=\"0.5\"/>"
                + "<VeinReplace name=\"noRepl\" hostOre=\"A\" chance=\"0.5\"/>"
                + "<VeinReplace name=\"noChance\" hostOre=\"A\" replaceWith=\"B\"/>"
                + "<VeinReplace name=\"badChance\" hostOre=\"A\" replaceWith=\"B\" chance=\"half\"/>"
                + "<VeinReplace name=\"self\" hostOre=\"Iron\" replaceWith=\"iron\" chance=\"0.5\"/>"
                + "<VeinReplace name=\"off\" enabled=\"false\"/>"
                + "<VeinReplace hostOre=\"Iron\" replaceWith=\"Gold\" chance=\"1.5\" priority=\"7\" maxVeinSize=\"0\""
                + " prospectable=\"false\"><Zone zone=\"z\" tier=\"3\" mode=\"exclude\"/>"
                + "<ZonePrefix include=\"zone1\"/><Instance include=\"x\"/></VeinReplace>"
                + "</OreGenConfig>");

        assertIssue(cfg, "ERROR", "<VeinReplace name=\"noHost\"> is missing required hostOre=");
        assertIssue(cfg, "ERROR", "<VeinReplace name=\"noRepl\"> is missing required replaceWith=");
        assertIssue(cfg, "ERROR", "<VeinReplace name=\"noChance\"> is missing required chance=");
        assertIssue(cfg, "ERROR", "<VeinReplace name=\"badChance\"> has invalid chance='half'");
        // hostOre "Iron" and replaceWith "iron" count as equal, so the comparison ignores case and
        // the message quotes hostOre.
        assertIssue(cfg, "ERROR", "<VeinReplace name=\"self\"> has hostOre == replaceWith ('Iron')");
        assertIssue(cfg, "WARN", "<VeinReplace> has no name=");
        // Exactly five errors: the disabled rule adds none and the unnamed one only warns.
        assertEquals(5, count(cfg, "ERROR"), cfg.getIssues().toString());

        // Only the unnamed rule is kept.
        assertEquals(1, cfg.getVeinReplaces().size());
        VeinReplaceRule v = cfg.getVeinReplaces().get(0);
        // Chance 1.5 is clamped to 1.0 with the raw value kept, and maxVeinSize 0 is raised to 1.
        assertEquals(1.0, v.getChance());
        assertEquals(1.5, v.getChanceRaw());
        assertEquals(7, v.getPriority());
        assertEquals(1, v.getMaxVeinSize());
        assertFalse(v.isProspectable());
        // The lower-case "exclude" mode files the zone key under excludes.
        assertEquals(List.of("zonez_tier3"), v.getZoneExcludes());
        assertEquals(List.of("zone1"), v.getZonePrefixIncludes());
        assertEquals(1, cfg.getOres().size(), "a VeinReplace after the ores is still read");
    }
}
