/*
 * Turns configured ore definitions, templates and vein-replace rules into resolved runtime rules,
 * then applies those rules to world chunks. resolveAll builds new lists and a host-keyed map of
 * rules from the config through the block id cache, and publishes them as unmodifiable volatile
 * views. The chunk entry points each take a local snapshot of those views and do the same setup:
 * they seed a Random from the chunk coordinates, resolve biome, zone and category once at the
 * chunk centre, and optionally build a ChunkBudget. They then run ores, then templates, then
 * vein-replace rules, in that order. If nothing is resolved, resolveAll is retried inline at most
 * once a second, or on a supplied scheduler after a 5 second backoff.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.dranenix.model.OreConfig;
import com.dranenix.model.OreDefinition;
import com.dranenix.model.OreVariant;
import com.dranenix.model.SpawnRule;
import com.dranenix.model.VeinReplaceRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Main ore generation engine:
 *  - Resolves OreDefinitions, templates and vein-replace rules into runtime rules using the block id cache.
 *  - Applies the resolved rules to chunks, optionally limited by a per-chunk time/placement/check budget.
 */
public class OreGenRuntime {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final AtomicReference<String> LAST_RESOLVE_SIG = new AtomicReference<>(null);
    private static final AtomicBoolean DID_LOG_RUNTIME_SUMMARY = new AtomicBoolean(false);
    private static final AtomicBoolean DID_WARN_BUDGET_DISABLED = new AtomicBoolean(false);
    private static final AtomicBoolean DID_WARN_PLACEMENT_DISABLED = new AtomicBoolean(false);

    /**
     * Result of a selective late pass: whether every step finished without the budget stopping it,
     * and which normalized qualified keys finished. The constructor stores the given set reference
     * and replaces null with an empty set, so callers never receive null.
     */
    public static final class SelectiveChunkPassResult {
        private final boolean completedAllSelected;
        private final Set<String> completedOreKeys;

        public SelectiveChunkPassResult(boolean completedAllSelected, Set<String> completedOreKeys) {
            this.completedAllSelected = completedAllSelected;
            this.completedOreKeys = completedOreKeys != null ? completedOreKeys : Collections.emptySet();
        }

        public boolean isCompletedAllSelected() {
            return completedAllSelected;
        }

        public Set<String> getCompletedOreKeys() {
            return completedOreKeys;
        }
    }

    /**
     * Returns true only when the variable is set and, after trimming, equals "1" or, ignoring
     * case, "true", "yes" or "on". Any other value, an unset variable, or an exception from the
     * environment lookup gives false.
     */
    private static boolean isTrueEnv(String key) {
        try {
            String v = System.getenv(key);
            if (v == null) return false;
            v = v.trim();
            return "1".equals(v)
                    || "true".equalsIgnoreCase(v)
                    || "yes".equalsIgnoreCase(v)
                    || "on".equalsIgnoreCase(v);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Mirror of isTrueEnv for "0", "false", "no" and "off". A value such as "maybe" is neither
     * true nor false here, so the callers of both helpers fall back to their defaults.
     */
    private static boolean isFalseEnv(String key) {
        try {
            String v = System.getenv(key);
            if (v == null) return false;
            v = v.trim();
            return "0".equals(v)
                    || "false".equalsIgnoreCase(v)
                    || "no".equalsIgnoreCase(v)
                    || "off".equalsIgnoreCase(v);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tells an explicitly set variable apart from an unset or blank one. The budget warning needs
     * this because a budget of 0 can also come from the default.
     */
    private static boolean isEnvPresent(String key) {
        try {
            String v = System.getenv(key);
            return v != null && !v.trim().isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Never null after construction, because a null argument is replaced by a new OreConfig.
     */
    private final OreConfig config;

    /**
     * Shared with every ResolvedOre, ResolvedVariant, ResolvedTemplate and ResolvedVeinReplaceRule
     * built in resolveAll. It is also the lookup behind getBlockTypeById, so ids handed out by
     * this runtime resolve through the same cache.
     */
    private final BlockIdCache idCache = new BlockIdCache();
    private final BiomeResolver biomeResolver = new BiomeResolver();

    // Resolved caches
    private volatile List<ResolvedOre> resolvedOresView = Collections.emptyList();
    /**
     * These three views are only ever replaced whole by resolveAll, never changed in place. Chunk
     * passes copy them into locals first, so a rebuild during a pass does not change the lists
     * being iterated.
     */
    private volatile List<ResolvedTemplate> resolvedTemplatesView = Collections.emptyList();
    private volatile Map<Integer, List<ResolvedVeinReplaceRule>> resolvedVeinReplaceByHostView = Collections.emptyMap();

    /**
     * Shared throttle timestamp for the inline re-resolve in processNewChunk (1 second) and for
     * requestResolveRetry (5 seconds). It starts at 0, so the first empty-rules chunk can
     * re-resolve at once.
     */
    private volatile long lastResolveAttemptMs = 0L;

    /**
     * Read once in the constructor, and only "1" or "true" (any case) enable it. The wider yes/on
     * set accepted by isTrueEnv does not apply here.
     */
    private final boolean debug;

    // Per-chunk time budget in milliseconds; 0 disables the timebox.
    // If not set, defaults to 12 when DRANENIX_DEFER_CHUNK_PRELOAD is false, otherwise 0.
    private final int chunkBudgetMs;

    // Per-chunk placement cap. 0 disables the cap.
    private final int maxPlacementsPerChunk;

    // Per-chunk block-check cap.
    private final int maxBlockChecksPerChunk;

    // Re-entrancy guard for async resolve retries (avoid scheduling storms / recursion)
    private final AtomicBoolean resolveRetryScheduled = new AtomicBoolean(false);

    /**
     * May be null. Ores, templates and vein-replace rules receive it as is, and the selective
     * wrapper checks it for null before delegating.
     */
    private final InjectionCallbacks callbacks;
    /**
     * Consulted before any chunk work. Blacklisted worlds get no generation at all, while ignored
     * instance worlds still run world-filtered ores but skip templates and vein-replace rules.
     */
    private final InstanceWorldPolicyConfig instanceWorldPolicy;
    /**
     * Called once per chunk pass. Its result is narrowed per source pack with forPack for ores and
     * templates, and passed whole to vein-replace.
     */
    private final Function<WorldChunk, OreMultipliers> multiplierSource;


    /**
     * Uses no callbacks, the policy from InstanceWorldPolicyConfig.load(), and a multiplier source
     * that always returns OreMultipliers.DEFAULT.
     */
    public OreGenRuntime(OreConfig config) {
        this(config, null, null);
    }

    /**
     * Same as the full constructor with a loaded instance-world policy and default multipliers.
     */
    public OreGenRuntime(OreConfig config, InjectionCallbacks callbacks) {
        this(config, callbacks, null);
    }

    /**
     * @param instanceWorldPolicy if null, loads {@link InstanceWorldPolicyConfig#load()}.
     */
    public OreGenRuntime(OreConfig config, InjectionCallbacks callbacks, InstanceWorldPolicyConfig instanceWorldPolicy) {
        this(config, callbacks, instanceWorldPolicy, chunk -> OreMultipliers.DEFAULT);
    }

    /**
     * Reads all environment knobs once, logs any summary or warnings once per JVM, and resolves
     * rules before returning. Chunk calls made right after construction therefore already see
     * populated views when the config resolves.
     */
    public OreGenRuntime(
            OreConfig config,
            InjectionCallbacks callbacks,
            InstanceWorldPolicyConfig instanceWorldPolicy,
            Function<WorldChunk, OreMultipliers> multiplierSource) {
        // A null multiplier source throws NullPointerException here, before any other field is
        // set.
        this.multiplierSource = Objects.requireNonNull(multiplierSource);
        this.config = config != null ? config : new OreConfig();
        this.callbacks = callbacks;
        this.instanceWorldPolicy = instanceWorldPolicy != null
                ? instanceWorldPolicy
                : InstanceWorldPolicyConfig.load();

        // Pick up a global debug
        this.debug = "1".equals(System.getenv("DRANENIX_DEBUG")) || "true".equalsIgnoreCase(System.getenv("DRANENIX_DEBUG"));

        // Runtime safety knobs:
        // If preloading is not deferred, enforce a small budget by default.
        // An explicit DRANENIX_CHUNK_BUDGET_MS=0 is still respected as disabled.
        int defaultChunkBudgetMs = isFalseEnv("DRANENIX_DEFER_CHUNK_PRELOAD") ? 12 : 0;
        // Values that do not parse fall back to the default: "abc" gives 12 or 0 as chosen above.
        // Negative values parse and act like 0, because every check uses > 0 or <= 0.
        this.chunkBudgetMs = getEnvInt("DRANENIX_CHUNK_BUDGET_MS", defaultChunkBudgetMs);
        // 0 or less disables the placement cap. When the time budget is also 0, no ChunkBudget is
        // created at all.
        this.maxPlacementsPerChunk = getEnvInt("DRANENIX_MAX_PLACEMENTS_PER_CHUNK", 2048);
        // Passed into ChunkBudget only. On its own it never causes a budget to be created, because
        // the null-budget test looks only at the deadline and the placement cap.
        this.maxBlockChecksPerChunk = getEnvInt("DRANENIX_MAX_BLOCK_CHECKS_PER_CHUNK", 12000);

        // Small runtime summary once per JVM session (avoids log spam).
        boolean logRuntimeSummary = isTrueEnv("DRANENIX_LOG_RUNTIME_SUMMARY");
        // compareAndSet on a static flag means only the first runtime instance in the JVM logs the
        // summary, even if several are built.
        if (logRuntimeSummary && DID_LOG_RUNTIME_SUMMARY.compareAndSet(false, true)) {
            try {
                LOGGER.atInfo().log(
                        "[OreGenRuntime] Budget: %dms, MaxPlacementsPerChunk: %d, MaxBlockChecksPerChunk: %d",
                        chunkBudgetMs,
                        maxPlacementsPerChunk,
                        maxBlockChecksPerChunk);
                // Only echoes DRANENIX_VEIN_THICKNESS for the log, with unset or blank shown as
                // "1". The value is not stored or used anywhere in this class.
                try {
                    String thickness = System.getenv("DRANENIX_VEIN_THICKNESS");
                    if (thickness == null || thickness.isBlank()) {
                        thickness = "1";
                    }
                    LOGGER.atInfo().log(
                            "[OreGenRuntime] Vein thickness: %s (set DRANENIX_VEIN_THICKNESS=2 for thicker veins)",
                            thickness.trim());
                } catch (Exception ignored) {
                }
            } catch (Throwable ignored) {
            }
        }

        // If budget or placement cap is explicitly disabled, emit a loud warning once.
        try {
            // The budget warning needs the variable to be present, because the default budget is 0
            // whenever preloading is not explicitly non-deferred. Without this check every default
            // setup would log the warning.
            if (isEnvPresent("DRANENIX_CHUNK_BUDGET_MS") && chunkBudgetMs <= 0) {
                if (DID_WARN_BUDGET_DISABLED.compareAndSet(false, true)) {
                    LOGGER.atWarning().log(
                            "[OreGenRuntime] Time budget is DISABLED (DRANENIX_CHUNK_BUDGET_MS<=0). "
                                    + "This may cause TICK_STEP on chunk pre-load hooks.");
                }
            }
            // The placement default is 2048, so in practice this fires only when
            // DRANENIX_MAX_PLACEMENTS_PER_CHUNK is set to 0 or a negative number.
            if (maxPlacementsPerChunk <= 0) {
                if (DID_WARN_PLACEMENT_DISABLED.compareAndSet(false, true)) {
                    LOGGER.atWarning().log(
                            "[OreGenRuntime] Placement cap is DISABLED (DRANENIX_MAX_PLACEMENTS_PER_CHUNK<=0). "
                                    + "This may cause heavy chunk work.");
                }
            }
        } catch (Throwable ignored) {
        }

        // Fills the three views immediately. It does not set lastResolveAttemptMs, so the throttle
        // in processNewChunk is free on first use.
        resolveAll();
    }



    /**
     * Normal chunk processing.<br>
     * Runs ores, templates and vein-replace rules on a new chunk; returns true if any pass ran.
     */
    public boolean processNewChunk(WorldChunk chunk) {
        // Passing no scheduler means an empty rule set never schedules a background retry. Only
        // the throttled inline re-resolve can run.
        return processNewChunk(chunk, null);
    }

    /**
     * Normal chunk processing.<br>
     * Runs ores, templates and vein-replace rules on a new chunk; returns true if any pass ran.
     * If no rules are resolved yet, a background re-resolve is scheduled on the given scheduler.
     */
    public boolean processNewChunk(WorldChunk chunk, ScheduledExecutorService scheduler) {
        // The blacklist check comes before the null check. A null chunk skips it and returns false
        // on the next line.
        if (chunk != null && instanceWorldPolicy.isBlacklistedWorld(resolveWorldName(chunk))) {
            return false;
        }

        // Nothing is logged and no resolve is attempted for a null chunk.
        if (chunk == null) return false;

        // 0 disables profiling and avoids timing overhead entirely.
        final int profileSlowMs = getEnvInt("DRANENIX_PROFILE_SLOW_CHUNK_MS", 0);
        final boolean profileTopOres = isTrueEnv("DRANENIX_PROFILE_SLOW_CHUNK_TOP_ORES");
        // t0 also works as the "profiling on" flag. Every timing read below is guarded by t0 !=
        // 0L, so with profiling off no System.nanoTime calls are made.
        final long t0 = (profileSlowMs > 0) ? System.nanoTime() : 0L;
        long tBiomeNs = 0L;
        long tOresNs = 0L;
        long tTemplatesNs = 0L;
        long tVeinReplaceNs = 0L;

        // True if any pass ran in this method.
        boolean didRunAnyPass = false;

        // Snapshot resolved rules. They may be rebuilt later.
        List<ResolvedOre> ores = this.resolvedOresView;
        List<ResolvedTemplate> templates = this.resolvedTemplatesView;

        // Entered only when all three views are empty. A config whose entries all fail to resolve
        // stays on this path for every chunk until the block ids become resolvable.
        if (ores.isEmpty() && templates.isEmpty() && resolvedVeinReplaceByHostView.isEmpty()) {
            // Re-resolving is pointless when the config has no ores and no vein-replace rules, so
            // that case falls straight to the retry request below.
            if (!config.getOres().isEmpty() || !config.getVeinReplaces().isEmpty()) {
                // Throttle re-resolve to at most once per second.
                long now = System.currentTimeMillis();
                // Example: chunks at t=1000 ms and t=1500 ms re-resolve only at 1000. A chunk at
                // t=2000 ms or later tries again.
                if (now - lastResolveAttemptMs >= 1000L) {
                    lastResolveAttemptMs = now;
                    resolveAll();
                    ores = this.resolvedOresView;
                    templates = this.resolvedTemplatesView;
                }
            }

            // The vein-replace map is read again here, so a resolve that produced only
            // vein-replace rules lets the pass continue.
            if (ores.isEmpty() && templates.isEmpty() && resolvedVeinReplaceByHostView.isEmpty()) {
                // Both paths share lastResolveAttemptMs. If the inline resolve above just ran, the
                // 5 second backoff returns at once, so a background retry is scheduled only when
                // no inline attempt ran in the last five seconds.
                requestResolveRetry(scheduler);
                return false;
            }
        }

        // The seed depends only on the chunk coordinates, never on the world seed or time.
        // processLoadedChunk and the selective pass rebuild the same value, so they draw the same
        // random sequence for the same chunk. Example: chunk (1, 0) gives 341873128712.
        long seed = (long) chunk.getX() * 341873128712L + (long) chunk.getZ() * 132897987541L;
        // One Random is shared, in order, by every ore and then every template. Adding, removing
        // or reordering a rule changes the draws of every rule after it in this chunk.
        Random rand = new Random(seed);

        // Shifting by 5 multiplies by 32. Chunk x = 3 gives baseX = 96, and the biome probe at
        // baseX + 16 samples x = 112.
        int baseX = chunk.getX() << 5;
        int baseZ = chunk.getZ() << 5;

        // Resolve biome + zone once and pass into ores.
        // Also normalize categoryKey for cheap string compares in the category include and exclude checks.
        WorldgenIntrospection.ZoneBiomeInfo zbi = biomeResolver.tryResolveZoneBiomeInfo(chunk, baseX + 16, baseZ + 16);
        String biomeName = (zbi != null) ? zbi.biomeName : null;
        String zoneName = (zbi != null) ? zbi.zoneName : null;
        // Normalized once per chunk, so each ore's allowed-category check can compare strings
        // directly without normalizing again.
        String categoryKey = ResolvedOre.normalizeCategoryKey((zbi != null) ? zbi.zoneDiscoveryKey : null);

        // The world name was already resolved for the blacklist check. It is resolved again here
        // for filtering and never null, falling back to "world".
        String worldName = resolveWorldName(chunk);
        boolean ignoredInstanceWorld = isIgnoredInstanceWorld(worldName);
        // Called once per chunk, after the empty-rules exit, so chunks that return early never
        // query the multiplier source.
        OreMultipliers multipliers = multiplierSource.apply(chunk);
        if (t0 != 0L) {
            tBiomeNs = System.nanoTime() - t0;
        }

        // Per-chunk time budget + placement cap (safety valve)
        long deadlineNs = 0L;
        // Example: chunkBudgetMs = 12 sets a deadline 12,000,000 ns after this point. Biome lookup
        // and setup time above are not counted against it.
        if (chunkBudgetMs > 0) {
            deadlineNs = System.nanoTime() + (long) chunkBudgetMs * 1_000_000L;
        }

        // ChunkBudget is created when the timebox or the placement cap is enabled.
        final ChunkBudget budget = (deadlineNs <= 0L && maxPlacementsPerChunk <= 0)
                ? null
                : new ChunkBudget(deadlineNs, maxPlacementsPerChunk, maxBlockChecksPerChunk);


        // Run ore definitions first (if still time/cap remaining)
        long tOresStart = (t0 != 0L) ? System.nanoTime() : 0L;

        // Optional profiling: find which ore definition is the hottest in slow chunks.
        String topOre1 = null;
        String topOre2 = null;
        String topOre3 = null;
        long topOre1Ns = 0L;
        long topOre2Ns = 0L;
        long topOre3Ns = 0L;

        // Ores run before templates and vein-replace, so when the budget runs out part way, later
        // rule kinds are the ones skipped.
        for (ResolvedOre ore : ores) {
            // Checked before each ore rather than inside generateInChunk's result. One ore can run
            // past the deadline, but no further ore starts afterwards.
            if (budget != null && budget.shouldStop()) break;

            // Filter by world
            if (!ore.isAllowedForWorld(worldName, ignoredInstanceWorld)) continue;


            // Set as soon as an ore passes the world filter, even if it then places nothing. The
            // return value means "some pass ran", not "something was placed".
            didRunAnyPass = true;

            long oreStart = (t0 != 0L && profileTopOres) ? System.nanoTime() : 0L;
            // The literal 0 is the Y cap and the three false flags are the mode switches that the
            // late passes set differently. All ores share this chunk's rand and budget.
            ore.generateInChunk(
                    chunk,
                    baseX,
                    baseZ,
                    biomeName,
                    zoneName,
                    categoryKey,
                    worldName,
                    ignoredInstanceWorld,
                    rand,
                    0,
                    budget,
                    callbacks,
                    false,
                    false,
                    multipliers.forPack(ore.getSourcePackId()),
                    false);
            // Records this ore's elapsed time into a fixed top-3 using six locals, so profiling
            // adds no collections. Example: times 5, 9 and 3 ns end as top1 = 9, top2 = 5, top3 =
            // 3.
            if (t0 != 0L && profileTopOres) {
                long oreNs = System.nanoTime() - oreStart;
                String oreId = ore.getOreDefId();
                // Manual top-3 tracking (no allocations, very cheap).
                if (oreNs > topOre1Ns) {
                    // A new maximum pushes the old first and second down one place, and the old
                    // third is dropped.
                    topOre3Ns = topOre2Ns; topOre3 = topOre2;
                    topOre2Ns = topOre1Ns; topOre2 = topOre1;
                    topOre1Ns = oreNs;     topOre1 = oreId;
                } else if (oreNs > topOre2Ns) {
                    topOre3Ns = topOre2Ns; topOre3 = topOre2;
                    topOre2Ns = oreNs;     topOre2 = oreId;
                } else if (oreNs > topOre3Ns) {
                    topOre3Ns = oreNs;     topOre3 = oreId;
                }
            }
        }
        // This covers the whole ore loop, including ores skipped by the world filter.
        if (t0 != 0L) {
            tOresNs = System.nanoTime() - tOresStart;
        }

        // Then run templates (if still within budget/cap)
        long tTemplatesStart = (t0 != 0L) ? System.nanoTime() : 0L;
        // Templates never apply to ignored instance worlds.
        if (!ignoredInstanceWorld) {
            // Templates share the same rand and budget, so they see the draws and placements left
            // by the ores above.
            for (ResolvedTemplate tr : templates) {
                if (budget != null && budget.shouldStop()) break;

                // Set once per template actually started, whatever it places.
                didRunAnyPass = true;

                            // Same argument pattern as the ore call: Y cap 0, false mode flags,
                            // and a per-pack multiplier from the template's source pack.
                            tr.injectNearBaseVeins(
                                    chunk,
                                    baseX,
                                    baseZ,
                                    rand,
                                    0,
                                    budget,
                                    callbacks,
                                    false,
                                    false,
                                    multipliers.forPack(tr.getSourcePackId()),
                                    false);
                        }
                    }
                    if (t0 != 0L) {
                        tTemplatesNs = System.nanoTime() - tTemplatesStart;
                    }

                    // Then apply vein-replace rules (if still within budget)
                    Map<Integer, List<ResolvedVeinReplaceRule>> vr = this.resolvedVeinReplaceByHostView;
                    // The vein map was just copied into vr. This snapshot is taken here rather
                    // than at the start, so it reflects any resolve that finished during the ore
                    // and template passes.
                    long tVrStart = (t0 != 0L) ? System.nanoTime() : 0L;
                    if (!ignoredInstanceWorld) {
                        // Vein-replace skips the budget.shouldStop check used by the loops above.
                        // It receives the budget and the raw seed, not rand, so its randomness
                        // does not depend on how many draws the ores and templates used.
                        if (vr != null && !vr.isEmpty()) {

                            didRunAnyPass = true;

                            // Receives the full multipliers object rather than a per-pack slice,
                            // because it handles rules from several packs in one call.
                            VeinReplaceRuntime.applyInChunk(
                                    chunk,
                                    baseX,
                                    baseZ,
                                    biomeName,
                                    zoneName,
                                    categoryKey,
                                    seed,
                                    0,
                                    budget,
                                    vr,
                                    callbacks,
                                    multipliers);
                        }
                    }
                    if (t0 != 0L) {
                        tVeinReplaceNs = System.nanoTime() - tVrStart;
                    }

                    // Emit a slow-chunk breakdown if it took "too long" (even if the budget was enabled).
                    if (t0 != 0L) {
                        // Total time includes the biome lookup and setup, so it can exceed the sum
                        // of the four phase timings.
                        long totalNs = System.nanoTime() - t0;
                        long totalMs = totalNs / 1_000_000L;
                        // With DRANENIX_PROFILE_SLOW_CHUNK_MS=50, a chunk taking 49 ms logs
                        // nothing and one taking 50 ms logs. Integer division truncates, so 50.9
                        // ms counts as 50.
                        if (totalMs >= profileSlowMs) {
                            long biomeMs = tBiomeNs / 1_000_000L;
                            long oresMs = tOresNs / 1_000_000L;
                            long tmplMs = tTemplatesNs / 1_000_000L;
                            long vrMs = tVeinReplaceNs / 1_000_000L;
                            // -1 marks "no budget object" in the log line, which tells an uncapped
                            // pass apart from a capped pass that placed nothing.
                            int rem = (budget != null) ? budget.getRemainingPlacements() : -1;
                            int placed = (budget != null) ? budget.getPlacements() : -1;
                            int maxP = (budget != null) ? budget.getMaxPlacements() : -1;
                            LOGGER.atWarning().log(
                                    "[SLOW_CHUNK] %dms chunk=[%d,%d] biome=%s zone=%s cat=%s | biome=%dms ores=%dms templates=%dms veinReplace=%dms budgetMs=%d placed=%d/%d remainingPlacements=%d",
                                    totalMs,
                                    chunk.getX(),
                                    chunk.getZ(),
                                    String.valueOf(biomeName),
                                    String.valueOf(zoneName),
                                    String.valueOf(categoryKey),
                                    biomeMs,
                                    oresMs,
                                    tmplMs,
                                    vrMs,
                                    chunkBudgetMs,
                                    placed,
                                    maxP,
                                    rem);

                            // Optional: top ore definition inside this slow chunk.
                            if (profileTopOres && topOre1 != null && t0 != 0L) {
                                long o1ms = topOre1Ns / 1_000_000L;
                                long o2ms = topOre2Ns / 1_000_000L;
                                long o3ms = topOre3Ns / 1_000_000L;
                                int checks = (budget != null) ? budget.getBlockChecks() : -1;
                                LOGGER.atWarning().log(
                                        "[SLOW_CHUNK_TOP_ORES] chunk=[%d,%d] checks=%d top=%s:%dms, %s:%dms, %s:%dms",
                                        chunk.getX(),
                                        chunk.getZ(),
                                        checks,
                                        String.valueOf(topOre1), o1ms,
                                        String.valueOf(topOre2), o2ms,
                                        String.valueOf(topOre3), o3ms);
                            }
                        }
                    }

                    // False here also covers chunks where every ore was filtered out by world and
                    // no templates or vein rules were eligible.
                    return didRunAnyPass;
                }





    /**
     * Post-process a chunk by running ores and templates with a fixed budget.
     *
     * Uses a per-chunk Random seeded from the given seed and the chunk index.
     *
     * @param clearMaxY Y limit passed to ores and templates.
     * @return number of placements made.
     */
    public int addExtraOres(WorldChunk chunk, long seed, int clearMaxY) {
        // A null chunk skips the blacklist check. The coordinate reads below dereference it, so
        // callers must pass a non-null chunk.
        if (chunk != null && instanceWorldPolicy.isBlacklistedWorld(resolveWorldName(chunk))) {
            return 0;
        }

        // Stable world name for world filtering (never NPE). Cheap compare; no I/O.
        String worldName = resolveWorldName(chunk);
        boolean ignoredInstanceWorld = isIgnoredInstanceWorld(worldName);
        OreMultipliers multipliers = multiplierSource.apply(chunk);

        // Same 32-block scaling as processNewChunk. Example: chunk x = -1 gives baseX = -32.
        int baseX = chunk.getX() << 5;
        int baseZ = chunk.getZ() << 5;

        WorldgenIntrospection.ZoneBiomeInfo zbi = biomeResolver.tryResolveZoneBiomeInfo(chunk, baseX + 16, baseZ + 16);
        String biomeName = (zbi != null) ? zbi.biomeName : null;
        String zoneName = (zbi != null) ? zbi.zoneName : null;
        String categoryKey = ResolvedOre.normalizeCategoryKey((zbi != null) ? zbi.zoneDiscoveryKey : null);

        // Stable per-chunk randomness.
        Random rand = new Random(seed ^ chunk.getIndex());

        // A fixed budget of 12 ms, 256 placements and 12,000 block checks, independent of the
        // environment knobs. This pass stays bounded even when the configured budget is disabled.
        ChunkBudget budget = new ChunkBudget(System.nanoTime() + 12_000_000L, 256, 12_000);

        // The randomness comes from seed ^ chunk.getIndex(), so results depend on the caller's
        // seed and differ from the coordinate-only seed used by the other passes.
        for (ResolvedOre ro : resolvedOresView) {
            if (budget.shouldStop()) break;
            // Unlike the other passes, this loop does not call isAllowedForWorld. The world name
            // and ignore flag are only passed through to generateInChunk.
            ro.generateInChunk(
                    chunk,
                    baseX,
                    baseZ,
                    biomeName,
                    zoneName,
                    categoryKey,
                    worldName,
                    ignoredInstanceWorld,
                    rand,
                    clearMaxY,
                    budget,
                    this.callbacks,
                    true,
                    true,
                    multipliers.forPack(ro.getSourcePackId()),
                    true);
        }

        // Templates never apply to ignored instance worlds.
        if (!ignoredInstanceWorld) {
            // Runs only if ores left budget, and stops as soon as shouldStop reports exhaustion.
            // Vein-replace rules are not part of this pass.
            for (ResolvedTemplate tr : resolvedTemplatesView) {
                if (budget.shouldStop()) break;
                tr.injectNearBaseVeins(
                        chunk,
                        baseX,
                        baseZ,
                        rand,
                        clearMaxY,
                        budget,
                        this.callbacks,
                        true,
                        true,
                        multipliers.forPack(tr.getSourcePackId()),
                        true);
            }
        }

        // Counts placements from both loops, because both share the one budget. It is at most 256
        // if the cap holds.
        return budget.getPlacements();
    }

    /**
     * Delayed/late pass (after chunk is loaded).
     *
     * Executes the same per-chunk pipeline as processNewChunk with the same deterministic seed,
     * limited to the given Y cap, as a safety-net for chunks not processed at generation time.
     */
    public void processLoadedChunk(WorldChunk chunk, int clearMaxY) {
        // No result is returned, so callers cannot tell a blacklisted skip from a completed pass.
        if (chunk != null && instanceWorldPolicy.isBlacklistedWorld(resolveWorldName(chunk))) {
            return;
        }

        // Unlike processNewChunk, empty rules here simply return. There is no inline re-resolve
        // and no scheduled retry.
        if (chunk == null) return;

        // Reuse the exact same resolved rule sets as normal pre-load processing.
        List<ResolvedOre> ores = this.resolvedOresView;
        List<ResolvedTemplate> templates = this.resolvedTemplatesView;
        // All three views must be empty to skip. With only vein-replace rules resolved, the pass
        // still runs.
        if (ores.isEmpty() && templates.isEmpty() && resolvedVeinReplaceByHostView.isEmpty()) {
            return;
        }

        // IMPORTANT: Use the SAME deterministic seed as initial-generation pass.
        long seed = (long) chunk.getX() * 341873128712L + (long) chunk.getZ() * 132897987541L;
        // Consumed by ores and then templates in the same order as processNewChunk. Rule order and
        // draws match the pre-load pass exactly only when the world filter admits the same ores.
        Random rand = new Random(seed);

        int baseX = chunk.getX() << 5;
        int baseZ = chunk.getZ() << 5;

        WorldgenIntrospection.ZoneBiomeInfo zbi = biomeResolver.tryResolveZoneBiomeInfo(chunk, baseX + 16, baseZ + 16);
        String biomeName = (zbi != null) ? zbi.biomeName : null;
        String zoneName = (zbi != null) ? zbi.zoneName : null;
        String categoryKey = ResolvedOre.normalizeCategoryKey((zbi != null) ? zbi.zoneDiscoveryKey : null);

        String worldName = resolveWorldName(chunk);
        boolean ignoredInstanceWorld = isIgnoredInstanceWorld(worldName);
        OreMultipliers multipliers = multiplierSource.apply(chunk);

        // Negative caps clamp to 0. Example: -5 becomes 0, the same value processNewChunk always
        // passes.
        final int yCap = Math.max(0, clearMaxY);

        // Built from the same knobs as processNewChunk, so this late pass gets a fresh timebox of
        // its own rather than sharing the earlier one.
        long deadlineNs = 0L;
        if (chunkBudgetMs > 0) {
            deadlineNs = System.nanoTime() + (long) chunkBudgetMs * 1_000_000L;
        }

        // Null when both the time budget and the placement cap are disabled. Everything downstream
        // receives null and runs uncapped.
        final ChunkBudget budget = (deadlineNs <= 0L && maxPlacementsPerChunk <= 0)
                ? null
                : new ChunkBudget(deadlineNs, maxPlacementsPerChunk, maxBlockChecksPerChunk);

        // No shouldStop check in this loop. Every allowed ore is started, and any limiting happens
        // inside generateInChunk through the budget passed to it.
        for (ResolvedOre ore : ores) {
                            // Filter by world
                            if (!ore.isAllowedForWorld(worldName, ignoredInstanceWorld)) continue;
                            // The mode flags are false here, as in processNewChunk. Only the Y cap
                            // differs from the pre-load call.
                            ore.generateInChunk(
                                    chunk,
                                    baseX,
                                    baseZ,
                                    biomeName,
                                    zoneName,
                                    categoryKey,
                            worldName,
                            ignoredInstanceWorld,
                            rand,
                                    yCap,
                                    budget,
                                    this.callbacks,
                                    false,
                                    false,
                                    multipliers.forPack(ore.getSourcePackId()),
                                    false);
        }

        // Templates never apply to ignored instance worlds.
        if (!ignoredInstanceWorld) {
            // Also runs every template without checking shouldStop between them.
            for (ResolvedTemplate tr : templates) {
                tr.injectNearBaseVeins(
                        chunk,
                        baseX,
                        baseZ,
                        rand,
                        yCap,
                        budget,
                        this.callbacks,
                        false,
                        false,
                        multipliers.forPack(tr.getSourcePackId()),
                        false);
            }
        }

        // Read after the ore and template passes, so a resolve that finished meanwhile is already
        // visible to this step.
        Map<Integer, List<ResolvedVeinReplaceRule>> vr = this.resolvedVeinReplaceByHostView;
        if (!ignoredInstanceWorld) {
            if (vr != null && !vr.isEmpty()) {
                // Gets the coordinate-derived seed directly, the same value processNewChunk
                // passes, so vein-replace randomness matches between the two passes.
                VeinReplaceRuntime.applyInChunk(
                        chunk,
                        baseX,
                        baseZ,
                        biomeName,
                        zoneName,
                        categoryKey,
                        seed,
                        yCap,
                        budget,
                        vr,
                        this.callbacks,
                        multipliers);
            }
        }
    }

    /**
        * Selective late pass.
        *
        * Runs only ores whose qualified key exists in includeOreKeys.
        */
        public boolean processLoadedChunkSelective(
            WorldChunk chunk,
            int yCap,
            Set<String> includeOreKeys,
            boolean retrogenMode) {
        // Drops the per-key detail and returns only whether the pass finished without the budget
        // stopping it. forceExcludeSurface defaults to false.
        return processLoadedChunkSelectiveDetailed(chunk, yCap, includeOreKeys, retrogenMode, false)
            .isCompletedAllSelected();
        }

        public boolean processLoadedChunkSelective(
            WorldChunk chunk,
            int yCap,
            Set<String> includeOreKeys,
            boolean retrogenMode,
            boolean forceExcludeSurface) {
        // Same as the four-argument form, but lets the caller choose surface exclusion.
        return processLoadedChunkSelectiveDetailed(chunk, yCap, includeOreKeys, retrogenMode, forceExcludeSurface)
            .isCompletedAllSelected();
        }

        /**
        * Detailed selective late pass that reports exactly which selected ore keys completed.
        * Partial completion is expected when timebox/placement budgets stop the pass early.
        */
        public SelectiveChunkPassResult processLoadedChunkSelectiveDetailed(
            WorldChunk chunk,
            int yCap,
            Set<String> includeOreKeys,
            boolean retrogenMode,
            boolean forceExcludeSurface) {
        // A blacklisted world reports completed with no keys, so callers tracking progress treat
        // it as done rather than retrying.
        if (chunk != null && instanceWorldPolicy.isBlacklistedWorld(resolveWorldName(chunk))) {
            return new SelectiveChunkPassResult(true, Collections.emptySet());
        }
        // Null chunks also report completed with no keys, which keeps retry loops from spinning on
        // them.
        if (chunk == null) return new SelectiveChunkPassResult(true, Collections.emptySet());

        // includeOreKeys must hold normalized keys such as "packa||Copper". An unnormalized entry
        // like " PackA||Copper" never matches, and an empty set is treated as nothing to do.
        if (includeOreKeys == null || includeOreKeys.isEmpty()) {
            return new SelectiveChunkPassResult(true, Collections.emptySet());
        }

        // Snapshot resolved rules; they can be rebuilt concurrently.
        final List<ResolvedOre> ores = this.resolvedOresView;
        final List<ResolvedTemplate> templates = this.resolvedTemplatesView;
        // With no resolved rules this also reports completed, so selected keys stay absent from
        // the completed set without the pass counting as stopped.
        if (ores.isEmpty() && templates.isEmpty() && resolvedVeinReplaceByHostView.isEmpty()) {
            return new SelectiveChunkPassResult(true, Collections.emptySet());
        }

        // Same coordinate seed as the other chunk passes. Skipped ores do not draw from rand, so
        // draw order depends on which keys are selected.
        long seed = (long) chunk.getX() * 341873128712L + (long) chunk.getZ() * 132897987541L;
        Random rand = new Random(seed);

        int baseX = chunk.getX() << 5;
        int baseZ = chunk.getZ() << 5;

        WorldgenIntrospection.ZoneBiomeInfo zbi = biomeResolver.tryResolveZoneBiomeInfo(chunk, baseX + 16, baseZ + 16);
        String biomeName = (zbi != null) ? zbi.biomeName : null;
        String zoneName = (zbi != null) ? zbi.zoneName : null;
        String categoryKey = ResolvedOre.normalizeCategoryKey((zbi != null) ? zbi.zoneDiscoveryKey : null);

        String worldName = resolveWorldName(chunk);
        boolean ignoredInstanceWorld = isIgnoredInstanceWorld(worldName);
        OreMultipliers multipliers = multiplierSource.apply(chunk);

        // Example: a yCap of -1 becomes 0. Positive caps pass through unchanged.
        int cap = Math.max(0, yCap);

        // If a timebox/placement budget is configured, use it; otherwise keep the pass uncapped.
        long deadlineNs = 0L;
        if (chunkBudgetMs > 0) {
            deadlineNs = System.nanoTime() + ((long) chunkBudgetMs * 1_000_000L);
        }
        final ChunkBudget budget = (deadlineNs <= 0L && maxPlacementsPerChunk <= 0)
                ? null
                : new ChunkBudget(deadlineNs, maxPlacementsPerChunk, maxBlockChecksPerChunk);

        // Only keys whose work finished before the budget stopped are added. A selected key with
        // no matching rule is never added, yet the pass can still report completed.
        HashSet<String> completedKeys = new HashSet<>();
        HashSet<ResolvedTemplate> finishedTemplates = new HashSet<>();
        // Once set, every later stage is skipped and the result reports incomplete.
        boolean stoppedEarly = false;

        // Unlike processLoadedChunk, this loop checks the budget before and after each ore, so the
        // result can say exactly which ores finished.
        for (ResolvedOre ore : ores) {
            if (budget != null && budget.shouldStop()) {
                stoppedEarly = true;
                break;
            }
            // Resolved lists are never given null entries by resolveAll. The guard is defensive.
            if (ore == null) continue;
            // The ore's key is normalized the same way as the caller's keys would need to be, so
            // pack case and surrounding spaces do not affect matching.
            String key = normalizeQualifiedOreKey(ore.getQualifiedOreKey());
            // Selection is checked before the world filter. An unselected ore costs only one key
            // normalization.
            if (!includeOreKeys.contains(key)) continue;
            if (!ore.isAllowedForWorld(worldName, ignoredInstanceWorld)) continue;

            ore.generateInChunk(
                    chunk,
                    baseX,
                    baseZ,
                    biomeName,
                    zoneName,
                    categoryKey,
                    worldName,
                    ignoredInstanceWorld,
                    rand,
                    cap,
                    budget,
                    this.callbacks,
                    retrogenMode,
                    forceExcludeSurface,
                    multipliers.forPack(ore.getSourcePackId()),
                    false);
            // If the budget ran out during this ore, its key is not recorded, because its
            // placements may be partial.
            if (budget != null && budget.shouldStop()) {
                stoppedEarly = true;
                break;
            }
            // Keys are shared across kinds. If an ore and a template have the same key, the key is
            // taken out again below when its template does not finish.
            completedKeys.add(key);
        }

        // Templates never apply to ignored instance worlds.
        if (!stoppedEarly && !ignoredInstanceWorld) {
            // Templates run only when every selected ore finished, with the same before-and-after
            // budget checks.
            for (ResolvedTemplate tr : templates) {
                if (budget != null && budget.shouldStop()) {
                    stoppedEarly = true;
                    break;
                }
                if (tr == null) continue;
                // A template's key uses the same "pack||ore" form as ores, so one selected key can
                // pick up both the ore and the template of a definition.
                String key = normalizeQualifiedOreKey(tr.getQualifiedOreKey());
                if (!includeOreKeys.contains(key)) continue;
                tr.injectNearBaseVeins(
                        chunk,
                        baseX,
                        baseZ,
                        rand,
                        cap,
                        budget,
                        this.callbacks,
                        retrogenMode,
                        forceExcludeSurface,
                        multipliers.forPack(tr.getSourcePackId()),
                        false);
                // A template that exhausts the budget is treated as partial and its key is left
                // out.
                if (budget != null && budget.shouldStop()) {
                    stoppedEarly = true;
                    break;
                }
                completedKeys.add(key);
                finishedTemplates.add(tr);
            }
        }
        // After a stop, a key whose template did not run to the end is not complete, even when
        // its ore finished, so the caller retries it.
        if (stoppedEarly && !ignoredInstanceWorld) {
            for (ResolvedTemplate tr : templates) {
                if (tr != null && !finishedTemplates.contains(tr)) {
                    completedKeys.remove(normalizeQualifiedOreKey(tr.getQualifiedOreKey()));
                }
            }
        }

        // Vein replace rules (are qualified as "sourcePackId||oreDefinitionId").
        if (!stoppedEarly && !ignoredInstanceWorld) {
            // Builds a filtered copy of the host map holding only selected rules. Each host's list
            // keeps the priority order resolveAll sorted it into.
            Map<Integer, List<ResolvedVeinReplaceRule>> selected = new HashMap<>();
            Set<String> selectedKeys = new HashSet<>();
            for (Map.Entry<Integer, List<ResolvedVeinReplaceRule>> host : resolvedVeinReplaceByHostView.entrySet()) {
                for (ResolvedVeinReplaceRule rule : host.getValue()) {
                    // Vein-replace rules have no qualified-key getter, so the key is assembled
                    // here from pack and definition id. Example: pack "PackA" and id "copper" give
                    // "packa||copper".
                    String key = normalizeQualifiedOreKey(rule.sourcePackId + "||" + rule.oreDefinitionId);
                    if (!includeOreKeys.contains(key)) continue;
                    // Hosts whose rules are all unselected get no entry, so applyInChunk iterates
                    // only relevant hosts.
                    selected.computeIfAbsent(host.getKey(), ignored -> new ArrayList<>()).add(rule);
                    selectedKeys.add(key);
                }
            }
            // When no vein-replace rule is selected, nothing runs, and the stoppedEarly value from
            // the ore and template stages stands.
            if (!selected.isEmpty()) {
                // Wraps the runtime's callbacks so that vein-replace, which has no
                // forceExcludeSurface parameter, still honors surface exclusion.
                InjectionCallbacks selectiveCallbacks = new InjectionCallbacks() {
                    // The coordinate-only skip check never skips. Surface exclusion needs the
                    // chunk to look up column height.
                    @Override
                    public boolean shouldSkipRetrogenAt(int x, int y, int z) {
                        return false;
                    }

                    @Override
                    public void onPlaced(String oreDefinitionId, String sourcePackId, int x, int y, int z, int placedOreBlockTypeId, int replacedBlockTypeId) {
                    }

                    // Skips a position when surface exclusion is on and y is at or above the
                    // column height, or when the outer callbacks say to skip. Example: height 70
                    // skips y = 70 and above, and allows y = 69.
                    @Override
                    public boolean shouldSkipRetrogenAt(WorldChunk chunk, int x, int y, int z) {
                        // The outer callbacks are consulted second, only when the surface test did
                        // not already skip, and only when they are non-null.
                        return (forceExcludeSurface && y >= ChunkAccess.getHeight(chunk, x, z))
                                || (OreGenRuntime.this.callbacks != null && OreGenRuntime.this.callbacks.shouldSkipRetrogenAt(chunk, x, y, z));
                    }

                    @Override
                    public void onPlaced(
                            WorldChunk chunk,
                            String oreDefinitionId,
                            String sourcePackId,
                            int x,
                            int y,
                            int z,
                            int placedOreBlockTypeId,
                            int replacedBlockTypeId) {
                        // The coordinate-only onPlaced above does nothing, so placement reporting
                        // reaches the outer callbacks only through this chunk-aware variant.
                        if (OreGenRuntime.this.callbacks != null) {
                            OreGenRuntime.this.callbacks.onPlaced(
                                    chunk,
                                    oreDefinitionId,
                                    sourcePackId,
                                    x,
                                    y,
                                    z,
                                    placedOreBlockTypeId,
                                    replacedBlockTypeId);
                        }
                    }
                };
                // Receives the filtered map and the wrapping callbacks, with the same seed and cap
                // as the ores and templates above.
                VeinReplaceRuntime.applyInChunk(
                        chunk,
                        baseX,
                        baseZ,
                        biomeName,
                        zoneName,
                        categoryKey,
                        seed,
                        cap,
                        budget,
                        selected,
                        selectiveCallbacks,
                        multipliers);
                // All selected vein-replace keys are counted together: a stop during this single
                // call marks none of them complete.
                if (budget != null && budget.shouldStop()) {
                    stoppedEarly = true;
                } else {
                    completedKeys.addAll(selectedKeys);
                }
            }
        }

        // completedAllSelected is true whenever no stage hit the budget, even if some selected
        // keys had no matching rule or were filtered out by world.
        return new SelectiveChunkPassResult(!stoppedEarly, completedKeys);
            }

    /** Returns ore block ids for an ore definition id; empty if none. */
    public int[] getOreBlockIdsForOreDef(String oreDefId) {
        // Null or blank ids return an empty array rather than null, so callers can iterate without
        // checking.
        if (oreDefId == null || oreDefId.isBlank()) return new int[0];
        // Collects ids from both resolved ores and templates with case-insensitive id matching.
        // The set removes duplicates, so an id used by both appears once, and the array order
        // follows set iteration order.
        HashSet<Integer> ids = new HashSet<>();
        for (ResolvedOre ro : this.resolvedOresView) {
            if (ro != null && oreDefId.equalsIgnoreCase(ro.getOreDefId())) {
                for (int id : ro.getOreBlockIds()) {
                    ids.add(id);
                }
            }
        }
        for (ResolvedTemplate rt : this.resolvedTemplatesView) {
            if (rt != null && oreDefId.equalsIgnoreCase(rt.getOreDefId())) {
                for (int id : rt.getCustomOreIds()) {
                    ids.add(id);
                }
            }
        }
        // The set size gives the exact array length, so the copy loop below fills every slot.
        int[] out = new int[ids.size()];
        int i = 0;
        for (Integer id : ids) out[i++] = id;
        return out;
    }

    /**
     * Delegates to the same cache that resolved every id in the rules, so ids from
     * getOreBlockIdsForOreDef map back to block types here.
     */
    public BlockType getBlockTypeById(int id) {
        return idCache.getTypeById(id);
    }

    /**
     * Returns a snapshot of all qualified ore keys currently supported by the loaded config/runtime.
     *
     * Key format is "sourcePackId||oreDefinitionId" (pack id lower-cased).
     */
    public Set<String> getAllQualifiedOreKeysSnapshot() {
        // A null world name is passed on to the blacklist and instance checks of the policy. The
        // result depends on how the policy treats null.
        return getAllQualifiedOreKeysSnapshotForWorld(null);
    }

    /**
     * Returns qualified keys allowed for a specific world context.
     * Ignored instance worlds exclude template and vein-replace rules; blacklisted worlds get none.
     */
    public Set<String> getAllQualifiedOreKeysSnapshotForWorld(String worldName) {
        // Blacklisted worlds return an immutable empty set, matching the selective pass, which
        // does nothing there.
        if (instanceWorldPolicy.isBlacklistedWorld(worldName)) {
            return Collections.emptySet();
        }
        // Ignored instance worlds list only ores that pass their own world filter. Templates and
        // vein-replace keys are left out, matching what the chunk passes actually run there.
        boolean ignoredInstanceWorld = isIgnoredInstanceWorld(worldName);
        HashSet<String> out = new HashSet<>();
        // Replace-host ores
        for (ResolvedOre ore : resolvedOresView) {
            // Each ore key is normalized, and blank results are dropped so "" never appears as a
            // key.
            if (ore == null) continue;
            if (!ore.isAllowedForWorld(worldName, ignoredInstanceWorld)) continue;
            String key = normalizeQualifiedOreKey(ore.getQualifiedOreKey());
            if (!key.isBlank()) {
                out.add(key);
            }
        }

        // Templates and vein-replace rules are gated separately, though both use the same flag.
        if (!ignoredInstanceWorld) {
            // Template ores
            for (ResolvedTemplate tr : resolvedTemplatesView) {
                if (tr == null) continue;
                String key = normalizeQualifiedOreKey(tr.getQualifiedOreKey());
                if (!key.isBlank()) {
                    out.add(key);
                }
            }
        }

        // Vein-replace rules are listed from every host. A rule that appears under several hosts
        // still adds its key only once, because the result is a set.
        if (!ignoredInstanceWorld) {
            // Multi-host VEIN_REPLACE rules
            for (List<ResolvedVeinReplaceRule> rules : resolvedVeinReplaceByHostView.values()) {
                for (ResolvedVeinReplaceRule rule : rules) {
                    // Builds the same key form the selective pass matches against, so any key
                    // returned here can be passed back to it as a selection.
                    out.add(normalizeQualifiedOreKey(rule.sourcePackId + "||" + rule.oreDefinitionId));
                }
            }
        }

        return out;
    }

    /**
     * Always returns a non-blank name, so world filtering and logging never see null.
     */
    private String resolveWorldName(WorldChunk chunk) {
        // "world" is the single fallback used for a null chunk, a missing world, a blank name, or
        // any exception.
        if (chunk == null) return "world";
        try {
            // Catches Throwable, so any failure reaching the world falls back to "world" instead
            // of breaking chunk generation.
            World w = ChunkAccess.getWorld(chunk);
            if (w == null) return "world";
            String name = w.getName();
            if (name == null || name.isBlank()) return "world";
            return name;
        } catch (Throwable ignored) {
            return "world";
        }
    }

    /**
     * The constructor always sets the policy, so the null check never returns false in practice.
     * It only guards the field access.
     */
    private boolean isIgnoredInstanceWorld(String worldName) {
        InstanceWorldPolicyConfig policy = this.instanceWorldPolicy;
        if (policy == null) return false;
        return policy.isIgnoredInstanceWorld(worldName);
    }

    /**
     * Normalizes "pack||ore" keys: the pack is trimmed and lower-cased with Locale.ROOT, and the
     * ore id is trimmed with its case kept. Example: " PackA || Copper " becomes "packa||Copper".
     */
    private static String normalizeQualifiedOreKey(String key) {
        if (key == null) return "";
        // \Q..\E makes "||" literal instead of two regex alternations. A limit of 2 splits only
        // once, so "a||b||c" gives pack "a" and ore "b||c".
        String[] parts = key.split("\\Q||\\E", 2);
        String pack = "";
        String ore = "";
        // Both parts exist whenever the separator is present. An empty pack, as in "||copper",
        // stays an empty string.
        if (parts.length >= 2) {
            pack = (parts[0] != null) ? parts[0].trim().toLowerCase(Locale.ROOT) : "";
            ore = (parts[1] != null) ? parts[1].trim() : "";
        } else {
            // A key without a separator is taken as an ore id with an empty pack. Example:
            // "copper" becomes "||copper".
            ore = key.trim();
        }
        // A blank ore id yields "" rather than "pack||", and callers drop blank keys.
        if (ore.isBlank()) return "";
        return pack + "||" + ore;
    }

    /**
     * Schedules at most one background resolveAll, at most once every five seconds. This is only
     * used when a chunk arrives with empty rules.
     */
    private void requestResolveRetry(ScheduledExecutorService scheduler) {
        // Without a scheduler there is no background retry.
        if (scheduler == null) return;

        // The timestamp is updated before scheduling, so a call that then loses the race below
        // still pushes the next attempt back five seconds.
        long now = System.currentTimeMillis();
        // Backoff to avoid log/CPU storms if the config is genuinely empty/invalid.
        if (now - lastResolveAttemptMs < 5000L) return;
        lastResolveAttemptMs = now;

        // Only one retry can be pending. The flag is cleared in the finally block of the scheduled
        // task, not here.
        if (!resolveRetryScheduled.compareAndSet(false, true)) {
            return;
        }

        // Runs resolveAll two seconds later on the caller's scheduler. Any Throwable is swallowed
        // so a failing resolve cannot kill the scheduler thread.
        scheduler.schedule(() -> {
            try {
                if (debug) LOGGER.atInfo().log("Resolved rules empty; retrying resolveAll() in background...");
                resolveAll();
            } catch (Throwable ignored) {
                // Never let background retry crash the server.
            } finally {
                // Cleared even when resolveAll throws. Otherwise no later retry could ever be
                // scheduled.
                resolveRetryScheduled.set(false);
            }
        }, 2L, TimeUnit.SECONDS);
    }

    /**
     * Missing, blank or unparsable values return the fallback. Example: " 30 " gives 30 and "30ms"
     * gives the fallback. Negative numbers are returned as is.
     */
    private static int getEnvInt(String key, int fallback) {
        try {
            String v = System.getenv(key);
            if (v == null) return fallback;
            v = v.trim();
            // Values are trimmed first, so a value of only spaces also returns the fallback.
            if (v.isEmpty()) return fallback;
            return Integer.parseInt(v);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Builds a string used only to suppress repeated debug logs: the source-file count, then
     * sorted lowercase ore and template ids, then the vein rule count. Example: 2 files, ore
     * "Iron", template "Gold" and 3 vein rules give "2|R:iron,T:gold,V:3".
     */
    private String computeResolveSignature() {
        // Keep it cheap and avoid I/O. This is only for "don't spam identical logs".
        int srcCount = 0;
        try {
            // getSourceFiles() is called twice, and any failure simply leaves the count at 0.
            if (config.getSourceFiles() != null) srcCount = config.getSourceFiles().size();
        } catch (Throwable ignored) {
        }

        // Duplicates are kept, so two ore definitions with the same id give a different signature
        // than one.
        ArrayList<String> keys = new ArrayList<>();
        for (ResolvedOre ro : this.resolvedOresView) {
            if (ro != null && ro.getOreDefId() != null) keys.add("R:" + ro.getOreDefId().toLowerCase());
        }
        for (ResolvedTemplate rt : this.resolvedTemplatesView) {
            if (rt != null && rt.getOreDefId() != null) keys.add("T:" + rt.getOreDefId().toLowerCase());
        }
        // VEIN_REPLACE rule count is included as well.
        try {
            int vc = 0;
            Map<Integer, List<ResolvedVeinReplaceRule>> vr = this.resolvedVeinReplaceByHostView;
            if (vr != null && !vr.isEmpty()) {
                for (List<ResolvedVeinReplaceRule> lst : vr.values()) if (lst != null) vc += lst.size();
            }
            // Only the total vein rule count goes into the signature. Changing which rules resolve
            // while keeping the count does not count as a change here.
            keys.add("V:" + vc);
        } catch (Throwable ignored) {
        }
        // Sorting makes the signature independent of config order, so reordering definitions alone
        // does not re-log.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        // The file count comes first, followed by "|" and comma-joined keys. With no keys the
        // string ends right after the "|".
        sb.append(srcCount).append('|');
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(keys.get(i));
        }
        return sb.toString();
    }

    /**
     * Rebuilds all rules from the current config into fresh collections. The published views are
     * replaced only at the end, so readers never see a partly built list.
     */
    private void resolveAll() {
        ArrayList<ResolvedOre> newOres = new ArrayList<>();
        ArrayList<ResolvedTemplate> newTemplates = new ArrayList<>();
        HashMap<Integer, ArrayList<ResolvedVeinReplaceRule>> newVein = new HashMap<>();

        // Each definition can add both a replace-host ore and a template. Null definitions are
        // skipped.
        for (OreDefinition def : config.getOres()) {
            if (def == null) continue;

            // The ResolvedOre is created before its rules are known and kept only if at least one
            // spawn rule resolved.
            ResolvedOre ro = new ResolvedOre(def.getId(), def.getSourcePackId(), idCache, biomeResolver, debug);
            for (SpawnRule rule : def.getSpawns()) {
                if (rule == null) continue;

                List<ResolvedVariant> variants = new ArrayList<>();
                for (OreVariant v : rule.getVariants()) {
                    // tryResolve returns null for a variant that cannot be resolved, which drops
                    // that variant instead of failing the whole rule.
                    ResolvedVariant rv = ResolvedVariant.tryResolve(v, idCache, debug, def.getId(), rule.getName());
                    if (rv != null) variants.add(rv);
                }

                // A spawn rule with no resolvable variants is dropped entirely, so it cannot place
                // anything.
                if (!variants.isEmpty()) {
                    ro.addRule(rule, variants);
                }
            }

            // A definition whose spawn rules all dropped yields no ore, but its template below can
            // still resolve.
            if (!ro.isEmpty()) newOres.add(ro);


            // Templates are resolved only when the definition has a template
            if (def.getTemplate() != null) {
                // Template resolution is independent of the spawn rules. A null result simply
                // leaves the definition without a template.
                ResolvedTemplate rt = ResolvedTemplate.tryResolve(def.getId(), def.getSourcePackId(), def.getTemplate(), idCache, debug);
                if (rt != null) {
                    newTemplates.add(rt);
                }
            }
        }

        // Enabled VEIN_REPLACE rules resolved and grouped by hostId (multiple rules per host allowed).
        for (VeinReplaceRule vrRule : config.getVeinReplaces()) {
            // Disabled and null vein-replace rules never reach the runtime, so they cannot appear
            // in key snapshots either.
            if (vrRule == null || !vrRule.isEnabled()) continue;
            // Failed resolution returns null and the rule is skipped. Other rules for the same
            // host are not affected.
            ResolvedVeinReplaceRule r = ResolvedVeinReplaceRule.tryResolve(vrRule, idCache, debug);
            if (r == null) continue;
            // Rules are grouped by host id, and several rules may target the same host. Per-host
            // order is fixed by the sort below.
            ArrayList<ResolvedVeinReplaceRule> lst = newVein.get(r.hostId);
            if (lst == null) {
                lst = new ArrayList<>();
                newVein.put(r.hostId, lst);
            }
            lst.add(r);
        }

        // Order rules within each host by priority (highest first) with deterministic tie-breakers
        for (var e : newVein.entrySet()) {
            ArrayList<ResolvedVeinReplaceRule> lst = e.getValue();
            if (lst == null || lst.size() <= 1) continue;
            // Sort order: higher priority first, then lowercase source pack id, then lowercase
            // name, then ascending replaceId. Example: priorities 5 and 10 put 10 first; at equal
            // priority, packs "b" and "A" put "A" first because "a" < "b".
            lst.sort((a, b) -> {
                if (a == b) return 0;
                if (a == null) return 1;
                if (b == null) return -1;
                int pa = a.priority;
                int pb = b.priority;
                // Arguments are swapped so higher priority comes first. Integer.compare avoids
                // overflow that subtracting priorities could cause.
                if (pa != pb) return Integer.compare(pb, pa); // higher first

                // Null pack ids compare as "", so they sort before every named pack at equal
                // priority.
                String sa = (a.sourcePackId == null) ? "" : a.sourcePackId.toLowerCase(Locale.ROOT);
                String sb = (b.sourcePackId == null) ? "" : b.sourcePackId.toLowerCase(Locale.ROOT);
                int c = sa.compareTo(sb);
                if (c != 0) return c;

                String na = (a.name == null) ? "" : a.name.toLowerCase(Locale.ROOT);
                String nb = (b.name == null) ? "" : b.name.toLowerCase(Locale.ROOT);
                c = na.compareTo(nb);
                if (c != 0) return c;

                // The final tie-breaker makes the order fully deterministic, so vein-replace
                // results do not depend on config order.
                return Integer.compare(a.replaceId, b.replaceId);
            });
        }

        // publish immutable snapshots (avoid concurrency crashes during hooks/chunk loads)
        this.resolvedOresView = Collections.unmodifiableList(newOres);
        // Each view is an unmodifiable wrapper over a list that nothing else references after this
        // method, so readers' snapshots cannot change under them.
        this.resolvedTemplatesView = Collections.unmodifiableList(newTemplates);

        // Build an immutable view of the vein-replace rules: Map<hostId, List<ResolvedVeinReplaceRule>>
        Map<Integer, List<ResolvedVeinReplaceRule>> vrView = new HashMap<>();
        // Copies the grouped rules into a new map of unmodifiable lists, so the per-host lists
        // handed to VeinReplaceRuntime cannot be changed through the view.
        for (var e : newVein.entrySet()) {
            Integer hostId = e.getKey();
            ArrayList<ResolvedVeinReplaceRule> lst = e.getValue();
            // Empty host lists are left out, so an empty view map means no vein-replace rules at
            // all.
            if (hostId == null || lst == null || lst.isEmpty()) continue;
            vrView.put(hostId, Collections.unmodifiableList(lst));
        }
        // Published last. processNewChunk's emptiness checks read this view too, so rules resolved
        // only as vein-replace also count as resolved.
        this.resolvedVeinReplaceByHostView = Collections.unmodifiableMap(vrView);


        // Only log when the effective resolve changed, to avoid log spam on repeated resolves.
        if (debug) {
            // The signature is computed from the views just published, so it reflects this resolve
            // rather than the config as a whole.
            String sig = computeResolveSignature();
            // The signature is static and shared across runtime instances. A second instance
            // resolving the same result logs nothing, and a changed result logs once.
            String prev = LAST_RESOLVE_SIG.getAndSet(sig);
            if (prev == null || !prev.equals(sig)) {
                LOGGER.atInfo().log(
                        "Resolved %d replace-host ore defs + %d template defs + %d vein-replace host ids (from %d source files)",
                        resolvedOresView.size(),
                        resolvedTemplatesView.size(),
                        (resolvedVeinReplaceByHostView != null ? resolvedVeinReplaceByHostView.size() : 0),
                        (config.getSourceFiles() != null ? config.getSourceFiles().size() : 0));
            }
        }
    }
}
