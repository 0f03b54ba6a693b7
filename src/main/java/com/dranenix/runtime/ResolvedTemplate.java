/*
 * Adds extra ore next to naturally generated veins of a base ore family, one 32x32 chunk column at
 * a time. tryResolve turns a TemplateRule into block ids: anchor ores built from the base name
 * plus each host suffix, and placement variants that each name an output ore and the host blocks
 * it may replace. injectNearBaseVeins marks anchor blocks between minY and the capped maxY, and a
 * breadth-first search groups them into 6-connected components. It then scans each component's
 * box, widened by radius, for replaceable hosts and shuffles those candidates with a seed fixed
 * per chunk, rule and component. It writes ore until the component's count is reached, under an
 * optional ChunkBudget and with optional InjectionCallbacks.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.dranenix.model.OreVariant;
import com.dranenix.model.TemplateRule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runtime-resolved template anchored to a base ore family (NEAR spawning).
 */
public class ResolvedTemplate {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    // Block update flags for chunk.setBlock(...)
    // Defaults to 541 (0x21D); can be overridden via env var (decimal or 0x-prefixed hex).
    private static final int SETBLOCK_FLAGS = parseSetBlockFlags();

    /**
     * Reads the flag override once, when the class loads. A "0x" or "0X" prefix is parsed as hex,
     * so "0x10" gives 16. Any other text is parsed as decimal. A blank, missing or unparsable
     * value falls back to the default.
     */
    private static int parseSetBlockFlags() {
        int def = 541; // 0x21D
        String v = System.getenv("DRANENIX_SETBLOCK_FLAGS");
        if (v == null || v.isBlank())
            return def;
        try {
            v = v.trim();
            if (v.startsWith("0x") || v.startsWith("0X")) {
                return Integer.parseInt(v.substring(2), 16);
            }
            return Integer.parseInt(v);
        } catch (Exception ignored) {
            return def;
        }
    }

    // Limit debug spam (templates can be high-frequency per chunk).
    private static final AtomicInteger DEBUG_BUDGET = new AtomicInteger(60);

    /**
     * Host suffixes appended to {@code "Ore_<base>_"} to find the anchor ore
     * blocks of the base family.
     */
    private static final String[] HOST_SUFFIXES = {
            "Stone", "Basalt", "Sandstone", "Shale", "Slate", "Volcanic", "Magma"
    };

    /**
     * Ore definition id this template belongs to (diagnostics).
     */
    private final String oreDefId;
    /**
     * Source pack id, empty if none.
     */
    private final String sourcePackId;
    /**
     * Base family (e.g. "Iron", "Sapphire") determines anchor ore blocks.
     */
    private final String baseFamily;

    /**
     * Clamped to at least 0. It is the number of blocks by which each component's bounding box is
     * widened on every axis before the candidate scan.
     */
    private final int radius;
    /**
     * Clamped to [0,1]. It is the fraction of a component's anchor block count that becomes the
     * desired number of extra ores.
     */
    private final double nearChance;
    /**
     * Clamped to at least 0. It caps the desired extra count per component, so 0 disables
     * placement entirely.
     */
    private final int maxExtraPerVein;
    /**
     * World Y of mask layer 0. Every yIndex and cy below is an offset from this value.
     */
    private final int minY;
    private final int maxY;
    /**
     * When set, ore is only placed within crustDepth blocks below the surface height of its
     * column.
     */
    private final boolean crustOnly;
    private final int crustDepth;
    private final boolean excludeSurface;

    /**
     * All resolvable base ore ids for the family.
     */
    private final int[] baseOreIds;
    /**
     * Order matters: during the scan, the first variant whose host matches and whose chance roll
     * passes claims the block.
     */
    private final List<ResolvedVariant> placeVariants;
    /**
     * Unique set of all ore block ids this template can place (its own output
     * blocks). Used to count already-placed template ore near a vein.
     */
    private final int[] customOreIds;
    private final boolean debug;

    /**
     * @return ore definition id
     */
    public String getOreDefId() {
        return oreDefId;
    }

    /**
     * @return source pack id, possibly empty
     */
    public String getSourcePackId() {
        return sourcePackId;
    }

    /**
     * @return qualified cache key fragment for this template's source ore
     */
    public String getQualifiedOreKey() {
        // The pack is trimmed and lowercased, and the id is only trimmed. A pack " Base " with id
        // "Iron" gives "base||Iron".
        String pack = sourcePackId != null ? sourcePackId.trim().toLowerCase(Locale.ROOT) : "";
        String id = oreDefId != null ? oreDefId.trim() : "";
        return pack + "||" + id;
    }

    /**
     * @return all ore block ids this template places
     */
    public int[] getCustomOreIds() {
        // Returns the field array itself, the same one isCustomOreId reads.
        return customOreIds;
    }

    /**
     * radius, nearChance, maxExtraPerVein and crustDepth are clamped here. minY and maxY are kept
     * as given.
     */
    private ResolvedTemplate(String oreDefId, String sourcePackId, String baseFamily, int radius, double nearChance,
            int maxExtraPerVein, int minY, int maxY,
            boolean crustOnly, int crustDepth, boolean excludeSurface,
            int[] baseOreIds,
            List<ResolvedVariant> placeVariants, int[] customOreIds,
            boolean debug) {
        this.oreDefId = oreDefId;
        this.sourcePackId = sourcePackId != null ? sourcePackId : "";
        this.baseFamily = baseFamily;
        this.radius = Math.max(0, radius);
        this.nearChance = Math.max(0.0, Math.min(1.0, nearChance));
        this.maxExtraPerVein = Math.max(0, maxExtraPerVein);
        this.minY = minY;
        this.maxY = maxY;
        this.crustOnly = crustOnly;
        this.crustDepth = Math.max(0, crustDepth);
        this.excludeSurface = excludeSurface;
        this.baseOreIds = baseOreIds;
        this.placeVariants = placeVariants;
        this.customOreIds = customOreIds;
        this.debug = debug;
    }

    /**
     * Attempt to construct a runtime-resolved template.
     *
     * @return resolved template, or {@code null} when required data is not
     *         available yet
     */
    public static ResolvedTemplate tryResolve(String oreDefId, String sourcePackId, TemplateRule tr, BlockIdCache cache,
            boolean debug) {
        if (tr == null || cache == null)
            return null;
        String base = tr.getBase();
        if (base == null || base.isBlank())
            return null;

        // Resolve anchor ore blocks from the base family's host-suffixed block names.
        List<Integer> anchors = new ArrayList<>();
        // Each suffix yields a name such as "Ore_<base>_Stone". Names the cache cannot resolve yet
        // (Integer.MIN_VALUE) are skipped. Any non-empty subset is enough to build the template.
        for (String suf : HOST_SUFFIXES) {
            String blockName = "Ore_" + base + "_" + suf;
            int id = cache.getId(blockName);
            if (id != Integer.MIN_VALUE)
                anchors.add(id);
        }
        if (anchors.isEmpty()) {
            if (debug && DEBUG_BUDGET.getAndDecrement() > 0) {
                LOGGER.atInfo().log(
                        "[template-resolve] No base ore ids resolvable yet for base=%s (ore=%s)", base,
                        String.valueOf(oreDefId));
            }
            // A null return lets the caller try again later, once more block names resolve.
            return null;
        }

        List<ResolvedVariant> variants = new ArrayList<>();
        for (OreVariant v : tr.getVariants()) {
            ResolvedVariant rv = ResolvedVariant.tryResolve(v, cache, debug, oreDefId, "Template:" + base);
            // Variants whose clamped chance is 0 could never place, so they are dropped here
            // rather than rolled on every block.
            if (rv != null && rv.chance > 0.0)
                variants.add(rv);
        }
        if (variants.isEmpty()) {
            if (debug && DEBUG_BUDGET.getAndDecrement() > 0) {
                LOGGER.atInfo().log(
                        "[template-resolve] No placement variants resolvable yet for base=%s (ore=%s)", base,
                        String.valueOf(oreDefId));
            }
            return null;
        }

        // Several variants may share an output ore. The set removes the duplicates, and the array
        // order does not matter because only membership is tested.
        Set<Integer> uniq = new HashSet<>();
        for (ResolvedVariant rv : variants)
            uniq.add(rv.oreId);
        int[] customIds = new int[uniq.size()];
        int k = 0;
        for (Integer id : uniq)
            customIds[k++] = id;

        int[] anchorIds = new int[anchors.size()];
        for (int i = 0; i < anchors.size(); i++)
            anchorIds[i] = anchors.get(i);

        return new ResolvedTemplate(
                oreDefId, sourcePackId, base,
                tr.getRadius(), tr.getNearChance(), tr.getMaxExtraPerVein(),
                tr.getMinY(), tr.getMaxY(),
                tr.isCrustOnly(), tr.getCrustDepth(), tr.isExcludeSurface(),
                anchorIds,
                variants,
                customIds,
                debug);
    }

    /**
     * Inject extra ore near existing veins derived from base ore families.
     */
    public void injectNearBaseVeins(WorldChunk chunk, int baseX, int baseZ, Random rand, int yCap) {
        // Convenience overloads fill in no budget, no callbacks, no retrogen mode, no forced
        // surface exclusion, OreMultipliers.ONE and a normal pass.
        injectNearBaseVeins(chunk, baseX, baseZ, rand, yCap, null, null, false, false);
    }

    public void injectNearBaseVeins(WorldChunk chunk, int baseX, int baseZ, Random rand, int yCap, ChunkBudget budget) {
        injectNearBaseVeins(chunk, baseX, baseZ, rand, yCap, budget, null, false, false);
    }

    /**
     * Inject extra ore near existing veins derived from base ore families.
     */
    public void injectNearBaseVeins(WorldChunk chunk, int baseX, int baseZ, Random rand, int yCap, ChunkBudget budget,
            InjectionCallbacks callbacks,
            boolean retrogenMode) {
        injectNearBaseVeins(chunk, baseX, baseZ, rand, yCap, budget, callbacks, retrogenMode, false);
    }

    public void injectNearBaseVeins(WorldChunk chunk, int baseX, int baseZ, Random rand, int yCap, ChunkBudget budget,
            InjectionCallbacks callbacks,
            boolean retrogenMode, boolean forceExcludeSurface) {
        injectNearBaseVeins(chunk, baseX, baseZ, rand, yCap, budget, callbacks, retrogenMode, forceExcludeSurface,
                OreMultipliers.ONE, false);
    }

    /**
     * Multiplier-aware overload. {@code factors.veins} gates whether each NEAR vein
     * runs and scales its count, and {@code factors.size} scales the number of ores
     * each vein places. With {@code extraPass} each vein adds its full desired count
     * instead of subtracting template ore already present.
     */
    void injectNearBaseVeins(WorldChunk chunk, int baseX, int baseZ, Random rand, int yCap, ChunkBudget budget,
            InjectionCallbacks callbacks,
            boolean retrogenMode, boolean forceExcludeSurface, OreMultipliers.Factors factors, boolean extraPass) {
        if (chunk == null || rand == null)
            return;
        // A zero veins or size multiplier turns injection off before any blocks are read.
        if (factors.veins() == 0.0 || factors.size() == 0.0)
            return;

        if (budget != null && budget.shouldStop()) {
            return;
        }

        // A yCap of 0 or less means no cap. With maxY 120, yCap 80 and minY 100, the effective top
        // becomes 80, which is below minY, so nothing is scanned.
        int effectiveMaxY = maxY;
        if (yCap > 0)
            effectiveMaxY = Math.min(effectiveMaxY, yCap);
        if (effectiveMaxY < minY)
            return;

        // Surface info, only when surface rules apply.
        int[] surfaceHeights = null;
        // The height map is built only when a surface rule applies. Otherwise it stays null, and
        // passesSurfaceRules lets every position through.
        boolean requiresSurfaceRules = crustOnly || excludeSurface || forceExcludeSurface;
        if (requiresSurfaceRules) {
            surfaceHeights = buildSurfaceHeights(chunk);
        }

        // Build anchor mask over [minY..effectiveMaxY]
        int ySpan = (effectiveMaxY - minY) + 1;
        // One flag per cell, indexed (yIndex*32+lx)*32+lz. For minY 10 and maxY 40, ySpan is 31,
        // giving 31744 entries.
        boolean[] anchor = new boolean[32 * 32 * ySpan];
        int foundAnchors = 0;

        for (int ly = minY; ly <= effectiveMaxY; ly++) {
            // Time checks run per layer and per column. A time stop returns from the whole call,
            // skipping the remaining components and the debug log.
            if (budget != null && budget.shouldStopByTime())
                return;

            int yIndex = ly - minY;
            for (int lx = 0; lx < 32; lx++) {
                if (budget != null && budget.shouldStopByTime())
                    return;
                for (int lz = 0; lz < 32; lz++) {
                    int id;
                    try {
                        // x and z are chunk-local and y is world Y. A read that throws simply
                        // leaves that cell unmarked.
                        id = ChunkAccess.getBlock(chunk, lx, ly, lz);
                    } catch (Exception ignored) {
                        continue;
                    }
                    if (isAnchorId(id)) {
                        anchor[(yIndex * 32 + lx) * 32 + lz] = true;
                        foundAnchors++;
                    }
                }
            }
        }

        if (foundAnchors == 0)
            return;

        boolean[] visited = new boolean[anchor.length];

        // BFS dedupe per connected component
        int components = 0;
        int blocksInjected = 0;

        // Cells are visited in index order, so each new component starts at its first cell in (y,
        // x, z) order. Visited cells from earlier searches are skipped, so each component is
        // processed exactly once.
        for (int idx = 0; idx < anchor.length; idx++) {
            if (budget != null && budget.shouldStopByTime())
                return;
            if (!anchor[idx] || visited[idx])
                continue;

            components++;

            // coords
            int tmp = idx;
            // Reverses the mask index. For index 2215: 2215%32 gives lz 7, then 69%32 gives lx 5,
            // and 69/32 gives yIndex 2.
            int lz = tmp % 32;
            tmp /= 32;
            int lx = tmp % 32;
            tmp /= 32;
            int yIndex = tmp;

            // BFS
            ArrayDeque<Integer> q = new ArrayDeque<>();
            q.add(idx);
            // Cells are marked visited when queued, not when dequeued, so no cell enters the queue
            // twice.
            visited[idx] = true;

            // Bounding box in mask coordinates, with Y as an offset from minY, grown as cells are
            // dequeued.
            int minLX = lx, maxLX = lx, minLZ = lz, maxLZ = lz, minLY = yIndex, maxLY = yIndex;
            int count = 0;

            while (!q.isEmpty()) {
                if (budget != null && budget.shouldStopByTime())
                    return;

                int cur = q.removeFirst();
                // count ends as the number of anchor blocks in this component.
                count++;

                int t = cur;
                int cz = t % 32;
                t /= 32;
                int cx = t % 32;
                t /= 32;
                int cy = t;

                if (cx < minLX)
                    minLX = cx;
                if (cx > maxLX)
                    maxLX = cx;
                if (cz < minLZ)
                    minLZ = cz;
                if (cz > maxLZ)
                    maxLZ = cz;
                if (cy < minLY)
                    minLY = cy;
                if (cy > maxLY)
                    maxLY = cy;

                // neighbors (6-neighborhood)
                if (cx > 0)
                    visitNeighbor(anchor, visited, q, cy, cx - 1, cz, ySpan);
                if (cx < 31)
                    visitNeighbor(anchor, visited, q, cy, cx + 1, cz, ySpan);
                if (cz > 0)
                    visitNeighbor(anchor, visited, q, cy, cx, cz - 1, ySpan);
                if (cz < 31)
                    visitNeighbor(anchor, visited, q, cy, cx, cz + 1, ySpan);
                if (cy > 0)
                    visitNeighbor(anchor, visited, q, cy - 1, cx, cz, ySpan);
                if (cy < (ySpan - 1))
                    visitNeighbor(anchor, visited, q, cy + 1, cx, cz, ySpan);
            }

            // How many extra to add
            int desired = (int) Math.ceil(count * nearChance);
            desired = Math.min(desired, maxExtraPerVein);
            // veins<1 = fraction of components a NEAR inject affects.
            if (desired > 0 && factors.veins() < 1.0 && rand.nextDouble() >= factors.veins())
                continue;
            // veins>1 = guaranteed extra inject passes for this component.
            // size scales how many ores each pass adds.
            desired = OreMultipliers.scale(desired, Math.max(1.0, factors.veins()) * factors.size(), rand);
            if (desired <= 0)
                continue;

            // Candidate scan region expanded by radius
            int exMinX = Math.max(0, minLX - radius);
            int exMaxX = Math.min(31, maxLX + radius);
            int exMinZ = Math.max(0, minLZ - radius);
            int exMaxZ = Math.min(31, maxLZ + radius);
            int exMinY = Math.max(0, minLY - radius);
            int exMaxY = Math.min(ySpan - 1, maxLY + radius);

            // Build candidate list of encoded candidates:
            // bits 0-4: cx
            // bits 5-9: cz
            // bits 10-19: cy
            // bits 20-29: variant index placeVariants
            ArrayList<Integer> candidates = new ArrayList<>();
            // Template ore already in the widened box is counted here and never becomes a
            // candidate.
            int existingCustom = 0;
            for (int cy = exMinY; cy <= exMaxY; cy++) {
                if (budget != null && budget.shouldStopByTime())
                    return;
                int wy = minY + cy;
                for (int cx = exMinX; cx <= exMaxX; cx++) {
                    if (budget != null && budget.shouldStopByTime())
                        return;
                    int wx = baseX + cx;
                    for (int cz = exMinZ; cz <= exMaxZ; cz++) {
                        int wz = baseZ + cz;

                        // crust-only / exclude-surface gating
                        if (!passesSurfaceRules(cy + minY, cx, cz, surfaceHeights, crustOnly, crustDepth,
                                excludeSurface, forceExcludeSurface)) {
                            continue;
                        }

                        int id;
                        try {
                            id = ChunkAccess.getBlock(chunk, cx, wy, cz);
                        } catch (Exception ignored) {
                            continue;
                        }

                        if (isCustomOreId(id)) {
                            existingCustom++;
                            continue;
                        }

                        // A failed chance roll on one variant falls through to the next variant.
                        // The rolls draw on the caller's rand, so the candidate set depends on its
                        // state.
                        int matchIdx = -1;
                        for (int vi = 0; vi < placeVariants.size(); vi++) {
                            ResolvedVariant v = placeVariants.get(vi);
                            if (!v.matchesHost(id))
                                continue;
                            if (v.chance < 1.0 && rand.nextDouble() > v.chance)
                                continue;
                            matchIdx = vi;
                            break;
                        }
                        if (matchIdx < 0)
                            continue;

                        // cx 3, cz 4, cy 10 and variant 1 encode to 3 + 128 + 10240 + 1048576 =
                        // 1058947. Each field is masked to its width first.
                        int enc = ((cx & 31)) | ((cz & 31) << 5) | ((cy & 0x3FF) << 10) | ((matchIdx & 0x3FF) << 20);
                        candidates.add(enc);
                    }
                }
            }

            // How many to actually place. A normal inject pass fills the vein up to
            // `desired` total, so template ore already present lowers the remainder;
            // an extra pass adds a full `desired` on top.
            int toPlace = extraPass ? desired : desired - existingCustom;
            if (toPlace <= 0 || candidates.isEmpty())
                continue;

            // Deterministic per chunk+rule+component shuffle for stable placement
            long seed = (chunk.getX() * 341873128712L) ^ (chunk.getZ() * 132897987541L);
            seed ^= (long) oreDefId.hashCode() * 31L;
            seed ^= (long) baseFamily.hashCode() * 17L;
            seed ^= ((long) minLX << 1) ^ ((long) minLZ << 3) ^ ((long) minLY << 5);

            Random shuffleRandom = new Random(seed);
            // Fisher-Yates shuffle, deterministic from shuffleRandom
            for (int i = candidates.size() - 1; i > 0; i--) {
                int j = shuffleRandom.nextInt(i + 1);
                int swapped = candidates.get(i);
                candidates.set(i, candidates.get(j));
                candidates.set(j, swapped);
            }

            int placed = 0;
            // Only successful writes count toward toPlace, so skipped or failed candidates are
            // replaced by later ones until the list runs out.
            for (int i = 0; i < candidates.size() && placed < toPlace; i++) {
                if (budget != null && budget.shouldStop())
                    break;

                int enc = candidates.get(i);
                int cx = enc & 31;
                int cz = (enc >> 5) & 31;
                int cy = (enc >> 10) & 0x3FF;
                int vIdx = (enc >> 20) & 0x3FF;

                // Nothing is decoded past the size of placeVariants, so an out-of-range index is
                // ignored.
                if (vIdx < 0 || vIdx >= placeVariants.size())
                    continue;

                ResolvedVariant v = placeVariants.get(vIdx);

                int wx = baseX + cx;
                int wy = minY + cy;
                int wz = baseZ + cz;

                // re-check surface rules before final write
                if (!passesSurfaceRules(wy, cx, cz, surfaceHeights, crustOnly, crustDepth, excludeSurface,
                        forceExcludeSurface)) {
                    continue;
                }

                // ensure we still match hosts at placement time
                try {
                    int curId = ChunkAccess.getBlock(chunk, cx, wy, cz);
                    if (!v.matchesHost(curId))
                        continue;

                    // Retrogen replay guard: callbacks may skip positions already handled.
                    if (retrogenMode && callbacks != null
                            && callbacks.shouldSkipRetrogenAt(chunk, wx, wy, wz)) {
                        continue;
                    }

                    // Capacity is checked only after the skip checks, so rejected positions use
                    // none of it. The break ends this component only.
                    if (budget != null && !budget.canPlace())
                        break;

                    // A write that returns false, or that throws and lands in the empty catch, is
                    // not counted and does not reach the callbacks.
                    boolean ok = ChunkAccess.setBlock(chunk, cx, wy, cz, v.oreId, v.oreType, 0, 0, SETBLOCK_FLAGS);
                    if (ok) {
                        placed++;
                        if (budget != null)
                            budget.onPlaced();

                        blocksInjected++;

                        // Report placement to callbacks
                        if (callbacks != null) {
                            // curId is the host block that was replaced.
                            callbacks.onPlaced(chunk, oreDefId, sourcePackId, wx, wy, wz, v.oreId, curId);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // Logged only when something was placed, and it draws on the shared debug budget.
        if (debug && blocksInjected > 0 && DEBUG_BUDGET.getAndDecrement() > 0) {
            LOGGER.atInfo().log("[%s] TemplateNear base=%s injected=%d blocks (components=%d) in chunk [%d, %d]",
                    oreDefId, baseFamily, blocksInjected, components, chunk.getX(), chunk.getZ());
        }

    }

    /**
     * Indexed z<<5|x, which equals z*32+x because x is below 32. Heights are clamped to [0,310],
     * and a failed read leaves 0.
     */
    private static int[] buildSurfaceHeights(WorldChunk chunk) {
        int[] out = new int[32 * 32];
        if (chunk == null)
            return out;
        for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) {
                int h = 0;
                try {
                    h = ChunkAccess.getHeight(chunk, x, z);
                } catch (Throwable ignored) {
                    // fallback to 0
                }
                if (h < 0)
                    h = 0;
                if (h > 310)
                    h = 310;
                out[z << 5 | x] = h;
            }
        }
        return out;
    }

    /**
     * Example: surface 60, y 58, crustOnly with crustDepth 3 and surface exclusion gives depth 2,
     * which lies in [1,3], so the position passes. At y 60 the depth is 0 and the position is
     * rejected.
     */
    private static boolean passesSurfaceRules(
            int y,
            int x,
            int z,
            int[] surfaceHeights,
            boolean crustOnly,
            int crustDepth,
            boolean excludeSurface,
            boolean forceExcludeSurface) {
        boolean enforceExcludeSurface = excludeSurface || forceExcludeSurface;
        if (!crustOnly && !enforceExcludeSurface) {
            return true;
        }

        // A null map occurs only when no rule applied at build time, so skipping here never drops
        // an active rule.
        if (surfaceHeights == null) {
            // No surface map available: surface rules are not applied.
            return true;
        }

        if (x < 0 || x >= 32 || z < 0 || z >= 32) {
            return false;
        }

        int surfaceY = surfaceHeights[z << 5 | x];
        // Positive depth means the position is below the surface. A column whose height read
        // failed has surface 0, so with exclusion on every y of 0 or above is rejected.
        int depth = surfaceY - y;

        if (enforceExcludeSurface && depth <= 0) {
            return false;
        }

        if (crustOnly) {
            // When the surface is excluded, depth 0 is not allowed in the crust band either.
            int minDepth = enforceExcludeSurface ? 1 : 0;
            int maxDepth = Math.max(0, crustDepth);
            return depth >= minDepth && depth <= maxDepth;
        }

        return true;
    }

    private static void visitNeighbor(boolean[] anchor, boolean[] visited, ArrayDeque<Integer> q, int cy, int cx,
            int cz, int ySpan) {
        // Callers check each axis before calling, and this index check also keeps out-of-range
        // cells from ever being read.
        int idx = (cy * 32 + cx) * 32 + cz;
        if (idx < 0 || idx >= anchor.length)
            return;
        if (!anchor[idx] || visited[idx])
            return;
        visited[idx] = true;
        q.add(idx);
    }

    /**
     * Integer.MIN_VALUE is treated as "no block id" and never matches. The list holds at most one
     * id per host suffix, so the scan is short.
     */
    private boolean isAnchorId(int id) {
        if (id == Integer.MIN_VALUE)
            return false;
        for (int anchorId : baseOreIds) {
            if (id == anchorId)
                return true;
        }
        return false;
    }

    /**
     * Same membership test as isAnchorId, but against the template's output ore ids.
     */
    private boolean isCustomOreId(int id) {
        if (id == Integer.MIN_VALUE)
            return false;
        for (int customId : customOreIds) {
            if (id == customId)
                return true;
        }
        return false;
    }
}
