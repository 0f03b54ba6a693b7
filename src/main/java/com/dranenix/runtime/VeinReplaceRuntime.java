/*
 * Rewrites connected clusters of a host block inside one 32×32 chunk column into the block named
 * by a matching rule. applyInChunk picks at most one rule per host id and scans layers bottom-up.
 * Each unvisited host block goes to processVein, which flood-fills the face-connected cluster
 * through tryEnqueueNeighbor and then replaces all of it or none of it. One visited bit set, one
 * touched counter and two reusable int buffers are shared by every vein in a pass, so each block
 * joins at most one flood fill and the work limits span the whole chunk.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Replaces connected veins of a host block with the block configured by the matching rule.
 * Uses the chunk accessors (getBlock/setBlock/getHeight) for all block access.
 */
public final class VeinReplaceRuntime {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private VeinReplaceRuntime() {}

    /**
     * These limits are read once at class load from environment variables; the default is used
     * when the variable is missing, blank or not an integer.
     */
    private static final int HARD_MAX_VEIN_SIZE = getEnvInt("DRANENIX_VEIN_REPLACE_HARD_MAX_VEIN_SIZE", 4096);
    private static final int MAX_VEINS_PER_CHUNK = getEnvInt("DRANENIX_VEIN_REPLACE_HARD_MAX_VEINS_PER_CHUNK", 96);
    private static final int MAX_TOUCHED_PER_CHUNK = getEnvInt("DRANENIX_VEIN_REPLACE_HARD_MAX_TOUCHED_PER_CHUNK", 400000);

    /**
     * Both scan bounds are clamped to 0..310, so a y of up to 310 always fits in the 9-bit y field
     * of enc.
     */
    private static final int SCAN_MIN_Y = clamp(getEnvInt("DRANENIX_VEIN_REPLACE_SCAN_MIN_Y", 1), 0, 310);
    private static final int SCAN_MAX_Y = clamp(getEnvInt("DRANENIX_VEIN_REPLACE_SCAN_MAX_Y", 310), 0, 310);

    /**
     * Passed unchanged to every ChunkAccess.setBlock call this class makes.
     */
    private static final int SETBLOCK_FLAGS = getEnvInt("DRANENIX_SETBLOCK_FLAGS", 541);

    /**
     * Convenience overload with no callbacks, so there are no retrogen vetoes and no placement
     * notifications.
     */
    public static void applyInChunk(
        WorldChunk chunk,
        int baseX,
        int baseZ,
        String biome,
        String zone,
        String category,
        long seed,
        int yCap,
        ChunkBudget budget,
        Map<Integer, List<ResolvedVeinReplaceRule>> rules
    ) {
        applyInChunk(chunk, baseX, baseZ, biome, zone, category, seed, yCap, budget, rules, null);
    }

    public static void applyInChunk(
        WorldChunk chunk,
        int baseX,
        int baseZ,
        String biomeName,
        String zoneName,
        String categoryKey,
        long chunkSeed,
        int yCap,
        ChunkBudget budget,
        Map<Integer, List<ResolvedVeinReplaceRule>> rulesByHost,
        InjectionCallbacks callbacks
    ) {
        // Uses the default multipliers; a rule is used only when its pack's veins multiplier is
        // above zero.
        applyInChunk(chunk, baseX, baseZ, biomeName, zoneName, categoryKey, chunkSeed, yCap, budget, rulesByHost, callbacks, OreMultipliers.DEFAULT);
    }

    static void applyInChunk(
        WorldChunk chunk,
        int baseX,
        int baseZ,
        String biomeName,
        String zoneName,
        String categoryKey,
        long chunkSeed,
        int yCap,
        ChunkBudget budget,
        Map<Integer, List<ResolvedVeinReplaceRule>> rulesByHost,
        InjectionCallbacks callbacks,
        OreMultipliers multipliers
    ) {
        // A null or empty rule map leaves the chunk untouched.
        if (chunk == null || rulesByHost == null || rulesByHost.isEmpty()) return;

        final int minY = Math.max(0, SCAN_MIN_Y);
        int maxY = Math.min(310, SCAN_MAX_Y);
        // A yCap of zero or less means no extra cap; for example, yCap 64 limits the scan to
        // minY..64.
        if (yCap > 0) maxY = Math.min(maxY, yCap);
        if (maxY < minY) return;

        // For each host id, the first rule in list order with a positive veins multiplier and
        // matching biome, zone and category filters wins, and later rules for that host are
        // ignored in this chunk.
        Map<Integer, ResolvedVeinReplaceRule> activeRuleForHost = new HashMap<>();
        for (Map.Entry<Integer, List<ResolvedVeinReplaceRule>> entry : rulesByHost.entrySet()) {
            Integer hostIdObj = entry.getKey();
            if (hostIdObj == null) continue;
            int hostId = hostIdObj.intValue();
            List<ResolvedVeinReplaceRule> lst = entry.getValue();
            if (lst == null || lst.isEmpty()) continue;
            ResolvedVeinReplaceRule picked = null;
            for (ResolvedVeinReplaceRule r : lst) {
                if (r == null) continue;
                // The negated comparison also skips a NaN multiplier, not just zero or negative
                // ones.
                if (!(multipliers.forPack(r.sourcePackId).veins() > 0.0)) continue;
                if (r.matchesFilters(biomeName, zoneName, categoryKey)) {
                    picked = r;
                    break;
                }
            }
            if (picked != null) activeRuleForHost.put(hostId, picked);
        }
        if (activeRuleForHost.isEmpty()) return;

        boolean anySurfaceRules = false;
        for (ResolvedVeinReplaceRule r : activeRuleForHost.values()) {
            if (r != null && (r.crustOnly || r.excludeSurface)) {
                anySurfaceRules = true;
                break;
            }
        }
        // Surface heights are read only if some active rule needs them; otherwise
        // passesSurfaceRules accepts every block.
        int[] surfaceHeights = anySurfaceRules ? buildSurfaceHeights(chunk) : null;

        // One bit per cell, indexed by bitIndex, covering layers 0..maxY even when minY is above
        // 0.
        BitSet visited = new BitSet((maxY + 1) * 32 * 32);
        int veinsProcessed = 0;
        IntRef touched = new IntRef(0);
        IntArray queue = new IntArray(256);
        IntArray vein = new IntArray(256);

        // Because the scan runs y, then z, then x in ascending order, the first block reached in
        // any vein is its lowest cell in that order, so the seed, and therefore the roll, is the
        // same whichever way the vein is filled.
        for (int y = minY; y <= maxY; y++) {
            if (budget != null && budget.shouldStopByTime()) return;
            for (int z = 0; z < 32; z++) {
                for (int x = 0; x < 32; x++) {
                    int idx = bitIndex(x, y, z);
                    if (visited.get(idx)) continue;
                    // Every block read, including failed reads, counts toward the touched limit,
                    // and reaching it ends the pass for this chunk.
                    if (touched.value >= MAX_TOUCHED_PER_CHUNK) return;
                    if (budget != null && budget.shouldStopByTime()) return;

                    int existingId;
                    try {
                        existingId = ChunkAccess.getBlock(chunk, x, y, z);
                    } catch (Throwable ignored) {
                        touched.value++;
                        continue;
                    }
                    touched.value++;

                    ResolvedVeinReplaceRule rule = activeRuleForHost.get(existingId);
                    if (rule == null) continue;

                    // The vein cap counts veins that were examined, not veins that were replaced.
                    if (veinsProcessed >= MAX_VEINS_PER_CHUNK) return;
                    veinsProcessed++;

                    boolean abortChunk = processVein(
                        chunk, baseX, baseZ, minY, maxY, x, y, z, existingId, rule,
                        chunkSeed, visited, queue, vein, surfaceHeights, budget, touched, callbacks,
                        multipliers.forPack(rule.sourcePackId).veins()
                    );
                    if (abortChunk) return;
                }
            }
        }
    }

    /**
     * Flood-fills the vein starting at the seed block and replaces it if it passes the size,
     * surface and chance checks. Returns true when the whole chunk pass should stop.
     */
    private static boolean processVein(
        WorldChunk chunk,
        int baseX,
        int baseZ,
        int minY,
        int maxY,
        int seedX,
        int seedY,
        int seedZ,
        int hostId,
        ResolvedVeinReplaceRule rule,
        long chunkSeed,
        BitSet visited,
        IntArray queue,
        IntArray vein,
        int[] surfaceHeights,
        ChunkBudget budget,
        IntRef touchedRef,
        InjectionCallbacks callbacks,
        double veinFactor
    ) {
        queue.clear();
        vein.clear();

        // Clamps the rule's size to the hard limit and to at least 1; for example, a maxVeinSize
        // of 0 gives 1 and a maxVeinSize of 10000 gives 4096 under the default hard limit.
        int effMaxVein = Math.max(1, Math.min(rule.maxVeinSize, HARD_MAX_VEIN_SIZE));
        int seedEnc = enc(seedX, seedY, seedZ);

        // Cells are marked visited when enqueued rather than when popped, so no cell is queued
        // twice.
        markVisited(visited, seedX, seedY, seedZ);
        queue.add(seedEnc);

        boolean oversize = false;
        boolean violatesSurfaceRules = false;
        int size = 0;

        // The head index moves forward without discarding entries, so the buffer is a
        // breadth-first FIFO that grows to the cluster size and is cleared for the next vein.
        while (!queue.isEmpty()) {
            // Stopping mid-fill leaves the vein partly marked, but the whole chunk pass ends there
            // anyway.
            if (budget != null && budget.shouldStopByTime()) return true;
            if (touchedRef.value >= MAX_TOUCHED_PER_CHUNK) return true;

            int pos = queue.pop();
            int x = decX(pos);
            int y = decY(pos);
            int z = decZ(pos);
            // A single cell that breaks the depth rule vetoes the whole vein, but filling
            // continues so that every cell gets marked.
            if (!passesSurfaceRules(rule, x, y, z, surfaceHeights)) violatesSurfaceRules = true;
            size++;

            // Oversized veins are still fully flood-filled so they are marked visited, but never replaced.
            if (!oversize) {
                if (size <= effMaxVein) vein.add(pos);
                else {
                    oversize = true;
                    vein.clear();
                }
            }

            tryEnqueueNeighbor(chunk, baseX, baseZ, minY, maxY, hostId, x - 1, y, z, visited, queue, touchedRef);
            tryEnqueueNeighbor(chunk, baseX, baseZ, minY, maxY, hostId, x + 1, y, z, visited, queue, touchedRef);
            tryEnqueueNeighbor(chunk, baseX, baseZ, minY, maxY, hostId, x, y - 1, z, visited, queue, touchedRef);
            tryEnqueueNeighbor(chunk, baseX, baseZ, minY, maxY, hostId, x, y + 1, z, visited, queue, touchedRef);
            tryEnqueueNeighbor(chunk, baseX, baseZ, minY, maxY, hostId, x, y, z - 1, visited, queue, touchedRef);
            tryEnqueueNeighbor(chunk, baseX, baseZ, minY, maxY, hostId, x, y, z + 1, visited, queue, touchedRef);
        }

        // Oversized or surface-violating veins return false: only this vein is skipped and the
        // scan goes on.
        if (oversize) return false;
        if (violatesSurfaceRules) return false;

        double roll = deterministicRoll(chunkSeed, hostId, seedEnc, rule);
        // The threshold is chance times the pack factor, capped at 1; for example, chance 0.3 with
        // factor 2.0 gives 0.6, so a roll of 0.55 replaces the vein and a roll of 0.6 does not.
        if (roll >= Math.min(1.0, rule.chance * veinFactor)) return false;

        int veinSize = vein.size();
        if (veinSize <= 0) return false;
        if (budget != null) {
            // A vein that would exceed the remaining placements is skipped whole rather than
            // placed partly.
            if (budget.getRemainingPlacements() < veinSize) return false;
            if (budget.shouldStopByTime()) return false;
        }

        // Every cell is checked before anything is placed, so a veto on any cell leaves the whole
        // vein unchanged.
        if (callbacks != null) {
            for (int i = 0; i < veinSize; i++) {
                int pos = vein.get(i);
                if (callbacks.shouldSkipRetrogenAt(chunk, baseX + decX(pos), decY(pos), baseZ + decZ(pos))) {
                    return false;
                }
            }
        }

        for (int i = 0; i < veinSize; i++) {
            // Running out of placements here ends the whole chunk pass and may leave this vein
            // partly replaced.
            if (budget != null && !budget.canPlace()) return true;
            int pos = vein.get(i);
            int lx = decX(pos);
            int ly = decY(pos);
            int lz = decZ(pos);
            try {
                // Local coordinates go to the chunk, and callbacks get world x and z formed from
                // baseX and baseZ.
                boolean ok = ChunkAccess.setBlock(
                    chunk, lx, ly, lz,
                    rule.replaceId,
                    rule.replaceType,
                    0, 0,
                    SETBLOCK_FLAGS
                );
                if (ok) {
                    if (callbacks != null) {
                        callbacks.onPlaced(
                            chunk,
                            rule.oreDefinitionId,
                            rule.sourcePackId,
                            baseX + lx,
                            ly,
                            baseZ + lz,
                            rule.replaceId,
                            hostId
                        );
                    }
                    if (budget != null) budget.onPlaced();
                }
            } catch (Throwable ignored) {}
            touchedRef.value++;
            if (touchedRef.value >= MAX_TOUCHED_PER_CHUNK) return true;
        }

        return false;
    }

    private static void tryEnqueueNeighbor(
        WorldChunk chunk,
        int baseX,
        int baseZ,
        int minY,
        int maxY,
        int hostId,
        int nx,
        int ny,
        int nz,
        BitSet visited,
        IntArray queue,
        IntRef touchedRef
    ) {
        // Neighbours outside the chunk column or the scan band are never read, so veins stop at
        // chunk edges.
        if (nx < 0 || nx >= 32 || nz < 0 || nz >= 32) return;
        if (ny < minY || ny > maxY) return;
        if (isVisited(visited, nx, ny, nz)) return;

        int id;
        try {
            id = ChunkAccess.getBlock(chunk, nx, ny, nz);
        } catch (Throwable ignored) {
            touchedRef.value++;
            return;
        }
        touchedRef.value++;
        if (id != hostId) return;
        markVisited(visited, nx, ny, nz);
        queue.add(enc(nx, ny, nz));
    }

    /**
     * Combines the chunk seed, host id, seed cell, pack, rule name and priority, then mixes the
     * result into a double in [0,1) built from the top 53 bits.
     */
    private static double deterministicRoll(long chunkSeed, int hostId, int seedEnc, ResolvedVeinReplaceRule rule) {
        long h = chunkSeed;
        h ^= ((long) hostId) << 32;
        h ^= (long) seedEnc;
        h ^= hashString(rule.sourcePackId);
        // Shifting the name hash keeps a name equal to the pack id from cancelling the pack hash
        // under XOR.
        h ^= (hashString(rule.name) << 1);
        h ^= (rule.priority * 0x9E3779B97F4A7C15L);
        long mixed = mix64(h);
        return (mixed >>> 11) * (1.0 / (1L << 53));
    }

    private static int bitIndex(int x, int y, int z) {
        // Layout is y-major, with 1024 cells per layer; for example, (x=3, y=2, z=5) maps to 2048
        // + 160 + 3 = 2211.
        return (y * 1024) + (z * 32 + x);
    }

    private static void markVisited(BitSet bs, int x, int y, int z) {
        bs.set(bitIndex(x, y, z));
    }

    private static boolean isVisited(BitSet bs, int x, int y, int z) {
        return bs.get(bitIndex(x, y, z));
    }

    private static int enc(int x, int y, int z) {
        // Packs x into bits 0–4, z into bits 5–9 and y into bits 10–18; for example, (3, 70, 5)
        // encodes to 3 + 160 + 71680 = 71843.
        return (x & 31) | ((z & 31) << 5) | ((y & 511) << 10);
    }

    private static int decX(int e) {
        return e & 31;
    }

    private static int decZ(int e) {
        return (e >>> 5) & 31;
    }

    private static int decY(int e) {
        return (e >>> 10) & 511;
    }

    private static int getEnvInt(String key, int fallback) {
        try {
            String v = System.getenv(key);
            if (v == null || v.trim().isEmpty()) return fallback;
            return Integer.parseInt(v.trim());
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Height reads that fail give 0, and every height is clamped to 0..310, stored at z*32+x.
     */
    private static int[] buildSurfaceHeights(WorldChunk chunk) {
        int[] out = new int[32 * 32];
        if (chunk == null) return out;
        for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) {
                int h = 0;
                try {
                    h = ChunkAccess.getHeight(chunk, x, z);
                } catch (Throwable ignored) {}
                if (h < 0) h = 0;
                if (h > 310) h = 310;
                out[(z << 5) | x] = h;
            }
        }
        return out;
    }

    private static boolean passesSurfaceRules(
        ResolvedVeinReplaceRule rule,
        int x,
        int y,
        int z,
        int[] surfaceHeights
    ) {
        if (rule == null) return true;
        if (!rule.crustOnly && !rule.excludeSurface) return true;
        if (surfaceHeights == null) return true;
        // Columns outside the chunk fail any surface rule.
        if (x < 0 || x >= 32 || z < 0 || z >= 32) return false;

        int surfaceY = surfaceHeights[(z << 5) | x];
        // Depth is the number of layers below the surface height; a block at the surface has depth
        // 0 and blocks above it are negative.
        int depth = surfaceY - y;
        if (rule.excludeSurface && depth <= 0) return false;
        // For example, with a surface at 100, crustDepth 8 and excludeSurface set, only y 92..99
        // pass; without excludeSurface, y 100 passes too.
        if (rule.crustOnly) {
            int minDepth = rule.excludeSurface ? 1 : 0;
            int maxDepth = Math.max(0, rule.crustDepth);
            return depth >= minDepth && depth <= maxDepth;
        }
        return true;
    }

    /**
     * A 64-bit avalanche finalizer in the SplitMix64 style, so nearby inputs give unrelated
     * outputs.
     */
    private static long mix64(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * A FNV-1a style hash of the trimmed, lower-cased text, so case and surrounding spaces do not
     * change the roll; a null or blank string hashes to 0.
     */
    private static long hashString(String s) {
        if (s == null || s.isBlank()) return 0L;
        String t = s.trim().toLowerCase(Locale.ROOT);
        long h = 1469598103934665603L;
        for (int i = 0; i < t.length(); i++) {
            // Only the low byte of each char is folded in.
            h ^= (byte) t.charAt(i);
            h *= 0x100000001B3L;
        }
        return h;
    }

    /**
     * A growable int buffer that serves as both the flood queue, read forward through head, and
     * the vein list, read by index.
     */
    private static final class IntArray {
        private int[] data;
        private int size;
        private int head;

        IntArray(int cap) {
            data = new int[Math.max(8, cap)];
        }

        void clear() {
            size = 0;
            head = 0;
        }

        boolean isEmpty() {
            return head >= size;
        }

        void add(int v) {
            // Capacity doubles when full, with a minimum starting capacity of 8.
            if (size >= data.length) {
                int[] grown = new int[data.length * 2];
                System.arraycopy(data, 0, grown, 0, data.length);
                data = grown;
            }
            data[size++] = v;
        }

        int pop() {
            return data[head++];
        }

        int size() {
            return size;
        }

        int get(int i) {
            return data[i];
        }

        void setSize(int newSize) {
            size = newSize;
            head = 0;
        }

        void resetHead() {
            head = 0;
        }
    }

    /**
     * A mutable counter shared by reference, so the helpers' increments to the touched count are
     * seen by their callers.
     */
    private static final class IntRef {
        int value;

        IntRef(int v) {
            value = v;
        }
    }
}
