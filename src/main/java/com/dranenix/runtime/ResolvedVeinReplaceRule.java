/*
 * Holds a host-block-to-replacement rule after its block names have been resolved to numeric ids
 * and a BlockType, together with the biome, zone and category lists that decide where it applies.
 * tryResolve builds every instance from a VeinReplaceRule and a BlockIdCache, and returns null
 * when the rule cannot be resolved. matchesFilters and matchesFiltersIgnoreCategory then test a
 * biome name, zone directory name and category key against those lists. Every exclude list is
 * checked first, and a single hit rejects. Each non-empty include family must then find at least
 * one hit. The private static helpers supply underscore-segment, camel-case, prefix and
 * zoneN_tierM matching.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.dranenix.model.VeinReplaceRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Runtime representation of a host-ore replace/remap rule. */
public final class ResolvedVeinReplaceRule {
    /**
     * Never null: a null rule name is stored as the empty string. sourcePackId is treated the same
     * way, but oreDefinitionId is kept as given and may be null.
     */
    public final String name;
    public final String oreDefinitionId;
    public final String sourcePackId;
    public final int priority;
    /**
     * Instances come only from tryResolve, which rejects Integer.MIN_VALUE, so this never holds
     * that value.
     */
    public final int hostId;
    public final int replaceId;
    /**
     * Always non-null, because tryResolve returns null instead of building a rule when the
     * replacement type is missing.
     */
    public final BlockType replaceType;
    /**
     * chance and chanceRaw are copied unchanged from the source rule; nothing here clamps or
     * converts them.
     */
    public final double chance;
    public final double chanceRaw;
    /**
     * Always at least 1, because the constructor clamps it.
     */
    public final int maxVeinSize;
    public final boolean crustOnly;
    /**
     * Always at least 0, because the constructor clamps it.
     */
    public final int crustDepth;
    public final boolean excludeSurface;

    /**
     * The biome lists are fresh ArrayList copies made in tryResolve; they are public and can be
     * modified. Plain lists match by underscore segment, camel-case parts or exact name, and
     * prefix lists match by startsWith.
     */
    public final List<String> biomeIncludes;
    public final List<String> biomeExcludes;
    public final List<String> biomePrefixIncludes;
    public final List<String> biomePrefixExcludes;
    /**
     * Entries in the non-prefix zone lists may be zoneN_tierM patterns; other entries must equal
     * the zone name exactly.
     */
    public final List<String> zoneIncludes;
    public final List<String> zoneExcludes;
    public final List<String> zonePrefixIncludes;
    public final List<String> zonePrefixExcludes;
    /** Optional category filters. Null or empty means no category filtering. */
    public final List<String> categoryIncludes;
    /**
     * Each entry is compared with the category key after normalization by
     * ResolvedOre.normalizeCategoryQuery.
     */
    public final List<String> categoryExcludes;

    /**
     * Private; tryResolve is the only caller, and it runs only after both block ids have been
     * validated.
     */
    private ResolvedVeinReplaceRule(String name,
                                    String oreDefinitionId,
                                    String sourcePackId,
                                    int priority,
                                    int hostId,
                                    int replaceId,
                                    BlockType replaceType,
                                    double chance,
                                    double chanceRaw,
                                    int maxVeinSize,
                                    boolean crustOnly,
                                    int crustDepth,
                                    boolean excludeSurface,
                                    List<String> biomeIncludes,
                                    List<String> biomeExcludes,
                                    List<String> biomePrefixIncludes,
                                    List<String> biomePrefixExcludes,
                                    List<String> zoneIncludes,
                                    List<String> zoneExcludes,
                                    List<String> zonePrefixIncludes,
                                    List<String> zonePrefixExcludes,
                                    List<String> categoryIncludes,
                                    List<String> categoryExcludes) {
        this.name = name != null ? name : "";
        this.oreDefinitionId = oreDefinitionId;
        this.sourcePackId = sourcePackId != null ? sourcePackId : "";
        this.priority = priority;
        this.hostId = hostId;
        this.replaceId = replaceId;
        this.replaceType = replaceType;
        this.chance = chance;
        this.chanceRaw = chanceRaw;
        // For example, 0 or -3 becomes 1, and a crustDepth of -5 below becomes 0.
        this.maxVeinSize = Math.max(1, maxVeinSize);
        this.crustOnly = crustOnly;
        this.crustDepth = Math.max(0, crustDepth);
        this.excludeSurface = excludeSurface;

        this.biomeIncludes = biomeIncludes;
        this.biomeExcludes = biomeExcludes;
        this.biomePrefixIncludes = biomePrefixIncludes;
        this.biomePrefixExcludes = biomePrefixExcludes;
        this.zoneIncludes = zoneIncludes;
        this.zoneExcludes = zoneExcludes;
        this.zonePrefixIncludes = zonePrefixIncludes;
        this.zonePrefixExcludes = zonePrefixExcludes;
        this.categoryIncludes = categoryIncludes;
        this.categoryExcludes = categoryExcludes;
    }

    /** True when either the include or the exclude category list is non-empty. */
    public boolean hasCategoryFilters() {
        // Gives the same result as the hasCat flag in matchesFiltersInternal when categories are
        // not ignored.
        return (categoryIncludes != null && !categoryIncludes.isEmpty())
                || (categoryExcludes != null && !categoryExcludes.isEmpty());
    }

    /**
     * Evaluates remap gating against the rule's biome/zone/category filters.
     */
    public boolean matchesFilters(String biomeName, String zoneDirName, String categoryKeyLowercase) {
        // Uses all three filter families, with category included.
        return matchesFiltersInternal(biomeName, zoneDirName, categoryKeyLowercase, false);
    }

    /**
     * Same as {@link #matchesFilters} but ignores {@link #categoryIncludes} / {@link #categoryExcludes} (biome/zone only).
     */
    public boolean matchesFiltersIgnoreCategory(String biomeName, String zoneDirName, String categoryKeyLowercase) {
        // categoryKeyLowercase is accepted only for signature symmetry; with ignoreCategory set to
        // true, every category branch is skipped.
        return matchesFiltersInternal(biomeName, zoneDirName, categoryKeyLowercase, true);
    }

    /**
     * Works in fixed stages: detect which families are active, accept early if none are, normalize
     * the inputs, reject missing inputs that an include needs, run every exclude, then require a
     * hit in each active include family.
     */
    private boolean matchesFiltersInternal(String biomeName, String zoneDirName, String categoryKeyLowercase, boolean ignoreCategory) {
        boolean hasBiome = (biomeIncludes != null && !biomeIncludes.isEmpty())
                || (biomePrefixIncludes != null && !biomePrefixIncludes.isEmpty())
                || (biomeExcludes != null && !biomeExcludes.isEmpty())
                || (biomePrefixExcludes != null && !biomePrefixExcludes.isEmpty());
        boolean hasZone = (zoneIncludes != null && !zoneIncludes.isEmpty())
                || (zonePrefixIncludes != null && !zonePrefixIncludes.isEmpty())
                || (zoneExcludes != null && !zoneExcludes.isEmpty())
                || (zonePrefixExcludes != null && !zonePrefixExcludes.isEmpty());
        boolean hasCat = !ignoreCategory
                && ((categoryIncludes != null && !categoryIncludes.isEmpty())
                || (categoryExcludes != null && !categoryExcludes.isEmpty()));
        // With no active lists, or only category lists while categories are ignored, any input
        // passes, including null names.
        if (!hasBiome && !hasZone && !hasCat) return true;

        // Null inputs become "" and are trimmed and lowercased, so the helpers below never receive
        // null.
        String b = biomeName == null ? "" : biomeName.trim().toLowerCase(Locale.ROOT);
        String z = zoneDirName == null ? "" : zoneDirName.trim().toLowerCase(Locale.ROOT);
        // The key is lowercased again even though the parameter name says it is already lowercase.
        String cat = categoryKeyLowercase == null ? "" : categoryKeyLowercase.trim().toLowerCase(Locale.ROOT);

        boolean hasBiomeInclude = (biomeIncludes != null && !biomeIncludes.isEmpty())
                || (biomePrefixIncludes != null && !biomePrefixIncludes.isEmpty());
        boolean hasZoneInclude = (zoneIncludes != null && !zoneIncludes.isEmpty())
                || (zonePrefixIncludes != null && !zonePrefixIncludes.isEmpty());
        boolean hasCategoryInclude = !ignoreCategory && (categoryIncludes != null && !categoryIncludes.isEmpty());
        // A blank input fails only when its family has an include list. With excludes alone, a
        // blank name passes, because segment, prefix and equality checks against "" never hit a
        // non-empty entry.
        if (b.isBlank() && hasBiomeInclude) return false;
        if (z.isBlank() && hasZoneInclude) return false;
        if (!ignoreCategory && cat.isBlank() && hasCategoryInclude) return false;

        if (biomeExcludes != null) {
            for (String ex : biomeExcludes) {
                if (ex == null || ex.isBlank()) continue;
                String exN = ex.trim().toLowerCase(Locale.ROOT);
                // An entry containing underscores needs every part to be an underscore-bounded
                // segment of the biome, in any order. For example, "cold_forest" hits
                // "forest_cold_hills". A doubled underscore yields an empty part, which makes
                // nameHasAllSegments return false. continue skips the other checks for that entry.
                if (exN.indexOf('_') >= 0) {
                    String[] toks = exN.split("_");
                    if (nameHasAllSegments(b, toks)) return false;
                    continue;
                }
                // Spaces in the entry become underscores here. For example, "Snow Hills" is tested
                // as the segment "snow_hills".
                String tok = normalizeGenericToken(ex);
                if (!tok.isBlank() && nameHasSegment(b, tok)) return false;
                // The raw entry is passed rather than exN, because splitting needs the original
                // capitals. "DeepCave" becomes ["deep", "cave"] and hits "cave_deep". Single-part
                // results are left to the token check above.
                String[] camel = splitCamelSegments(ex);
                if (camel.length > 1 && nameHasAllSegments(b, camel)) return false;
                if (!exN.isEmpty() && b.equals(exN)) return false;
            }
        }
        if (biomePrefixExcludes != null) {
            for (String ex : biomePrefixExcludes) {
                if (ex == null || ex.isBlank()) continue;
                String exN = ex.trim().toLowerCase(Locale.ROOT);
                // Prefix entries ignore segment boundaries, so "des" excludes "desert".
                if (!exN.isEmpty() && b.startsWith(exN)) return false;
            }
        }
        if (zoneExcludes != null) {
            for (String ex : zoneExcludes) {
                if (ex == null || ex.isBlank()) continue;
                String exN = ex.trim().toLowerCase(Locale.ROOT);
                // A zoneN_tierM entry such as "zone2_tier3" excludes any zone that starts with
                // "zone2_" and ends with "_tier3", for example "zone2_caves_tier3". Any other
                // entry must equal the zone exactly.
                ZoneTier zt = parseZoneTierPattern(exN);
                if (zt != null) {
                    if (zoneMatchesPattern(z, zt)) return false;
                    continue;
                }
                if (!exN.isEmpty() && z.equals(exN)) return false;
            }
        }
        if (zonePrefixExcludes != null) {
            for (String ex : zonePrefixExcludes) {
                if (ex == null || ex.isBlank()) continue;
                String exN = ex.trim().toLowerCase(Locale.ROOT);
                if (!exN.isEmpty() && z.startsWith(exN)) return false;
            }
        }
        // Category excludes use exact equality after query normalization; there is no segment or
        // prefix matching here.
        if (!ignoreCategory && categoryExcludes != null) {
            for (String ex : categoryExcludes) {
                if (ex == null || ex.isBlank()) continue;
                if (categoryMatches(cat, ex)) return false;
            }
        }

        // The active include families combine with AND. For example, biomeIncludes ["forest"] plus
        // zoneIncludes ["zone1_tier1"] needs both to hit. Within one family, the plain list and
        // the prefix list combine with OR.
        if (hasBiomeInclude) {
            boolean ok = false;
            if (biomeIncludes != null) {
                for (String inc : biomeIncludes) {
                    if (inc == null || inc.isBlank()) continue;
                    String incN = inc.trim().toLowerCase(Locale.ROOT);
                    if (incN.indexOf('_') >= 0) {
                        String[] toks = incN.split("_");
                        if (nameHasAllSegments(b, toks)) {
                            ok = true;
                            break;
                        }
                        continue;
                    }
                    String tok = normalizeGenericToken(inc);
                    if (!tok.isBlank() && nameHasSegment(b, tok)) {
                        ok = true;
                        break;
                    }
                    String[] camel = splitCamelSegments(inc);
                    if (camel.length > 1 && nameHasAllSegments(b, camel)) {
                        ok = true;
                        break;
                    }
                    if (!incN.isEmpty() && b.equals(incN)) {
                        ok = true;
                        break;
                    }
                }
            }
            // The prefix list is consulted only when the plain list found no hit.
            if (!ok && biomePrefixIncludes != null) {
                for (String inc : biomePrefixIncludes) {
                    if (inc == null || inc.isBlank()) continue;
                    String incN = inc.trim().toLowerCase(Locale.ROOT);
                    if (!incN.isEmpty() && b.startsWith(incN)) {
                        ok = true;
                        break;
                    }
                }
            }
            if (!ok) return false;
        }
        if (hasZoneInclude) {
            boolean ok = false;
            if (zoneIncludes != null) {
                for (String inc : zoneIncludes) {
                    if (inc == null || inc.isBlank()) continue;
                    String incN = inc.trim().toLowerCase(Locale.ROOT);
                    ZoneTier zt = parseZoneTierPattern(incN);
                    if (zt != null) {
                        if (zoneMatchesPattern(z, zt)) {
                            ok = true;
                            break;
                        }
                        continue;
                    }
                    if (!incN.isEmpty() && z.equals(incN)) {
                        ok = true;
                        break;
                    }
                }
            }
            // The zone prefix list is likewise only a fallback after the plain zone list.
            if (!ok && zonePrefixIncludes != null) {
                for (String inc : zonePrefixIncludes) {
                    if (inc == null || inc.isBlank()) continue;
                    String incN = inc.trim().toLowerCase(Locale.ROOT);
                    if (!incN.isEmpty() && z.startsWith(incN)) {
                        ok = true;
                        break;
                    }
                }
            }
            if (!ok) return false;
        }
        if (!ignoreCategory && hasCategoryInclude) {
            boolean ok = false;
            if (categoryIncludes != null) {
                for (String inc : categoryIncludes) {
                    if (inc == null || inc.isBlank()) continue;
                    if (categoryMatches(cat, inc)) {
                        ok = true;
                        break;
                    }
                }
            }
            if (!ok) return false;
        }
        // Reached only when nothing was excluded and every active include family found a match.
        return true;
    }

    /**
     * Returns null for a null rule or cache, a blank host or replacement name, or names that are
     * equal ignoring case. It also returns null when either id comes back as Integer.MIN_VALUE, or
     * when no BlockType is found for the replacement.
     */
    public static ResolvedVeinReplaceRule tryResolve(VeinReplaceRule rule, BlockIdCache idCache, boolean debug) {
        if (rule == null || idCache == null) return null;
        String hostName = rule.getHostOre();
        String replName = rule.getReplaceWith();
        if (hostName == null || hostName.isBlank()) return null;
        if (replName == null || replName.isBlank()) return null;
        if (hostName.equalsIgnoreCase(replName)) return null;

        int hostId = idCache.getId(hostName.trim());
        int replId = idCache.getId(replName.trim());
        // The replacement has to resolve to both an id and a BlockType; the host needs only an id.
        BlockType replType = idCache.getType(replName.trim());

        if (hostId == Integer.MIN_VALUE) return null;
        if (replId == Integer.MIN_VALUE || replType == null) return null;

        double chance = rule.getChance();
        double chanceRaw = rule.getChanceRaw();

        // Each list is copied so that the resolved rule holds its own list instances. A null from
        // any of these getters would throw NullPointerException here.
        List<String> bi = new ArrayList<>(rule.getBiomeIncludes());
        List<String> be = new ArrayList<>(rule.getBiomeExcludes());
        List<String> bpi = new ArrayList<>(rule.getBiomePrefixIncludes());
        List<String> bpe = new ArrayList<>(rule.getBiomePrefixExcludes());
        List<String> zi = new ArrayList<>(rule.getZoneIncludes());
        List<String> ze = new ArrayList<>(rule.getZoneExcludes());
        List<String> zpi = new ArrayList<>(rule.getZonePrefixIncludes());
        List<String> zpe = new ArrayList<>(rule.getZonePrefixExcludes());
        List<String> ci = new ArrayList<>(rule.getCategoryIncludes());
        List<String> ce = new ArrayList<>(rule.getCategoryExcludes());

        return new ResolvedVeinReplaceRule(
                rule.getName(),
                rule.getOreDefinitionId(),
                rule.getSourcePackId(),
                rule.getPriority(),
                hostId,
                replId,
                replType,
                chance,
                chanceRaw,
                rule.getMaxVeinSize(),
                rule.isCrustOnly(),
                rule.getCrustDepth(),
                rule.isExcludeSurface(),
                bi,
                be,
                bpi,
                bpe,
                zi,
                ze,
                zpi,
                zpe,
                ci,
                ce
        );
    }

    /** True if {@code segmentLower} appears in {@code nameLower} as a _token (with _ boundaries). */
    private static boolean nameHasSegment(String nameLower, String segmentLower) {
        // A match must be bounded by the string start or end, or by '_'. For example, "snow" in
        // "snowy_snow_hills" fails at index 0 because 'y' follows it, and then succeeds at index
        // 6.
        if (nameLower == null || nameLower.isBlank()) return false;
        if (segmentLower == null || segmentLower.isBlank()) return false;
        if (nameLower.equals(segmentLower)) return true;

        int idx = nameLower.indexOf(segmentLower);
        while (idx >= 0) {
            boolean leftOk = (idx == 0) || (nameLower.charAt(idx - 1) == '_');
            int end = idx + segmentLower.length();
            boolean rightOk = (end == nameLower.length()) || (nameLower.charAt(end) == '_');
            if (leftOk && rightOk) return true;
            // The search restarts at idx + 1 rather than after the match, so overlapping
            // occurrences are still tried.
            idx = nameLower.indexOf(segmentLower, idx + 1);
        }
        return false;
    }

    /**
     * An empty array or any blank part returns false. Parts may appear in any order, and one
     * segment of the name may satisfy several parts.
     */
    private static boolean nameHasAllSegments(String nameLower, String[] segsLower) {
        if (nameLower == null) nameLower = "";
        if (segsLower == null || segsLower.length == 0) return false;
        for (String part : segsLower) {
            if (part == null || part.isBlank()) return false;
            String s = part.trim().toLowerCase(Locale.ROOT);
            if (s.isBlank()) return false;
            if (!nameHasSegment(nameLower, s)) return false;
        }
        return true;
    }

    /**
     * For example, "  Snow  Hills " becomes "snow  hills", then "snow__hills", and finally
     * "snow_hills".
     */
    private static String normalizeGenericToken(String raw) {
        if (raw == null) return "";
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isBlank()) return "";
        s = s.replace(' ', '_');
        return collapseUnderscores(s);
    }

    /**
     * Splits on '_' and before each uppercase letter after index 0, then lowercases each piece.
     * "IceCaveDeep" gives ["ice", "cave", "deep"], and "ABC" gives ["a", "b", "c"]. Spaces are not
     * treated as separators.
     */
    private static String[] splitCamelSegments(String raw) {
        if (raw == null) return new String[0];
        String s = raw.trim();
        if (s.isEmpty()) return new String[0];

        ArrayList<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '_') {
                if (cur.length() > 0) { out.add(cur.toString().toLowerCase(Locale.ROOT)); cur.setLength(0); }
                continue;
            }
            if (i > 0 && Character.isUpperCase(c) && cur.length() > 0) {
                out.add(cur.toString().toLowerCase(Locale.ROOT));
                cur.setLength(0);
            }
            cur.append(c);
        }
        if (cur.length() > 0) out.add(cur.toString().toLowerCase(Locale.ROOT));
        return out.toArray(new String[0]);
    }

    /**
     * Collapses runs of '_' to one and trims underscores from both ends. For example, "__a___b_"
     * becomes "a_b".
     */
    private static String collapseUnderscores(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        boolean prev = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '_') {
                if (!prev) {
                    sb.append('_');
                    prev = true;
                }
            } else {
                sb.append(c);
                prev = false;
            }
        }
        int start = 0;
        int end = sb.length();
        while (start < end && sb.charAt(start) == '_') start++;
        while (end > start && sb.charAt(end - 1) == '_') end--;
        return sb.substring(start, end);
    }

    /**
     * Holds the two integers parsed from a zoneN_tierM pattern.
     */
    private static final class ZoneTier {
        final int zone;
        final int tier;
        ZoneTier(int zone, int tier) { this.zone = zone; this.tier = tier; }
    }

    /**
     * Pattern format: zone{digits}_tier{digits}
     */
    private static ZoneTier parseZoneTierPattern(String rawLower) {
        if (rawLower == null) return null;
        String p = rawLower.trim().toLowerCase(Locale.ROOT);
        if (!p.startsWith("zone")) return null;

        // Index 4 is the position just after the "zone" prefix.
        int i = 4;
        int len = p.length();

        int zone = 0;
        int zDigits = 0;
        while (i < len) {
            char c = p.charAt(i);
            if (c < '0' || c > '9') break;
            zone = (zone * 10) + (c - '0');
            i++;
            zDigits++;
        }
        // Requires at least one zone digit followed immediately by '_'; "zone_tier1" and
        // "zone1tier1" both return null.
        if (zDigits == 0) return null;
        if (i >= len || p.charAt(i) != '_') return null;
        i++;

        // Requires at least one character after "tier", so "zone1_tier" is rejected before
        // regionMatches runs.
        if (i + 4 >= len) return null;
        if (!p.regionMatches(i, "tier", 0, 4)) return null;
        i += 4;

        int tier = 0;
        int tDigits = 0;
        while (i < len) {
            char c = p.charAt(i);
            if (c < '0' || c > '9') break;
            tier = (tier * 10) + (c - '0');
            i++;
            tDigits++;
        }
        if (tDigits == 0) return null;
        // Trailing characters reject the pattern. For example, "zone1_tier2x" is not treated as a
        // pattern, and the caller falls back to exact equality.
        if (i != len) return null;
        return new ZoneTier(zone, tier);
    }

    private static boolean zoneMatchesPattern(String zoneLower, ZoneTier zt) {
        if (zoneLower == null || zoneLower.isBlank() || zt == null) return false;
        // The prefix and suffix are rebuilt from the parsed integers, so leading zeros are
        // dropped. A pattern "zone02_tier1" looks for "zone2_" and therefore does not hit
        // "zone02_...".
        return zoneLower.startsWith("zone" + zt.zone + "_") && zoneLower.endsWith("_tier" + zt.tier);
    }

    /**
     * Category matching: exact match of the category key against the query normalized by
     * {@link ResolvedOre#normalizeCategoryQuery}.
     */
    private static boolean categoryMatches(String categoryKeyLower, String rawQuery) {
        // A null key is treated as "". A query that normalizes to blank never matches, even a
        // blank key.
        if (categoryKeyLower == null) categoryKeyLower = "";
        String q = ResolvedOre.normalizeCategoryQuery(rawQuery);
        if (q.isBlank()) return false;
        return categoryKeyLower.equals(q);
    }
}
