/*
 * Checks the most recently loaded ore configuration and turns what it finds into report lines.
 * buildValidationLines takes the config together with the world's configured biome names and block
 * ids from BlockIdCache. It sorts problems into errors and warnings and returns a summary line,
 * then all errors, then all warnings, then a closing OK or tip line. buildConfigOnlyIssueLines
 * runs a lighter set of checks that needs no world and does no biome or block lookups.
 * computeConfigLoadDigest reduces a config to a short fingerprint. The only shared state is the
 * volatile lastConfig, which these methods read but never write.
 */
package com.dranenix;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.dranenix.model.OreConfig;
import com.dranenix.model.OreDefinition;
import com.dranenix.model.OreVariant;
import com.dranenix.model.SpawnRule;
import com.dranenix.model.TemplateRule;
import com.dranenix.model.VeinReplaceRule;
import com.dranenix.runtime.BlockIdCache;
import com.dranenix.runtime.WorldgenIntrospection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class OreGenLibraryPlugin extends JavaPlugin {
    /**
     * Declared volatile so that a config stored by one thread is seen by another. Each validation
     * run reads it once into a local, so if the config is replaced mid-run, one report still never
     * mixes two configs.
     */
    private volatile OreConfig lastConfig;

    private List<String> buildValidationLines(World world) {
        final OreConfig config = this.lastConfig;
        if (config == null) {
            // With no config, a single WARN line is returned and no summary line is produced.
            return java.util.Collections.singletonList("[OreGenLibrary] WARN: No ore config loaded yet.");
        }

        // Build biome lookup sets
        final Set<String> configuredBiomes = WorldgenIntrospection.getConfiguredBiomeNames(world);
        // Maps each trimmed, lowercased biome name to the first trimmed spelling seen. Because of
        // putIfAbsent, names that differ only in case collapse into one entry. The map's size is
        // what the summary reports as configuredBiomes.
        final java.util.Map<String, String> biomeLookup = new java.util.LinkedHashMap<>();
        for (String b : configuredBiomes) {
            if (b == null || b.isBlank()) {
                continue;
            }
            biomeLookup.putIfAbsent(b.trim().toLowerCase(Locale.ROOT), b.trim());
        }

        // Counts how many configured biome names contain each underscore-separated lowercase
        // segment. For example, "Zone1_Forest" and "Zone2_Forest" give zone1=1, zone2=1, forest=2.
        // These counts back the generic-token and CamelCase fallbacks for biome includes and
        // excludes.
        final java.util.Map<String, Integer> biomeSegmentCounts = new java.util.LinkedHashMap<>();
        for (String b : configuredBiomes) {
            if (b == null || b.isBlank()) {
                continue;
            }
            final String bl = b.trim().toLowerCase(Locale.ROOT);
            // split drops trailing empty pieces but keeps leading ones, so "_Forest" gives "" and
            // "forest". The blank check below skips the empty piece.
            for (String s : bl.split("_")) {
                if (s == null || s.isBlank()) {
                    continue;
                }
                biomeSegmentCounts.put(s, biomeSegmentCounts.getOrDefault(s, 0) + 1);
            }
        }

        final java.util.List<String> errors = new ArrayList<>();
        final java.util.List<String> warns = new ArrayList<>();

        // Include issues collected while loading the config
        try {
            // Loader issues are sorted by their marker text. Lines containing "] ERROR:" become
            // errors and everything else becomes a warning, so unmarked lines are never dropped. A
            // Throwable from getIssues is swallowed, but any lines already added stay in the
            // report.
            final java.util.List<String> issues = config.getIssues();
            if (issues != null) {
                for (String line : issues) {
                    if (line == null || line.isBlank()) {
                        continue;
                    }
                    final String l = line.trim();
                    if (l.contains("] ERROR:")) {
                        errors.add(l);
                    } else if (l.contains("] WARN:") || l.contains("] WARNING:")) {
                        warns.add(l);
                    } else {
                        // Unknown severity: keep it visible as a warning.
                        warns.add(l);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Ore + template validation
        final java.util.Map<String, String> oreBlockOwner = new java.util.LinkedHashMap<>();
        final java.util.Set<String> knownOreBlocksLower = new java.util.HashSet<>();
        final BlockIdCache idCache = new BlockIdCache();

        // Template anchors are built as "Ore_" + base + "_" + suffix, so base "Copper" is probed
        // as Ore_Copper_Stone, Ore_Copper_Basalt and so on.
        final String[] hostSuffixes = new String[]{"Stone", "Basalt", "Sandstone", "Shale", "Slate", "Volcanic", "Magma"};

        for (OreDefinition def : config.getOres()) {
            if (def == null || def.getId() == null) {
                continue;
            }
            final String oreId = def.getId();

            // Spawn validation
            for (SpawnRule sr : def.getSpawns()) {
                if (sr == null) {
                    continue;
                }

                // Spawn chance sanity
                try {
                    // A value of exactly 1.0 is allowed, and a NaN value fails both comparisons,
                    // so it produces no warning. Between 1 and 100 the value is treated as a
                    // percent in the hint. For example, 5 gives rawStr "5.00", as01Str "0.05" and
                    // pctStr "5", which yields " (5% = 0.05, not 5.00)". Above 100 only the
                    // generic hint is used.
                    final double rawChance = sr.getChancePerChunkRaw();
                    if (rawChance > 1.0) {
                        final String rawStr = String.format(Locale.ROOT, "%.2f", rawChance);
                        String hint = "";
                        if (rawChance <= 100.0) {
                            final double as01 = rawChance / 100.0;
                            // Formats to six decimals and then strips trailing zeros and a
                            // dangling dot. For example, 12.5 / 100 gives "0.125000", then
                            // "0.125", and 100 / 100 gives "1.000000", then "1.", then "1".
                            final String as01Str = String.format(Locale.ROOT, "%.6f", as01)
                                    .replaceAll("0+$", "")
                                    .replaceAll("\\.$", "");
                            // A value within 1e-9 of a whole number is printed without decimals,
                            // such as "25". Otherwise the two-decimal raw string is reused, such
                            // as "12.50".
                            final String pctStr = (Math.abs(rawChance - Math.rint(rawChance)) < 1.0e-9)
                                    ? String.valueOf((long) Math.rint(rawChance))
                                    : rawStr;
                            hint = " (" + pctStr + "% = " + as01Str + ", not " + rawStr + ")";
                        } else {
                            hint = " (percent must be divided by 100; 100% = 1.0)";
                        }
                        warns.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' has chancePerChunk=" + rawChance
                                + ". This value must be between 0.0 and 1.0 (100% = 1.0)"
                                + hint
                                + ". The value will be clamped to 1.0.");
                    } else if (rawChance < 0.0) {
                        warns.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' has chancePerChunk=" + rawChance
                                + ". This value must be between 0.0 and 1.0. The value will be clamped to 0.0.");
                    }
                } catch (Throwable ignored) {
                }

                // Variant host check
                for (OreVariant v : sr.getVariants()) {
                    if (v == null) {
                        continue;
                    }
                    // A variant counts as having hosts only if at least one entry is non-null and
                    // non-blank. A list holding only blanks is treated like no list and reported
                    // as an error.
                    final java.util.List<String> hosts = v.getHosts();
                    boolean any = false;
                    if (hosts != null) {
                        for (String h : hosts) {
                            if (h != null && !h.trim().isEmpty()) {
                                any = true;
                                break;
                            }
                        }
                    }
                    if (!any) {
                        errors.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' spawn '" + safe(sr.getName()) + "' has a <Variant oreBlock=\""
                                + safe(v.getOreBlock()) + "\"> with no <Host> entries. Host blocks are REQUIRED. This variant will be skipped.");
                    }
                }

                // Biome include/exclude warnings
                for (String inc : sr.getBiomeIncludes()) {
                    if (inc == null || inc.isBlank()) {
                        continue;
                    }
                    // An include is accepted by the first of three tests that passes. First, its
                    // lowercase form is an exact configured biome name. Second, the result of
                    // normalizeGenericBiomeToken is a known segment. Third, every CamelCase
                    // segment is a known segment. Only when all three fail is an error added.
                    final String key = inc.trim().toLowerCase(Locale.ROOT);
                    if (biomeLookup.containsKey(key)) {
                        continue;
                    }

                    final String tok = normalizeGenericBiomeToken(inc);
                    if (!tok.isBlank()) {
                        final int count = biomeSegmentCounts.getOrDefault(tok, 0);
                        if (count > 0) {
                            continue;
                        }
                    }

                    // CamelCase fallback: split into segments and verify all segments exist.
                    final String[] camel = splitCamelBiomeSegments(inc);
                    // The CamelCase fallback applies only when the split yields more than one
                    // segment. Each segment only needs to appear in some configured biome, not all
                    // of them in the same biome.
                    if (camel.length > 1) {
                        boolean all = true;
                        for (String t : camel) {
                            if (t == null || t.isBlank()) {
                                all = false;
                                break;
                            }
                            final int count = biomeSegmentCounts.getOrDefault(t, 0);
                            if (count <= 0) {
                                all = false;
                                break;
                            }
                        }
                        if (all) {
                            continue;
                        }
                    }

                    // An unresolved include is an error. The matching cases for excludes and
                    // prefixes below are only warnings.
                    errors.add("[OreGenLibrary] ERROR: Unable to inject ore '" + oreId + "' spawn '" + safe(sr.getName())
                            + "' into biome '" + inc + "' because it is not found in the configured biome list.");
                }
                for (String p : sr.getBiomePrefixIncludes()) {
                    if (p == null || p.isBlank()) {
                        continue;
                    }
                    // Prefixes are compared case-insensitively against the lowercase keys of
                    // biomeLookup. When no biomes are configured, every non-blank prefix triggers
                    // the warning.
                    final String pl = p.trim().toLowerCase(Locale.ROOT);
                    boolean any = false;
                    for (String bKey : biomeLookup.keySet()) {
                        if (bKey.startsWith(pl)) {
                            any = true;
                            break;
                        }
                    }
                    if (!any) {
                        warns.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' has BiomePrefix include='" + p + "' but no configured biome starts with that prefix.");
                    }
                }
                for (String ex : sr.getBiomeExcludes()) {
                    if (ex == null || ex.isBlank()) {
                        continue;
                    }
                    // Excludes use only the exact-name and generic-token tests, with no CamelCase
                    // fallback, so an exclude written in CamelCase can warn where the same include
                    // would pass.
                    final String key = ex.trim().toLowerCase(Locale.ROOT);
                    if (biomeLookup.containsKey(key)) {
                        continue;
                    }

                    final String tok = normalizeGenericBiomeToken(ex);
                    if (!tok.isBlank()) {
                        final int count = biomeSegmentCounts.getOrDefault(tok, 0);
                        if (count > 0) {
                            continue;
                        }
                    }

                    warns.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                            + "' has Biome exclude='" + ex + "' that is not in the configured biome list (check spelling).");
                }
                for (String p : sr.getBiomePrefixExcludes()) {
                    if (p == null || p.isBlank()) {
                        continue;
                    }
                    final String pl = p.trim().toLowerCase(Locale.ROOT);
                    boolean any = false;
                    for (String bKey : biomeLookup.keySet()) {
                        if (bKey.startsWith(pl)) {
                            any = true;
                            break;
                        }
                    }
                    if (!any) {
                        warns.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' has BiomePrefix exclude='" + p + "' but no configured biome starts with that prefix (check spelling).");
                    }
                }

                // Variant oreBlock resolvability + uniqueness warning
                for (OreVariant v : sr.getVariants()) {
                    if (v == null) continue;
                    final String oreBlock = v.getOreBlock();
                    if (oreBlock == null || oreBlock.isBlank()) {
                        continue;
                    }
                    // The ore block is recorded as known before it is resolved. This lets
                    // VeinReplace rules below accept ids defined in this config even when they are
                    // not resolvable as block types.
                    knownOreBlocksLower.add(oreBlock.trim().toLowerCase(Locale.ROOT));
                    final String k = oreBlock.trim().toLowerCase(Locale.ROOT);
                    try {
                        // Integer.MIN_VALUE marks an id that the cache could not resolve. If the
                        // lookup throws, the Throwable is swallowed and no message is added for
                        // this ore block.
                        final int oreBlockId = idCache.getId(oreBlock.trim());
                        if (oreBlockId == Integer.MIN_VALUE) {
                            errors.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                    + "' references oreBlock '" + oreBlock + "' but it is not resolvable as a BlockType."
                                    + " (Often this means the block failed asset validation or the id is misspelled.)");
                        }
                    } catch (Throwable ignored) {
                    }

                    // Host block resolvability (best-effort warning)
                    try {
                        // Unresolvable hosts only produce warnings, while a variant with no hosts
                        // at all was already reported as an error above.
                        final java.util.List<String> hosts = v.getHosts();
                        if (hosts != null) {
                            for (String hb : hosts) {
                                if (hb == null || hb.trim().isEmpty()) {
                                    continue;
                                }
                                final int hostId = idCache.getId(hb.trim());
                                if (hostId == Integer.MIN_VALUE) {
                                    warns.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                            + "' variant oreBlock '" + oreBlock + "' has Host '" + hb
                                            + "' but it is not a resolvable BlockType (check spelling).");
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // putIfAbsent returns the first ore that used this ore block, and the
                    // comparison is case-insensitive. An ore reusing its own ore block across
                    // spawns is not reported. With three ores sharing one block, the second and
                    // third each warn against the first.
                    final String owner = oreBlockOwner.putIfAbsent(k, oreId);
                    if (owner != null && !owner.equalsIgnoreCase(oreId)) {
                        warns.add("[OreGenLibrary] WARN: oreBlock id '" + oreBlock + "' is used by multiple <Ore> defs ('" + owner + "' and '" + oreId + "')."
                                + " /cog tp will be ambiguous.");
                    }
                }
            }

            // Template validation
            final TemplateRule tr = def.getTemplate();
            if (tr != null) {
                final String base = tr.getBase();
                if (base == null || base.isBlank()) {
                    errors.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' has <Template> but missing base=\"...\".");
                } else {
                    // Anchor preflight
                    int anchors = 0;
                    // At least one of the seven suffixed anchor names must resolve. These lookups
                    // are not wrapped in a try, so an exception from getId here leaves this
                    // method.
                    for (String suf : hostSuffixes) {
                        final String bn = "Ore_" + base + "_" + suf;
                        int id = idCache.getId(bn);
                        if (id != Integer.MIN_VALUE) {
                            anchors++;
                        }
                    }
                    if (anchors == 0) {
                        errors.add("[OreGenLibrary] ERROR: Template for ore '" + oreId + "' base='" + base + "' could not resolve any anchor blocks (Ore_"
                                + base + "_Stone, Ore_" + base + "_Basalt, ...). Template injection will be skipped.");
                    }
                }
                // Template variants only contribute their ore blocks to the known set. Their hosts
                // and resolvability are not checked in this method.
                if (tr.getVariants() == null || tr.getVariants().isEmpty()) {
                    errors.add("[OreGenLibrary] ERROR: Template for ore '" + oreId + "' has no <Variant> entries. Template injection will be skipped.");
                } else {
                    for (OreVariant v : tr.getVariants()) {
                        if (v == null) {
                            continue;
                        }
                        final String oreBlock = v.getOreBlock();
                        if (oreBlock != null && !oreBlock.isBlank()) {
                            knownOreBlocksLower.add(oreBlock.trim().toLowerCase(Locale.ROOT));
                        }
                    }
                }
            }
        }

        // VeinReplace validation (best-effort)
        int veinReplaceCount = 0;
        // The cap defaults to 4096 and can be overridden by an environment variable. An unparsable
        // value throws before assignment, which keeps the default, and a value of zero or less
        // becomes 1.
        int hardMaxVeinSize = 4096;
        try {
            final String v = System.getenv("DRANENIX_VEIN_REPLACE_HARD_MAX_VEIN_SIZE");
            if (v != null && !v.trim().isEmpty()) {
                hardMaxVeinSize = Integer.parseInt(v.trim());
            }
        } catch (Throwable ignored) {
        }
        hardMaxVeinSize = Math.max(1, hardMaxVeinSize);

        for (VeinReplaceRule vr : config.getVeinReplaces()) {
            // Disabled rules are skipped entirely and are not included in veinReplaceCount.
            if (vr == null || !vr.isEnabled()) {
                continue;
            }
            veinReplaceCount++;
            final String rn = vr.getName() == null || vr.getName().isBlank() ? "(unnamed)" : vr.getName().trim();
            final String host = vr.getHostOre() == null ? "" : vr.getHostOre().trim();
            final String repl = vr.getReplaceWith() == null ? "" : vr.getReplaceWith().trim();

            try {
                final double rawChance = vr.getChanceRaw();
                // This uses the same percent hint as the spawn chance check above. For example, 50
                // gives " (50% = 0.5, not 50.00)".
                if (rawChance > 1.0) {
                    final String rawStr = String.format(Locale.ROOT, "%.2f", rawChance);
                    String hint = "";
                    if (rawChance <= 100.0) {
                        final double as01 = rawChance / 100.0;
                        final String as01Str = String.format(Locale.ROOT, "%.6f", as01)
                                .replaceAll("0+$", "")
                                .replaceAll("\\.$", "");
                        final String pctStr = (Math.abs(rawChance - Math.rint(rawChance)) < 1.0e-9)
                                ? String.valueOf((long) Math.rint(rawChance))
                                : rawStr;
                        hint = " (" + pctStr + "% = " + as01Str + ", not " + rawStr + ")";
                    } else {
                        hint = " (percent must be divided by 100; 100% = 1.0)";
                    }
                    warns.add("[OreGenLibrary] WARN: VeinReplace '" + rn + "' has chance=" + rawChance
                            + ". This value must be between 0.0 and 1.0 (100% = 1.0)"
                            + hint
                            + ". The value will be clamped to 1.0.");
                } else if (rawChance < 0.0) {
                    warns.add("[OreGenLibrary] WARN: VeinReplace '" + rn + "' has chance=" + rawChance
                            + ". This value must be between 0.0 and 1.0. The value will be clamped to 0.0.");
                }
            } catch (Throwable ignored) {
            }

            try {
                final int mv = vr.getMaxVeinSize();
                // Only a value strictly above the cap warns, and only a warning is added here.
                if (mv > hardMaxVeinSize) {
                    warns.add("[OreGenLibrary] WARN: VeinReplace '" + rn + "' maxVeinSize=" + mv
                            + " exceeds hard cap " + hardMaxVeinSize + " (DRANENIX_VEIN_REPLACE_HARD_MAX_VEIN_SIZE). It will be clamped.");
                }
            } catch (Throwable ignored) {
            }

            try {
                final int hostId = idCache.getId(host);
                // A host passes if it resolves as a block type or matches an ore block collected
                // from the ore loop. This is why the VeinReplace loop must run after that loop.
                if (hostId == Integer.MIN_VALUE && !knownOreBlocksLower.contains(host.toLowerCase(Locale.ROOT))) {
                    warns.add("[OreGenLibrary] WARN: VeinReplace '" + rn + "' hostOre='" + host + "' could not be resolved as a BlockType. This rule will be skipped.");
                }
                final int replId = idCache.getId(repl);
                // The replacement is held to a stricter test than the host. It needs both a
                // resolved id and a non-null type; otherwise it must be a known ore block from the
                // config.
                if (replId == Integer.MIN_VALUE || idCache.getType(repl) == null) {
                    // If it's not a runtime BlockType, it must be a known oreBlock id from the config.
                    if (!knownOreBlocksLower.contains(repl.toLowerCase(Locale.ROOT))) {
                        warns.add("[OreGenLibrary] WARN: VeinReplace '" + rn + "' replaceWith='" + repl + "' could not be resolved as a BlockType. This rule will be skipped.");
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // oreCount is the raw list size, so it includes null entries and entries without an id
        // that the checks above skipped. templateCount counts only non-null definitions that have
        // a template.
        final int oreCount = config.getOres().size();
        int templateCount = 0;
        for (OreDefinition d : config.getOres()) {
            if (d != null && d.getTemplate() != null) {
                templateCount++;
            }
        }

        final java.util.ArrayList<String> lines = new java.util.ArrayList<>();
        lines.add("[OreGenLibrary] Validation: ores=" + oreCount + ", templates=" + templateCount
                + ", veinReplaces=" + veinReplaceCount + ", configuredBiomes=" + biomeLookup.size() + ".");
        // Errors are listed before warnings, and each group keeps the order in which it was
        // collected.
        for (String e : errors) {
            lines.add(e);
        }
        for (String w : warns) {
            lines.add(w);
        }
        if (errors.isEmpty() && warns.isEmpty()) {
            lines.add("[OreGenLibrary] OK: No validation issues detected.");
        } else {
            lines.add("[OreGenLibrary] Tip: Use /cog listbiomes and /cog listknownbiomes (UI) + /cog guide for troubleshooting.");
        }
        return lines;
    }

    private static String safe(String s) {
        // A non-blank name is returned as given, without trimming.
        return (s == null || s.isBlank()) ? "(unnamed)" : s;
    }

    /**
     * Without a world, this method skips biome, block-id, anchor and duplicate checks. Loader
     * issues are copied trimmed and unclassified. Chance warnings carry no percent hint, and it
     * adds a host check for template variants that buildValidationLines does not make. There is no
     * summary line, so the list is empty when the config is null or nothing is found.
     */
    private java.util.List<String> buildConfigOnlyIssueLines(OreConfig config) {
        if (config == null) {
            // A null config yields an empty list rather than a warning line, unlike
            // buildValidationLines.
            return java.util.Collections.emptyList();
        }
        final java.util.ArrayList<String> out = new java.util.ArrayList<>();

        // Issues collected while loading the config
        try {
            // A Throwable from getIssues is swallowed, so the ore checks below still run.
            final java.util.List<String> issues = config.getIssues();
            if (issues != null) {
                for (String line : issues) {
                    if (line != null && !line.isBlank()) {
                        out.add(line.trim());
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        for (OreDefinition def : config.getOres()) {
            if (def == null || def.getId() == null) {
                continue;
            }
            final String oreId = def.getId();

            for (SpawnRule sr : def.getSpawns()) {
                if (sr == null) {
                    continue;
                }
                // Spawn chance
                try {
                    // Only values outside 0.0..1.0 are reported, so exactly 1.0 and NaN pass
                    // silently here too.
                    final double rawChance = sr.getChancePerChunkRaw();
                    if (rawChance > 1.0) {
                        out.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' has chancePerChunk=" + rawChance
                                + " (expected 0.0..1.0, where 1.0 = 100%).");
                    } else if (rawChance < 0.0) {
                        out.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' has chancePerChunk=" + rawChance + " (expected 0.0..1.0).");
                    }
                } catch (Throwable ignored) {
                }

                // Variant hosts
                for (OreVariant v : sr.getVariants()) {
                    if (v == null) continue;
                    final java.util.List<String> hosts = v.getHosts();
                    boolean any = false;
                    if (hosts != null) {
                        for (String h : hosts) {
                            if (h != null && !h.trim().isEmpty()) { any = true; break; }
                        }
                    }
                    if (!any) {
                        out.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' variant oreBlock='" + safe(v.getOreBlock()) + "' is missing <Host> blocks (required).");
                    }
                }
            }

            final TemplateRule tr = def.getTemplate();
            if (tr != null) {
                // The template base is checked only for presence; no anchor lookup is made here.
                if (tr.getBase() == null || tr.getBase().isBlank()) {
                    out.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' has <Template> but is missing base=\"...\".");
                }
                if (tr.getVariants() == null || tr.getVariants().isEmpty()) {
                    out.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' has <Template> but no <Variant> entries.");
                } else {
                    // Template variants are held to the same non-blank host rule as spawn
                    // variants.
                    for (OreVariant v : tr.getVariants()) {
                        if (v == null) continue;
                        final java.util.List<String> hosts = v.getHosts();
                        boolean any = false;
                        if (hosts != null) {
                            for (String h : hosts) {
                                if (h != null && !h.trim().isEmpty()) { any = true; break; }
                            }
                        }
                        if (!any) {
                            out.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' template variant oreBlock='" + safe(v.getOreBlock()) + "' is missing <Host> blocks (required).");
                        }
                    }
                }
            }
        }

        return out;
    }

    /**
     * The digest has the form hexHash:oreCount:sourceCount. Because it rests on a 32-bit
     * String.hashCode, equal digests do not prove equal configs, but a change in ids, sources or
     * label almost always changes it.
     */
    private static String computeConfigLoadDigest(OreConfig config, String scanLabel) {
        if (config == null) {
            // A null config still yields a distinct value per scan label.
            return "null:" + scanLabel;
        }
        final java.util.List<String> oreIds = new java.util.ArrayList<>();
        for (OreDefinition od : config.getOres()) {
            // Definitions that are null or have no id are left out of both the hash and the count.
            if (od == null || od.getId() == null) continue;
            oreIds.add(od.getId());
        }
        // Sorting makes the digest independent of the order of ores and source files; duplicate
        // ids are kept and do count.
        java.util.Collections.sort(oreIds);

        final java.util.List<String> sources = new java.util.ArrayList<>(config.getSourceFiles());
        java.util.Collections.sort(sources);

        // The "||" separators keep the three parts apart. For example, ore ids "a" and "b" with no
        // sources and label L join to "a,b||||L".
        final String joined = String.join(",", oreIds) + "||" + String.join(",", sources) + "||" + scanLabel;
        // 32-bit hash as hex + counts for quick visual cueing.
        return Integer.toHexString(joined.hashCode()) + ":" + oreIds.size() + ":" + sources.size();
    }
}
