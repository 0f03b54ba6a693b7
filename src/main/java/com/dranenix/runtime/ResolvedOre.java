/*
 * Places ore veins into one chunk by following a list of spawn rules, where each rule is paired
 * with variants that may replace given host blocks. Rules come in through addRule, and the
 * generateInChunk overloads all end in the package-private variant that walks them in order. For
 * each rule it applies the world policy, the biome, zone and category filters and the per-chunk
 * chance roll, then scales vein count and size by the multipliers. It then picks a start block,
 * preferring host blocks, and grows each vein by stamping small jittered spheres, replacing only
 * blocks that HostVariantMatcher accepts. ChunkBudget is checked at every stage to stop on time or
 * on placement count, InjectionCallbacks hears about each placement, and the static category
 * normalizers share one token rule with SpawnRule queries.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.dranenix.model.SpawnRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class ResolvedOre {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Optional env var override for setBlock() flags.
     * If unset or invalid, defaults to flags=541.
     * Accepts decimal or 0x... hex.
     */
    private static final int SETBLOCK_FLAGS = parseSetBlockFlags();

    /**
     * Runs once, at class initialisation, so changing the variable later has no effect on a
     * running process. A value with a "0x" or "0X" prefix is parsed as hex and anything else as
     * decimal, so "0x10" gives 16 and "12" gives 12. A blank value, an unparsable value or an
     * out-of-range value all fall back to the default.
     */
    private static int parseSetBlockFlags() {
        final int DEFAULT = 541;
        final String v = System.getenv("DRANENIX_SETBLOCK_FLAGS");
        if (v == null || v.isBlank()) return DEFAULT;
        try {
            String s = v.trim();
            if (s.startsWith("0x") || s.startsWith("0X")) {
                return Integer.parseInt(s.substring(2), 16);
            }
            return Integer.parseInt(s);
        } catch (Exception ignored) {
            return DEFAULT;
        }
    }

    // Limit debug spam.
    private static final AtomicInteger DEBUG_SUCCESS_BUDGET = new AtomicInteger(readDebugSuccessBudget());

    private static int readDebugSuccessBudget() {
        final String v = System.getenv("DRANENIX_DEBUG_SUCCESS_BUDGET");
        if (v == null || v.isBlank()) return 0;
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private final String oreId;
    private final String sourcePackId;
    /**
     * Kept in addRule order, which is also the order generateInChunk evaluates rules in and so the
     * order in which they consume random numbers.
     */
    private final List<ResolvedRule> rules = new ArrayList<>();
    private final boolean debug;


    /**
     * A null pack id is stored as "" so that diagnostics and getQualifiedOreKey never see null.
     * Rules start empty and are filled only through addRule.
     */
    public ResolvedOre(String oreId, String sourcePackId, BlockIdCache cache, BiomeResolver biomeResolver, boolean debug) {
        this.oreId = oreId;
        this.sourcePackId = sourcePackId != null ? sourcePackId : "";
        this.debug = debug;
    }

    public String getOreDefId() {
        return oreId;
    }

    /**
     * The pack id that registered this ore definition (used for diagnostics and qualified keys).
     */
    public String getSourcePackId() {
        return sourcePackId;
    }

    /**
     * Some ore ids may overlap across packs. Use this key for per-ore filtering/caching.
     */
    public String getQualifiedOreKey() {
        // Only the pack part is lowercased, and the id keeps its case after trimming. For example,
        // pack " Core " with id "Iron" gives "core||Iron". The "||" separator keeps pack "a" with
        // id "b" apart from other splits of the same characters.
        final String pack = sourcePackId == null ? "" : sourcePackId.trim().toLowerCase(Locale.ROOT);
        final String id = oreId == null ? "" : oreId.trim();
        return pack + "||" + id;
    }

    /**
     * True as soon as any rule's instance-world policy accepts the world, and false when there are
     * no rules at all.
     */
    public boolean isAllowedForWorld(String worldName, boolean ignoredInstanceWorld) {
        for (ResolvedRule rr : rules) {
            if (rr == null) continue;
            if (rr.matchesInstanceWorldPolicy(worldName, ignoredInstanceWorld)) return true;
        }
        return false;
    }

    /**
     * Collects the replacement block ids of every variant across all rules, with duplicates
     * removed by the set. The order of the returned array follows HashSet iteration, so callers
     * must not rely on it.
     */
    public int[] getOreBlockIds() {
        HashSet<Integer> ids = new HashSet<>();
        for (ResolvedRule rr : rules) {
            for (ResolvedVariant v : rr.variants) {
                ids.add(v.oreId);
            }
        }
        int[] out = new int[ids.size()];
        int i = 0;
        for (Integer id : ids) out[i++] = id;
        return out;
    }

    public void addRule(SpawnRule rule, List<ResolvedVariant> variants) {
        // A null rule, null variants or an empty variant list is dropped silently, so isEmpty can
        // stay true even after several addRule calls.
        if (rule == null || variants == null || variants.isEmpty()) return;
        rules.add(new ResolvedRule(rule, variants));
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    /**
     * Normalizes a biome category key from discovery/cache into the same token space used by
     * {@link SpawnRule#getCategoryIncludes()} / {@link SpawnRule#getCategoryExcludes()}.
     *
     * <p>Examples:
     * <ul>
     *   <li>"Desert" -> "desert"</li>
     *   <li>"Hot Surface" -> "hot_surface"</li>
     *   <li>"Zone1_Temperate_Mountain_Tier1" -> "temperate_mountain"</li>
     * </ul>
     */
    public static String normalizeCategoryKey(String discoveryKey) {
        // Key normalisation. The steps must stay identical to normalizeCategoryQuery, because
        // categoryMatches compares the two with a plain equals.
        if (discoveryKey == null) return "";
        String s = discoveryKey.trim().toLowerCase(Locale.ROOT);
        if (s.isBlank()) return "";

        // Normalize spaces to underscores first (for category query "hot surface" ...).
        s = s.replace(' ', '_');

        // Zone-prefixed cache keys: "zoneX_..." should drop the zone prefix (consistent with SpawnRule tokens).
        s = stripLeadingZoneNumber(s);

        // Drop a trailing "tier#" / "tier_#" suffix.
        s = stripTrailingTierNumber(s);
        // Collapsing comes last, so underscores left by the strips are also tidied. Tracing
        // "Zone1_Temperate_Mountain_Tier1": lowercase, then the zone strip gives
        // "temperate_mountain_tier1", then the tier strip cuts at the "_tier" start and gives
        // "temperate_mountain".
        return collapseUnderscores(s);
    }

    /**
     * Normalizes a spawn-rule category query the same way we normalize discovered category keys,
     * so users can type "Hot Surface", "Zone5_Desert" or "Desert_Tier1" and get "hot_surface" / "desert".
     *
     * <p>This removes only a leading "zoneN_" prefix and a trailing "tier" + number suffix.</p>
     */
    public static String normalizeCategoryQuery(String raw) {
        // The same pipeline as normalizeCategoryKey, so a query and a discovered key land in the
        // same token space. A null or blank query gives "", which categoryMatches treats as never
        // matching.
        if (raw == null) return "";
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isBlank()) return "";

        // Normalize spaces to underscores.
        s = s.replace(' ', '_');

        // Also support "zoneX_..." prefixes (common biome-id style) by dropping the zone prefix.
        s = stripLeadingZoneNumber(s);

        // Same drop rule for "Desert_Tier1" => "desert".
        s = stripTrailingTierNumber(s);
        return collapseUnderscores(s);
    }

    /**
     * Traces: "zone_12_desert" gives "desert" and "zone1_" gives "" (collapseUnderscores then
     * keeps it empty). "zone_desert" has no digits and "zone1biome" lacks the closing underscore,
     * so both come back unchanged.
     */
    private static String stripLeadingZoneNumber(String s) {
        if (s == null) return "";
        // Accept exactly "zoneN_" or "zone_N_" prefixes and strip them.
        // Examples: "zone1_temperate", "zone_1_temperate".
        if (!s.startsWith("zone")) return s;
        int len = s.length();
        int i = 4; // after "zone"
        if (i < len && s.charAt(i) == '_') i++;
        int digitsStart = i;
        while (i < len && Character.isDigit(s.charAt(i))) i++;
        // Counting digits from digitsStart, rather than from index 4, makes the optional
        // underscore not count as a digit.
        if (i == digitsStart) return s;          // no digits -> not a zone prefix we recognize
        if (i < len && s.charAt(i) == '_') {
            return s.substring(i + 1);
        }
        // If there's no trailing underscore, don't strip (ambiguous, e.g. "zone1biome").
        return s;
    }

    private static String stripTrailingTierNumber(String s) {
        if (s == null) return "";
        int len = s.length();
        // Strings shorter than six characters come back unchanged.
        if (len < 6) return s; // too short to have "*tier#" in a meaningful way

        // Parse trailing digits <num>
        int i = len - 1;
        int endDigits = i;
        while (i >= 0 && Character.isDigit(s.charAt(i))) i--;
        if (i == endDigits) return s; // no trailing digits

        // Allow an optional "_" separator before the number.
        if (i >= 0 && s.charAt(i) == '_') i--;

        // Require the token "tier" immediately before the separator: "tier1", "tier_1"
        if (i >= 3 && s.regionMatches(i - 3, "tier", 0, 4)) {
            int cut = (i - 3);
            // If the character before "tier" is an underscore, drop it too:
            // "zone1_temperate_mountain_tier1" -> "zone1_temperate_mountain"
            if (cut > 0 && s.charAt(cut - 1) == '_') cut--;
            return s.substring(0, cut);
        }

        return s;
    }

    /**
     * Runs of underscores shrink to one and edge underscores are removed, so "__hot__surface_"
     * gives "hot_surface". An input made only of underscores gives "".
     */
    private static String collapseUnderscores(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        boolean prevUnd = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '_') {
                if (!prevUnd) {
                    sb.append('_');
                    prevUnd = true;
                }
            } else {
                sb.append(c);
                prevUnd = false;
            }
        }
        // Trim leading/trailing underscores.
        int start = 0;
        int end = sb.length();
        while (start < end && sb.charAt(start) == '_') start++;
        while (end > start && sb.charAt(end - 1) == '_') end--;
        return sb.substring(start, end);
    }

    /**
     * Convenience overload with no world name, budget or callbacks. A null world name makes every
     * rule's instance policy return true, because the ignored-instance flag is false here.
     */
    public void generateInChunk(WorldChunk chunk, int baseX, int baseZ, String biomeName, String zoneName, String categoryKey, Random rand, int yCap) {
        generateInChunk(chunk, baseX, baseZ, biomeName, zoneName, categoryKey, null, false, rand, yCap, null, null, false, false);
    }

    public void generateInChunk(WorldChunk chunk, int baseX, int baseZ, String biomeName, String zoneName, String categoryKey, Random rand, int yCap, ChunkBudget budget) {
        generateInChunk(chunk, baseX, baseZ, biomeName, zoneName, categoryKey, null, false, rand, yCap, budget, null, false, false);
    }

    public void generateInChunk(WorldChunk chunk, int baseX, int baseZ, String biomeName, String zoneName, String categoryKey, String worldName, boolean ignoredInstanceWorld, Random rand, int yCap, ChunkBudget budget, InjectionCallbacks callbacks, boolean retrogenMode) {
        generateInChunk(chunk, baseX, baseZ, biomeName, zoneName, categoryKey, worldName, ignoredInstanceWorld, rand, yCap, budget, callbacks, retrogenMode, false);
    }

    public void generateInChunk(WorldChunk chunk, int baseX, int baseZ, String biomeName, String zoneName, String categoryKey, String worldName, boolean ignoredInstanceWorld, Random rand, int yCap, ChunkBudget budget, InjectionCallbacks callbacks, boolean retrogenMode, boolean forceExcludeSurface) {
        generateInChunk(chunk, baseX, baseZ, biomeName, zoneName, categoryKey, worldName, ignoredInstanceWorld, rand, yCap, budget, callbacks, retrogenMode, forceExcludeSurface, OreMultipliers.ONE, false);
    }

    /**
     * The full generation path; every public overload funnels into it. The outcome for a given
     * Random depends on the exact number and order of rand calls below, so reordering checks or
     * adding draws changes where ores land for the same sequence.
     */
    void generateInChunk(WorldChunk chunk, int baseX, int baseZ, String biomeName, String zoneName, String categoryKey, String worldName, boolean ignoredInstanceWorld, Random rand, int yCap, ChunkBudget budget, InjectionCallbacks callbacks, boolean retrogenMode, boolean forceExcludeSurface, OreMultipliers.Factors factors, boolean extraPass) {
        if (chunk == null || rand == null) return;
        // A zero vein or size factor returns before any random number is drawn.
        if (factors.veins() == 0.0 || factors.size() == 0.0) return;

        final boolean categoryMissing = (categoryKey == null || categoryKey.trim().isEmpty());
        // Built lazily, at most once per call, and shared by every later rule that needs surface
        // checks.
        int[] surfaceHeights = null;

        for (ResolvedRule rr : rules) {
            if (budget != null && budget.shouldStop()) return;
            if (!rr.matchesInstanceWorldPolicy(worldName, ignoredInstanceWorld)) continue;
            boolean match = rr.matchesFilters(biomeName, zoneName, categoryKey);
            // When the chunk has no category key, a rule with category filters is retried with
            // category includes and excludes both ignored. Biome and zone filters still apply in
            // the retry.
            if (!match && categoryMissing && rr.hasCategoryFilters()) {
                match = rr.matchesFiltersIgnoreCategory(biomeName, zoneName, categoryKey);
            }
            if (!match) continue;
            // In an extra pass no roll is drawn, and any rule with a positive chance proceeds. In
            // a normal pass one nextDouble is drawn, and because nextDouble is below 1.0 a chance
            // of 1.0 or more always passes.
            if (extraPass ? rr.chancePerChunk <= 0.0 : rand.nextDouble() > rr.chancePerChunk) continue;

            // forceExcludeSurface comes from the caller and applies to every rule, while the crust
            // and exclude settings are per rule.
            final boolean requiresSurfaceRules = rr.crustOnly || rr.excludeSurface || forceExcludeSurface;
            if (requiresSurfaceRules && surfaceHeights == null) {
                surfaceHeights = buildSurfaceHeights(chunk);
            }

            // The rule's random vein count is scaled by the vein factor, and the scaling itself
            // may draw from rand. A result of zero or less skips the rule without touching the
            // chunk.
            int veins = OreMultipliers.scale(rr.randomVeins(rand), factors.veins(), rand);
            if (veins <= 0) continue;
            int blocksPlaced = 0;
            int veinsPlaced = 0;

            for (int i = 0; i < veins; i++) {
                if (budget != null && budget.shouldStop()) break;
                int size = OreMultipliers.scale(rr.randomVeinSize(rand), factors.size(), rand);
                // A size of zero skips the vein. A negative size still goes through the start
                // search, but generateVeinInChunk returns 0 for it.
                if (size == 0) continue;

                // Each start attempt costs two nextInt calls, a Y roll and possibly a budget block
                // check plus a matcher roll, so the cap bounds that cost per vein.
                final int maxStartTries = 8;
                int placed = 0;

                // Try to find a host-compatible start block to avoid wasting a vein.
                int startX = -1;
                int startY = -1;
                int startZ = -1;

                for (int st = 0; st < maxStartTries; st++) {
                    if (budget != null && budget.shouldStop()) break;
                    int x = rand.nextInt(32);
                    int z = rand.nextInt(32);
                    int y = rr.randomY(rand, yCap);
                    if (isHostStart(chunk, x, y, z, rand, rr.matcher, yCap, budget, surfaceHeights, rr.crustOnly, rr.crustDepth, rr.excludeSurface, forceExcludeSurface)) {
                        startX = x;
                        startY = y;
                        startZ = z;
                        break;
                    }
                }

                // The fallback start is not checked against the host. Blocks are still tested one
                // by one in generateVeinInChunk, so the vein places something only where its
                // sphere reaches accepted hosts.
                if (startX < 0) {
                    // Fallback: no host block found, use a random start.
                    startX = rand.nextInt(32);
                    startZ = rand.nextInt(32);
                    startY = rr.randomY(rand, yCap);
                }

                placed = generateVeinInChunk(chunk, baseX, baseZ, startX, startY, startZ, size, rand, rr.matcher, yCap, budget, this.oreId, this.sourcePackId, callbacks, retrogenMode, surfaceHeights, rr.crustOnly, rr.crustDepth, rr.excludeSurface, forceExcludeSurface);
                // Only veins that actually replaced at least one block count toward the debug
                // totals.
                if (placed > 0) {
                    blocksPlaced += placed;
                    veinsPlaced++;
                }
            }

            // Short-circuit order matters here: the shared budget is decremented only when debug
            // is on and this rule placed veins.
            if (debug && veinsPlaced > 0 && DEBUG_SUCCESS_BUDGET.getAndDecrement() > 0) {
                LOGGER.atInfo().log("[%s] Generated %d veins (%d blocks) in chunk [%d, %d] biome=%s zone=%s category=%s",
                        oreId, veinsPlaced, blocksPlaced, chunk.getX(), chunk.getZ(), String.valueOf(biomeName), String.valueOf(zoneName), String.valueOf(categoryKey));
            }
        }
    }

    /**
     * Precomputed offset tables, each entry being {dx, dy, dz, squared distance}. Radius 1 yields
     * 7 entries, the centre plus the six face neighbours. Radius 2 yields 33 entries: 1 at d2=0, 6
     * at d2=1, 12 at d2=2, 8 at d2=3 and 6 at d2=4.
     */
    private static final int[][] OFFSETS_R1 = buildSphereOffsets(1);
    private static final int[][] OFFSETS_R2 = buildSphereOffsets(2);

    /**
     * Keeps every integer offset in the cube [-r, r]³ whose squared distance is at most r²,
     * visiting x, then y, then z. Because of that fixed order, the per-offset random draws in
     * generateVeinInChunk always happen in the same sequence.
     */
    private static int[][] buildSphereOffsets(int r) {
        ArrayList<int[]> out = new ArrayList<>();
        int rr = r * r;
        for (int ox = -r; ox <= r; ox++) {
            for (int oy = -r; oy <= r; oy++) {
                for (int oz = -r; oz <= r; oz++) {
                    int d2 = ox * ox + oy * oy + oz * oz;
                    if (d2 <= rr) {
                        // store dx,dy,dz,dist2
                        out.add(new int[]{ox, oy, oz, d2});
                    }
                }
            }
        }
        return out.toArray(new int[0][]);
    }

    /**
     * Applies the same Y range, local X/Z range and surface rules as vein placement, so an
     * accepted start is a block the vein could really replace. A budget check that reports a stop,
     * or any read failure, counts as "not a host".
     */
    private static boolean isHostStart(WorldChunk chunk, int x, int y, int z, Random rand,
                                      HostVariantMatcher matcher, int yCap,
                                      ChunkBudget budget, int[] surfaceHeights,
                                      boolean crustOnly, int crustDepth,
                                      boolean excludeSurface, boolean forceExcludeSurface) {
        if (chunk == null || matcher == null || rand == null) return false;
        // The upper Y bound is 310, lowered by a positive yCap. A yCap of zero or less means no
        // extra cap.
        int effectiveMaxY = (yCap > 0) ? Math.min(310, yCap) : 310;
        if (y < 1 || y > effectiveMaxY) return false;
        if (x < 0 || x >= 32 || z < 0 || z >= 32) return false;
        if (!passesSurfaceRules(x, y, z, surfaceHeights, crustOnly, crustDepth, excludeSurface, forceExcludeSurface)) return false;
        try {
            if (budget != null && budget.onBlockCheck()) return false;
            int existingId = ChunkAccess.getBlock(chunk, x, y, z);
            // The matcher also rolls the variant chance, so a true host block can fail as a start
            // if that roll misses, and each test consumes random numbers.
            return matcher.match(existingId, rand) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns the number of blocks replaced. It returns early with the count so far when time runs
     * out, when a block check reports a stop, or when the budget refuses further placements.
     */
    private static int generateVeinInChunk(WorldChunk chunk, int baseX, int baseZ,
                                         int startX, int startY, int startZ,
                                         int veinSize, Random rand, HostVariantMatcher matcher,
                                         int yCap, ChunkBudget budget,
                                         String oreDefId, String sourcePackId, InjectionCallbacks callbacks, boolean retrogenMode,
                                         int[] surfaceHeights, boolean crustOnly, int crustDepth,
                                         boolean excludeSurface, boolean forceExcludeSurface) {
        int placed = 0;

        if (chunk == null || rand == null || matcher == null || veinSize <= 0) return 0;
        if (budget != null && budget.shouldStop()) return 0;

        // Ores should never place at Y=0 (or below); yCap optionally lowers the top.
        int effectiveMaxY = (yCap > 0) ? Math.min(310, yCap) : 310;

        for (int i = 0; i < veinSize; i++) {
            if (budget != null && budget.shouldStopByTime()) break;
            // t runs from 0 toward 1 across the vein, and step 0 is centred exactly on the start.
            float t = (float) i / (float) veinSize;
            float a = rand.nextFloat() * (float) Math.PI * 2.0f;
            float b = rand.nextFloat() * (float) Math.PI * 2.0f;

            // Each term stays below 2 in magnitude because t < 1, and the int cast truncates
            // toward zero, so dx, dy and dz are always -1, 0 or 1. For example, with veinSize 4,
            // step 3 has t = 0.75, so the magnitude is at most 1.5 and truncates to 1. Vein
            // centres therefore stay within one block of the start.
            int dx = (int) (Math.cos(a) * t * 2.0);
            int dy = (int) (Math.sin(a) * Math.cos(b) * t * 2.0);
            int dz = (int) (Math.sin(b) * t * 2.0);

            int cx = startX + dx;
            int cy = startY + dy;
            int cz = startZ + dz;

            // Adaptive smoothing: keep default thin, but allow optional thickness=2 via env.
            int r = 1;
            // Read on every step. Values of 2 or more select radius 2, and anything else,
            // including an unparsable value, keeps radius 1.
            try {
                String thickness = System.getenv("DRANENIX_VEIN_THICKNESS");
                if (thickness != null && !thickness.isBlank()) {
                    int thicknessValue = Integer.parseInt(thickness.trim());
                    if (thicknessValue >= 2) r = 2;
                }
            } catch (Exception ignored) {
            }
            int[][] offsets = (r == 1) ? OFFSETS_R1 : OFFSETS_R2;

            for (int[] o : offsets) {
                if (budget != null && budget.shouldStopByTime()) return placed;
                int dist2 = o[3];
                // Smooth ellipsoid: jitter radius threshold to avoid perfectly round pockets
                // Base radius ~1 for thickness=1, ~2 for thickness=2.
                final float base = (r == 1) ? 0.60f : 0.50f;
                // One nextFloat is drawn per offset. With r = 1, thr lies in [0.6, 1.1), so the
                // centre always passes and each face neighbour passes only when the roll is at
                // least 0.8, about 20%. With r = 2, thr lies in [1.0, 2.0), so d2=1 always passes,
                // d2=2 passes about 59% of the time, d2=3 about 27%, and d2=4 never passes because
                // thr² < 4.
                final float thr = r * (base + rand.nextFloat() * 0.50f); // [base..base+0.5)
                final float thr2 = thr * thr;
                if (dist2 > thr2) continue;

                int x = cx + o[0];
                int y = cy + o[1];
                int z = cz + o[2];

                // Keep inside chunk + never generate below Y=1
                // Strict: do not generate ore at Y=0 (configurable cap).
                if (y < 1 || y > effectiveMaxY) continue;
                // Blocks that would fall outside local 0..31 are dropped rather than written into
                // a neighbouring chunk, so veins started near an edge come out clipped.
                if (x < 0 || x >= 32 || z < 0 || z >= 32) continue;
                if (!passesSurfaceRules(x, y, z, surfaceHeights, crustOnly, crustDepth, excludeSurface, forceExcludeSurface)) continue;

                // Host-only injection: only replace blocks matching the per-host variant list
                int existingId;
                try {
                    // A budget that reports a stop on a block check ends the whole vein, not just
                    // this offset.
                    if (budget != null && budget.onBlockCheck()) return placed;
                    existingId = ChunkAccess.getBlock(chunk, x, y, z);
                } catch (Exception ignored) {
                    continue;
                }
                // Returns null when the existing block is not a host of this rule, or when the
                // variant chance roll fails.
                ResolvedVariant match = matcher.match(existingId, rand);
                if (match == null) continue;

                int worldX = baseX + x;
                int worldZ = baseZ + z;

                // Retrogen skips are checked in world coordinates, and only when retrogenMode is
                // on and callbacks are present.
                if (retrogenMode && callbacks != null && callbacks.shouldSkipRetrogenAt(chunk, worldX, y, worldZ)) {
                    continue;
                }

                try {
                    // With no budget every placement is allowed. Once canPlace refuses, the vein
                    // ends immediately with its count so far.
                    if (budget == null || budget.canPlace()) {
                        // Only a true result from setBlock counts as a placement. A false result
                        // or an exception leaves placed, the budget and the callbacks untouched.
                        if (ChunkAccess.setBlock(chunk, x, y, z, match.oreId, match.oreType, 0, 0, SETBLOCK_FLAGS)) {
                            placed++;
                            if (budget != null) budget.onPlaced();
                            if (callbacks != null) {
                                // The callback gets the ore definition id, the pack, world
                                // coordinates and both the new block id and the replaced one.
                                callbacks.onPlaced(chunk, oreDefId, sourcePackId, worldX, y, worldZ, match.oreId, existingId);
                            }
                        }
                    } else {
                        return placed;
                    }
                } catch (Exception ignored) {
                }
            }
        }

        return placed;
    }

    /**
     * Builds a 32×32 table of surface heights, indexed as z*32+x through (z << 5) | x, so x=3, z=2
     * lands at index 67. Heights are clamped to 0..310, and a failed read leaves 0.
     */
    private static int[] buildSurfaceHeights(WorldChunk chunk) {
        int[] out = new int[32 * 32];
        if (chunk == null) return out;
        for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) {
                int h = 0;
                try {
                    h = ChunkAccess.getHeight(chunk, x, z);
                } catch (Throwable ignored) {
                }
                if (h < 0) h = 0;
                if (h > 310) h = 310;
                out[(z << 5) | x] = h;
            }
        }
        return out;
    }

    /**
     * depth is the surface height minus y. With surface 64 and crustDepth 5: excludeSurface alone
     * allows y ≤ 63; crustOnly alone allows y 59..64; both together allow y 59..63. A negative
     * crustDepth acts as 0, so crustOnly with exclusion then accepts nothing, since minDepth 1
     * exceeds maxDepth 0.
     */
    private static boolean passesSurfaceRules(int x, int y, int z, int[] surfaceHeights,
                                              boolean crustOnly, int crustDepth,
                                              boolean excludeSurface, boolean forceExcludeSurface) {
        boolean enforceExcludeSurface = excludeSurface || forceExcludeSurface;
        if (!crustOnly && !enforceExcludeSurface) return true;
        // A null table lets the block pass. generateInChunk builds the table whenever crustOnly,
        // excludeSurface or forceExcludeSurface is set.
        if (surfaceHeights == null) return true;
        if (x < 0 || x >= 32 || z < 0 || z >= 32) return false;
        int surfaceY = surfaceHeights[(z << 5) | x];
        int depth = surfaceY - y;
        if (enforceExcludeSurface && depth <= 0) return false;
        if (crustOnly) {
            int minDepth = enforceExcludeSurface ? 1 : 0;
            int maxDepth = Math.max(0, crustDepth);
            return depth >= minDepth && depth <= maxDepth;
        }
        return true;
    }

    /**
     * Maps host block ids (sorted for binary search) to the variants that may replace them.
     */
    private static final class HostVariantMatcher {
        /**
         * Parallel arrays: the variants at index i are those that may replace host id
         * hostIdsSorted[i]. The ids must stay ascending for Arrays.binarySearch in match.
         */
        private final int[] hostIdsSorted;
        private final ResolvedVariant[][] variantsByHostSorted;

        private HostVariantMatcher(int[] hostIdsSorted, ResolvedVariant[][] variantsByHostSorted) {
            this.hostIdsSorted = hostIdsSorted;
            this.variantsByHostSorted = variantsByHostSorted;
        }

        /**
         * Skips variants that are null, have no host ids or have a chance of zero or less, and
         * skips host id Integer.MIN_VALUE, which match also rejects. Within one host, variants
         * keep their input-list order, which fixes their cumulative-chance order. A variant that
         * lists the same host twice appears twice under it.
         */
        static HostVariantMatcher build(List<ResolvedVariant> variants) {
            if (variants == null || variants.isEmpty()) {
                return new HostVariantMatcher(new int[0], new ResolvedVariant[0][]);
            }
            HashMap<Integer, ArrayList<ResolvedVariant>> byHost = new HashMap<>();
            for (ResolvedVariant v : variants) {
                if (v == null || v.hostIds == null || v.chance <= 0.0) continue;
                for (int hid : v.hostIds) {
                    if (hid == Integer.MIN_VALUE) continue;
                    byHost.computeIfAbsent(hid, k -> new ArrayList<>()).add(v);
                }
            }
            if (byHost.isEmpty()) {
                return new HostVariantMatcher(new int[0], new ResolvedVariant[0][]);
            }
            int n = byHost.size();
            int[] keys = new int[n];
            ResolvedVariant[][] vals = new ResolvedVariant[n][];
            int i = 0;
            for (Map.Entry<Integer, ArrayList<ResolvedVariant>> e : byHost.entrySet()) {
                keys[i] = e.getKey();
                vals[i] = e.getValue().toArray(new ResolvedVariant[0]);
                i++;
            }
            // Insertion sort by host id, keeping the variant arrays aligned.
            for (int a = 1; a < n; a++) {
                int k = keys[a];
                ResolvedVariant[] vv = vals[a];
                int j = a - 1;
                while (j >= 0 && keys[j] > k) {
                    keys[j + 1] = keys[j];
                    vals[j + 1] = vals[j];
                    j--;
                }
                keys[j + 1] = k;
                vals[j + 1] = vv;
            }
            return new HostVariantMatcher(keys, vals);
        }

        /**
         * Finds the host's variant list by binary search. A single variant with chance 1.0 or more
         * is returned without a roll; otherwise one nextDouble decides.
         */
        ResolvedVariant match(int existingId, Random rand) {
            if (existingId == Integer.MIN_VALUE) return null;
            if (rand == null) return null;
            int idx = Arrays.binarySearch(hostIdsSorted, existingId);
            if (idx < 0) return null;
            ResolvedVariant[] opts = variantsByHostSorted[idx];
            if (opts == null || opts.length == 0) return null;
            if (opts.length == 1) {
                ResolvedVariant v = opts[0];
                if (v == null) return null;
                if (v.chance >= 1.0) return v;
                return rand.nextDouble() <= v.chance ? v : null;
            }
            // Several variants share this host: pick one by cumulative chance.
            double roll = rand.nextDouble();
            double acc = 0.0;
            for (ResolvedVariant v : opts) {
                if (v == null || v.chance <= 0.0) continue;
                acc += v.chance;
                if (roll < acc) return v;
            }
            return null;
        }
    }

    /**
     * One rule + its resolved variants.
     */
    private static final class ResolvedRule {
        /**
         * Snapshot of one SpawnRule's numbers and filter lists. The lists are copied into new
         * ArrayLists at construction, so later edits to the rule's own lists do not affect
         * generation.
         */
        final String name;
        final double chancePerChunk;
        final int minY;
        final int maxY;

        final int veinsMin;
        final int veinsMax;
        final int veinSizeMin;
        final int veinSizeMax;
        final boolean crustOnly;
        final int crustDepth;
        final boolean excludeSurface;

        final List<String> biomeIncludes;
        final List<String> biomeExcludes;
        final List<String> biomePrefixIncludes;
        final List<String> biomePrefixExcludes;

        final List<String> zoneIncludes;
        final List<String> zoneExcludes;
        final List<String> zonePrefixIncludes;
        final List<String> zonePrefixExcludes;

        final List<String> categoryIncludes;
        final List<String> categoryExcludes;
        final boolean includeSpecificInstanceWorldInjection;
        final List<String> instanceIncludes;
        final List<String> instanceExcludes;

        final List<ResolvedVariant> variants;
        /**
         * Built once from the variants so that each block test is a binary search instead of a
         * scan of every variant.
         */
        final HostVariantMatcher matcher;

        ResolvedRule(SpawnRule r, List<ResolvedVariant> variants) {
            this.name = r.getName();
            this.chancePerChunk = r.getChancePerChunk();
            this.minY = r.getMinY();
            this.maxY = r.getMaxY();
            this.veinsMin = r.getVeinsMin();
            this.veinsMax = r.getVeinsMax();
            this.veinSizeMin = r.getVeinSizeMin();
            this.veinSizeMax = r.getVeinSizeMax();
            this.crustOnly = r.isCrustOnly();
            this.crustDepth = r.getCrustDepth();
            this.excludeSurface = r.isExcludeSurface();

            this.biomeIncludes = new ArrayList<>(r.getBiomeIncludes());
            this.biomeExcludes = new ArrayList<>(r.getBiomeExcludes());
            this.biomePrefixIncludes = new ArrayList<>(r.getBiomePrefixIncludes());
            this.biomePrefixExcludes = new ArrayList<>(r.getBiomePrefixExcludes());

            this.zoneIncludes = new ArrayList<>(r.getZoneIncludes());
            this.zoneExcludes = new ArrayList<>(r.getZoneExcludes());
            this.zonePrefixIncludes = new ArrayList<>(r.getZonePrefixIncludes());
            this.zonePrefixExcludes = new ArrayList<>(r.getZonePrefixExcludes());

            this.categoryIncludes = new ArrayList<>(r.getCategoryIncludes());
            this.categoryExcludes = new ArrayList<>(r.getCategoryExcludes());

            this.includeSpecificInstanceWorldInjection = r.isIncludeSpecificInstanceWorldInjection();

            this.instanceIncludes = new ArrayList<>(r.getInstanceIncludes());
            this.instanceExcludes = new ArrayList<>(r.getInstanceExcludes());

            this.variants = variants;
            this.matcher = HostVariantMatcher.build(variants);
        }

        /**
         * Covers only the biome, zone and category lists. Instance-world lists are handled
         * separately by matchesInstanceWorldPolicy.
         */
        boolean hasFilters() {
            return !biomeIncludes.isEmpty() || !biomeExcludes.isEmpty()
                    || !biomePrefixIncludes.isEmpty() || !biomePrefixExcludes.isEmpty()
                    || !zoneIncludes.isEmpty() || !zoneExcludes.isEmpty()
                    || !zonePrefixIncludes.isEmpty() || !zonePrefixExcludes.isEmpty()
                    || !categoryIncludes.isEmpty() || !categoryExcludes.isEmpty();
        }

        /**
         * Returns "" for tokens containing underscores, because callers already handle those as
         * multi-segment tokens. Otherwise it keeps the last run of a–z letters and folds a few
         * plurals and spellings. For example, "dunes1" gives "dunes", "Mountains" gives
         * "mountain", "x2y" gives "y", and digits alone give "".
         */
        private static String normalizeGenericToken(String raw) {
            if (raw == null) return "";
            String s = raw.trim().toLowerCase(Locale.ROOT);
            if (s.isBlank()) return "";
            // If the string already contains underscores, treat it as an explicit multi-segment token.
            // (We only use this helper for single-token normalization.)
            if (s.indexOf('_') >= 0) return "";
            // Keep only the last run of letters (e.g. "dunes1" -> "dunes")
            int end = s.length() - 1;
            while (end >= 0 && !isAsciiLetter(s.charAt(end))) end--;
            if (end < 0) return "";
            int start = end;
            while (start >= 0 && isAsciiLetter(s.charAt(start))) start--;
            s = s.substring(start + 1, end + 1);
            // Minimal singular/aliases
            if (s.equals("tempreate")) s = "temperate";
            if (s.equals("mountains")) s = "mountain";
            if (s.equals("forests")) s = "forest";
            if (s.equals("lakes")) s = "lake";
            if (s.equals("beaches")) s = "beach";
            if (s.equals("trenches")) s = "trench";
            return s;
        }

        private static boolean isAsciiLetter(char c) {
            // Only lowercase ASCII counts, which is enough because callers lowercase first. Any
            // other letter acts as a separator.
            return (c >= 'a' && c <= 'z');
        }

        /**
         * Splits at lowercase-to-uppercase transitions and at non-letters, then lowercases each
         * piece. "ForestBaseMountain" gives forest, base, mountain. "beachfront" and "HOTDesert"
         * each form one segment (an uppercase letter after an uppercase letter does not split), so
         * both return an empty array.
         */
        private static String[] splitCamelSegments(String raw) {
            if (raw == null) return new String[0];
            String s = raw.trim();
            if (s.isBlank()) return new String[0];
            // Only apply camel-splitting if there are no underscores (user intends compound or multiple tokens).
            if (s.indexOf('_') >= 0) return new String[0];
            List<String> out = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            char prev = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (!Character.isLetter(c)) {
                    if (cur.length() > 0) {
                        out.add(cur.toString().toLowerCase(Locale.ROOT));
                        cur.setLength(0);
                    }
                    prev = 0;
                    continue;
                }
                if (cur.length() > 0 && Character.isUpperCase(c) && Character.isLowerCase(prev)) {
                    out.add(cur.toString().toLowerCase(Locale.ROOT));
                    cur.setLength(0);
                }
                cur.append(c);
                prev = c;
            }
            if (cur.length() > 0) out.add(cur.toString().toLowerCase(Locale.ROOT));
            // Only return multi-segment splits; keep compounds like "beachfront" unchanged.
            if (out.size() <= 1) return new String[0];
            return out.toArray(new String[0]);
        }


        /**
         * Matches the whole name or one complete underscore-separated segment, so "forest" matches
         * "temperate_forest" but not "rainforest".
         */
        private static boolean nameHasSegment(String nameLower, String tokenLower) {
            if (nameLower == null || nameLower.isBlank() || tokenLower == null || tokenLower.isBlank()) return false;
            if (nameLower.equals(tokenLower)) return true;
            String[] segs = nameLower.split("_");
            for (String seg : segs) {
                if (seg != null && !seg.isBlank() && seg.equals(tokenLower)) return true;
            }
            return false;
        }

        /**
         * Every non-blank token must be some segment of the name, in any order, so
         * "mountain_temperate" matches "temperate_mountain_tier1". Blank tokens from doubled
         * underscores are skipped.
         */
        private static boolean nameHasAllSegments(String nameLower, String[] tokensLower) {
            if (nameLower == null || nameLower.isBlank() || tokensLower == null || tokensLower.length == 0) return false;
            for (String t : tokensLower) {
                if (t == null) continue;
                String tok = t.trim();
                if (tok.isEmpty()) continue;
                if (!nameHasSegment(nameLower, tok)) return false;
            }
            return true;
        }

        private static final class ZoneTier {
            final int zone;
            final int tier;
            ZoneTier(int zone, int tier) {
                this.zone = zone;
                this.tier = tier;
            }
        }

        /**
         * Grammar: "zone", optional "_", digits, optional "_", "tier", optional "_", digits, end
         * of string. "zone_2_tier_3" and "zone2tier3" both give zone 2, tier 3, while
         * "zone2_desert" gives null. Leading zeros vanish in the number, so "zone02_tier1" gives
         * zone 2.
         */
        private static ZoneTier parseZoneTierPattern(String patternLower) {
            if (patternLower == null) return null;
            String p = patternLower.trim().toLowerCase(Locale.ROOT);
            if (p.isEmpty()) return null;
            // Accept "zoneN_tierM" and "zone_N_tier_M" / "zone_N_tierM" etc.
            if (!p.startsWith("zone")) return null;
            int len = p.length();
            int i = 4; // after "zone"
            if (i < len && p.charAt(i) == '_') i++;

            int zone = 0;
            int zDigits = 0;
            while (i < len) {
                char c = p.charAt(i);
                if (c < '0' || c > '9') break;
                zone = zone * 10 + (c - '0');
                i++;
                zDigits++;
            }
            if (zDigits == 0) return null;

            if (i < len && p.charAt(i) == '_') i++;
            if (!(i + 4 <= len) || !p.startsWith("tier", i)) return null;
            i += 4;
            if (i < len && p.charAt(i) == '_') i++;

            int tier = 0;
            int tDigits = 0;
            while (i < len) {
                char c = p.charAt(i);
                if (c < '0' || c > '9') break;
                tier = tier * 10 + (c - '0');
                i++;
                tDigits++;
            }
            if (tDigits == 0) return null;
            if (i != len) return null; // disallow garbage suffixes

            return new ZoneTier(zone, tier);
        }

        /**
         * Only the start and end are checked, so "zone2_tier3" matches "zone2_mountains_tier3" and
         * any other middle part.
         */
        private static boolean zoneMatchesPattern(String zoneLower, ZoneTier zt) {
            if (zoneLower == null || zoneLower.isBlank() || zt == null) return false;
            // Matches zone names of the form "zoneN_..._tierM".
            return zoneLower.startsWith("zone" + zt.zone + "_")
                    && zoneLower.endsWith("_tier" + zt.tier);
        }

        /**
         * The key is only trimmed and lowercased upstream, while the query goes through
         * normalizeCategoryQuery. A match therefore needs a key that is already in normalized
         * form.
         */
        private static boolean categoryMatches(String categoryKeyLower, String rawQuery) {
            if (categoryKeyLower == null) categoryKeyLower = "";
            String q = ResolvedOre.normalizeCategoryQuery(rawQuery);
            if (q.isBlank()) return false;
            return categoryKeyLower.equals(q);
        }

        boolean hasCategoryFilters() {
            return !categoryIncludes.isEmpty() || !categoryExcludes.isEmpty();
        }

        private static String normalizeInstanceToken(String raw) {
            if (raw == null) return "";
            return raw.trim().toLowerCase(Locale.ROOT);
        }

        /**
         * "*name" means ends with, "name*" means starts with, and both "*name*" and a bare "name"
         * mean contains. A token made only of asterisks becomes empty and never matches.
         */
        private static boolean instanceNameMatchesToken(String worldLower, String tokenRaw) {
            if (worldLower == null || worldLower.isBlank()) return false;
            String token = normalizeInstanceToken(tokenRaw);
            if (token.isBlank()) return false;

            boolean startsWildcard = token.startsWith("*");
            boolean endsWildcard = token.endsWith("*");

            while (token.startsWith("*")) token = token.substring(1);
            while (token.endsWith("*")) token = token.substring(0, token.length() - 1);
            token = token.trim();
            if (token.isEmpty()) return false;

            if (startsWildcard && endsWildcard) {
                return worldLower.contains(token);
            }
            if (startsWildcard) {
                return worldLower.endsWith(token);
            }
            if (endsWildcard) {
                return worldLower.startsWith(token);
            }
            return worldLower.contains(token);
        }

        /**
         * Decision table. A blank world name is allowed unless it is an ignored instance world. An
         * ignored instance world needs the opt-in flag and at least one include, then an include
         * must match and no exclude may. A normal world is allowed outright when the rule is not
         * opted in, and an opted-in rule with no lists is also allowed.
         */
        boolean matchesInstanceWorldPolicy(String worldName, boolean ignoredInstanceWorld) {
            String w = (worldName == null) ? "" : worldName.trim().toLowerCase(Locale.ROOT);
            if (w.isBlank()) {
                // Keep behavior graceful when world name is unavailable in edge cases.
                return !ignoredInstanceWorld;
            }

            boolean hasInclude = !instanceIncludes.isEmpty();
            boolean hasExclude = !instanceExcludes.isEmpty();
            boolean hasWorldFilters = hasInclude || hasExclude;

            if (ignoredInstanceWorld) {
                if (!includeSpecificInstanceWorldInjection) {
                    return false;
                }
                if (!hasInclude) {
                    return false;
                }
            }

            // Rules not opted in to instance injection apply to all normal worlds.
            if (!ignoredInstanceWorld && !includeSpecificInstanceWorldInjection) {
                return true;
            }

            // A rule with no world filters is allowed once opted in.
            if (!hasWorldFilters) {
                return true;
            }

            if (hasInclude) {
                boolean includeMatch = false;
                for (String inc : instanceIncludes) {
                    if (instanceNameMatchesToken(w, inc)) {
                        includeMatch = true;
                        break;
                    }
                }
                if (!includeMatch) {
                    return false;
                }
            }

            // Excludes run after includes, so a world matching both is rejected.
            for (String ex : instanceExcludes) {
                if (instanceNameMatchesToken(w, ex)) {
                    return false;
                }
            }
            return true;
        }

        boolean matchesFilters(String biomeName, String zoneName, String categoryKey) {
            return matchesFiltersInternal(biomeName, zoneName, categoryKey, false);
        }

        boolean matchesFiltersIgnoreCategory(String biomeName, String zoneName, String categoryKey) {
            return matchesFiltersInternal(biomeName, zoneName, categoryKey, true);
        }

        /**
         * Order: missing-name checks, then every exclude, then includes. Excludes therefore win
         * over includes. Within each of biome, zone and category, the include lists are OR'd,
         * while the three groups must each pass.
         */
        private boolean matchesFiltersInternal(String biomeName, String zoneName, String categoryKey, boolean ignoreCategory) {
            if (!hasFilters()) return true;

            String b = (biomeName == null) ? "" : biomeName.trim().toLowerCase(Locale.ROOT);
            String z = (zoneName == null) ? "" : zoneName.trim().toLowerCase(Locale.ROOT);
            String cat = (categoryKey == null) ? "" : categoryKey.trim().toLowerCase(Locale.ROOT);

            // Prefix includes count toward the biome and zone include groups, so a blank biome
            // name fails even when only prefix includes exist.
            boolean hasBiomeInclude = !biomeIncludes.isEmpty() || !biomePrefixIncludes.isEmpty();
            boolean hasZoneInclude = !zoneIncludes.isEmpty() || !zonePrefixIncludes.isEmpty();
            boolean hasCategoryInclude = !categoryIncludes.isEmpty();

            // If biome is missing and we have include filters, do not match.
            if (b.isBlank() && hasBiomeInclude) return false;
            // If zone is missing and we have include filters, do not match.
            if (z.isBlank() && hasZoneInclude) return false;
            // If category is missing and we have include filters, do not match.
            if (!ignoreCategory && cat.isBlank() && hasCategoryInclude) return false;

            // Excludes
            for (String ex : biomeExcludes) {
                if (ex == null || ex.isBlank()) continue;
                String exN = ex.trim().toLowerCase(Locale.ROOT);
                // An exclude with underscores needs all of its segments present. For example,
                // "forest_mountain" excludes "temperate_mountain_forest".
                if (exN.indexOf('_') >= 0) {
                    String[] toks = exN.split("_");
                    if (nameHasAllSegments(b, toks)) return false;
                    continue;
                }
                // Treat as a generic token matched against whole name segments (so "forest" won't exclude "rainforest").
                String tok = normalizeGenericToken(ex);
                if (!tok.isBlank() && nameHasSegment(b, tok)) return false;
                // Compound/camel tokens (e.g. "ForestBaseMountain") should also match all their segments.
                String[] camel = splitCamelSegments(ex);
                if (camel.length > 1 && nameHasAllSegments(b, camel)) return false;
                // Exact name exclude.
                if (!exN.isEmpty() && b.equals(exN)) return false;
            }
            for (String ex : biomePrefixExcludes) {
                if (ex == null || ex.isBlank()) continue;
                String exN = ex.trim().toLowerCase(Locale.ROOT);
                if (!exN.isEmpty() && b.startsWith(exN)) return false;
            }
            for (String ex : zoneExcludes) {
                if (ex == null || ex.isBlank()) continue;
                String exN = ex.trim().toLowerCase(Locale.ROOT);
                // Zone entries in "zoneN_tierM" form match by pattern only and never fall through
                // to the exact comparison.
                ZoneTier zt = parseZoneTierPattern(exN);
                if (zt != null) {
                    if (zoneMatchesPattern(z, zt)) return false;
                    continue;
                }
                if (!exN.isEmpty() && z.equals(exN)) return false;
            }
            for (String ex : zonePrefixExcludes) {
                if (ex == null || ex.isBlank()) continue;
                String exN = ex.trim().toLowerCase(Locale.ROOT);
                if (!exN.isEmpty() && z.startsWith(exN)) return false;
            }
            if (!ignoreCategory) {
                for (String ex : categoryExcludes) {
                    if (ex == null || ex.isBlank()) continue;
                    if (categoryMatches(cat, ex)) return false;
                }
            }

            // Includes (if any exist, at least one include must match)
            if (hasBiomeInclude) {
                boolean ok = false;
                for (String inc : biomeIncludes) {
                    if (inc == null || inc.isBlank()) continue;
                    String incN = inc.trim().toLowerCase(Locale.ROOT);
                    if (incN.indexOf('_') >= 0) {
                        String[] toks = incN.split("_");
                        if (nameHasAllSegments(b, toks)) { ok = true; break; }
                        continue;
                    }
                    // Treat as a generic token matched against whole name segments (so "forest" won't match "rainforest").
                    String tok = normalizeGenericToken(inc);
                    if (!tok.isBlank() && nameHasSegment(b, tok)) { ok = true; break; }
                    // Compound/camel tokens (e.g. "ForestBaseMountain") must match all segments in order-agnostic fashion.
                    String[] camel = splitCamelSegments(inc);
                    if (camel.length > 1 && nameHasAllSegments(b, camel)) { ok = true; break; }
                    // Exact name include.
                    if (!incN.isEmpty() && b.equals(incN)) { ok = true; break; }
                }
                if (!ok) {
                    // Fall back to biome prefix includes.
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
                for (String inc : zoneIncludes) {
                    if (inc == null || inc.isBlank()) continue;
                    String incN = inc.trim().toLowerCase(Locale.ROOT);
                    ZoneTier zt = parseZoneTierPattern(incN);
                    if (zt != null) {
                        if (zoneMatchesPattern(z, zt)) { ok = true; break; }
                        continue;
                    }
                    // Zone includes that are not tier patterns must equal the lowercased zone name
                    // exactly, with no segment matching as biomes get.
                    if (!incN.isEmpty() && z.equals(incN)) { ok = true; break; }
                }
                if (!ok) {
                    // Fall back to zone prefix includes.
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
                for (String inc : categoryIncludes) {
                    if (inc == null || inc.isBlank()) continue;
                    if (categoryMatches(cat, inc)) { ok = true; break; }
                }
                if (!ok) return false;
            }
            return true;
        }

        /**
         * Reversed bounds are swapped, and the range includes both ends, so 2..5 draws nextInt(4)
         * and gives 2 to 5. Equal bounds return without a draw, which shifts later random values.
         */
        int randomVeins(Random r) {
            int a = Math.min(veinsMin, veinsMax);
            int b = Math.max(veinsMin, veinsMax);
            if (b <= a) return a;
            return a + r.nextInt((b - a) + 1);
        }

        /**
         * Same rule as randomVeins: bounds are swapped if reversed, the range includes both ends,
         * and equal bounds use no draw.
         */
        int randomVeinSize(Random r) {
            int a = Math.min(veinSizeMin, veinSizeMax);
            int b = Math.max(veinSizeMin, veinSizeMax);
            if (b <= a) return a;
            return a + r.nextInt((b - a) + 1);
        }

        /**
         * A positive yCap lowers the top before the bounds are ordered. With minY 10, maxY 60 and
         * yCap 40 the result lies in 10..40. Equal bounds return without a draw.
         */
        int randomY(Random r, int yCap) {
            int effectiveMax = maxY;
            if (yCap > 0) effectiveMax = Math.min(effectiveMax, yCap);
            int a = Math.min(minY, effectiveMax);
            int b = Math.max(minY, effectiveMax);
            if (b <= a) return a;
            return a + r.nextInt((b - a) + 1);
        }
    }
}
