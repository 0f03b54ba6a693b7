/*
 * Holds four normalized string sets, exact and prefix, each for include and exclude, and answers
 * whether a biome key passes them. The add methods trim and lower-case their argument, and matches
 * applies the same normalization to the queried key, so comparison ignores case and surrounding
 * whitespace. Exclusions are checked before inclusions, and include rules only restrict once at
 * least one exists.
 */
package com.dranenix.model;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Biome filter used to decide whether a piece of generation is allowed in a
 * biome.
 *
 * <p>We intentionally support two styles:
 *
 * <ul>
 *   <li><b>Exact rules</b> (full key match, e.g. {@code mod:biome})
 *   <li><b>Prefix rules</b> (match any biome whose key starts with the prefix,
 *       e.g. {@code mod:morrowland} matches {@code mod:morrowland_water})
 * </ul>
 *
 * <p><b>Wildcard policy:</b> {@code *} is not treated as a wildcard.
 * <ul>
 *   <li>Use exact names for specific biomes.</li>
 *   <li>Use prefix rules instead of a trailing {@code *}.</li>
 * </ul>
 *
 * <p>Evaluation order:
 *
 * <ol>
 *   <li>If the biome matches any exclusion rule (exact/prefix) -> reject
 *   <li>If any include rules exist:
 *       <ul>
 *         <li>If the biome matches an include rule (exact/prefix) -> accept
 *         <li>Otherwise -> reject
 *       </ul>
 *   <li>Otherwise -> accept
 * </ol>
 *
 * <p>We support exclusions so a rule can be applied broadly and then selectively
 * removed.
 */
public final class BiomeFilter
{
    /**
     * Exact sets hold normalized full keys and are tested with one hash lookup; adding the same
     * key twice has no effect.
     */
    private final Set<String> includeExact = new HashSet<String>();
    private final Set<String> excludeExact = new HashSet<String>();

    /**
     * Prefix sets are scanned linearly with startsWith, so each call to matches costs time in
     * proportion to the number of prefixes.
     */
    private final Set<String> includePrefix = new HashSet<String>();
    private final Set<String> excludePrefix = new HashSet<String>();

    /* ==================== PUBLIC API ==================== */

    public void addIncludeExact(String biomeName) { includeExact.add(norm(biomeName)); }
    /**
     * Every add method goes through norm, which calls trim on the argument, so a null argument
     * throws NullPointerException.
     */
    public void addExcludeExact(String biomeName) { excludeExact.add(norm(biomeName)); }

    public void addIncludePrefix(String prefix) { includePrefix.add(norm(prefix)); }
    public void addExcludePrefix(String prefix) { excludePrefix.add(norm(prefix)); }

    /**
     * True if the filter has no effect (no include or exclude rules).
     * If true, callers may treat it as "disabled".
     */
    public boolean isEffectivelyDisabled()
    {
        // When this is true, matches returns true for every input, including null or blank keys,
        // because no include rule can fail and no exclusion can veto.
        return includeExact.isEmpty()
                && includePrefix.isEmpty()
                && excludeExact.isEmpty()
                && excludePrefix.isEmpty();
    }

    /**
     * Evaluate the filter.
     *
     * @param biomeName nullable biome registry key (ResourceLocation string)
     * @return true if allowed
     */
    public boolean matches(String biomeName)
    {
        // Computed before the null check because the answer for an unknown biome depends only on
        // whether include rules exist.
        boolean hasInclude = (!includeExact.isEmpty() || !includePrefix.isEmpty());
        // A null or blank key is never compared against exclusions: with only exclude rules it is
        // accepted, and with any include rule it is rejected.
        if (biomeName == null || biomeName.isBlank())
        {
            // Unknown biome: if include rules exist, unknown cannot satisfy them.
            return !hasInclude;
        }

        // Example: after addExcludePrefix(" Mod:Morrow ") the stored prefix is mod:morrow;
        // matches("MOD:morrowland_water") normalizes to mod:morrowland_water, which starts with
        // it, so the loop below returns false.
        final String b = norm(biomeName);

        // Rule 1: exclusions always veto.
        if (excludeExact.contains(b)) return false;
        for (String p : excludePrefix)
        {
            if (b.startsWith(p)) return false;
        }

        // Rule 2: if there are no include rules, remaining biomes are allowed.
        if (!hasInclude) return true;

        // Rule 3: include rules exist -> biome must match at least one exact include
        // OR one prefix include.
        if (includeExact.contains(b)) return true;
        for (String p : includePrefix)
        {
            if (b.startsWith(p)) return true;
        }

        return false;
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the default locale, so the same key normalizes
     * identically on every machine.
     */
    private static String norm(String s)
    {
        return s.trim().toLowerCase(Locale.ROOT);
    }
}
