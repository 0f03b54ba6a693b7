/*
 * Hooks chunk pre-load events to place ores in newly generated chunks and to carry out pending
 * retrogeneration work, which adds ore keys to older chunks or removes ores no longer configured.
 * onChunkPreLoad handles first-time setup and then hands the chunk to processChunkPreLoad. That
 * method either generates inline or defers the work to a single scheduler thread, which loads the
 * chunk and runs runDeferredChunkWork on the world's executor. processPendingRetrogenChunk checks
 * a chunk against the RetrogenStateStore pending view, restores or injects ores, and records
 * progress. State is shared between the event thread and the scheduler through volatile fields and
 * concurrent key sets.
 */
package com.dranenix;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.dranenix.config.ModConfigScanner;
import com.dranenix.model.OreConfig;
import com.dranenix.runtime.ChunkAccess;
import com.dranenix.runtime.OreGenRuntime;
import com.dranenix.runtime.OreSnapshot;
import com.dranenix.runtime.RetrogenServerConfig;
import com.dranenix.runtime.RetrogenStateStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields are read from both the event thread and the scheduler thread, so mutable ones are
 * volatile and the work sets are concurrent; readers copy runtime into a local once per call.
 */
public class OreGenLibraryPlugin extends JavaPlugin {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * One daemon thread runs config reloads and dispatches deferred chunk jobs, so jobs start in
     * submission order and the thread never keeps the process alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "OreGenLibrary-ConfigReloader");
        t.setDaemon(true);
        return t;
    });

    /**
     * Stays null until configs are loaded; every path that needs it returns early on null, so
     * chunks seen before the first load get no ores.
     */
    private volatile OreGenRuntime runtime;
    private volatile OreConfig lastConfig;
    /**
     * When false, processPendingRetrogenChunk returns false at once and no retrogen work is done.
     */
    private volatile boolean cleanupDetectionReliable = true;
    private volatile String lastKnownSaveName;
    /**
     * Time of the last save-name probe in milliseconds; starting at zero makes the first probe run
     * immediately.
     */
    private volatile long lastSaveNameProbeAtMs = 0L;
    private volatile World lastKnownWorldRef = null;

    /**
     * Defaults to true; when set, new-chunk generation leaves the pre-load callback and runs later
     * through the scheduler.
     */
    private final boolean deferChunkPreloadWork = getEnvBool("DRANENIX_DEFER_CHUNK_PRELOAD", true);
    /**
     * Record equality compares the world with equals and the index by value, so the same chunk
     * queued twice in one world maps to one key; the world may be null when lookup failed.
     */
    private record ChunkWorkKey(World world, long index) {}
    /**
     * Holds keys whose deferred job is queued or running; every success and failure path removes
     * the key, so a chunk can be queued again only after its job ends.
     */
    private final Set<ChunkWorkKey> deferredChunkWork = ConcurrentHashMap.newKeySet();
    /**
     * Holds chunks with a section load in flight so repeated retrogen checks request at most one
     * load each.
     */
    private final Set<ChunkWorkKey> pendingSectionLoads = ConcurrentHashMap.newKeySet();

    /**
     * Flips from false to true exactly once, on the first accepted chunk event.
     */
    private final AtomicBoolean stateConfiguredFromWorld = new AtomicBoolean();
    private volatile RetrogenServerConfig retrogenConfig = RetrogenServerConfig.load();

    /**
     * Reduces a biome label to one lowercase word: null, blank or any underscore gives an empty
     * string; for example "Zone1 Forests" becomes "zone1 forests", then "forests", then "forest".
     */
    private static String normalizeGenericBiomeToken(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isBlank()) {
            return "";
        }
        if (s.indexOf('_') >= 0) {
            return "";
        }

        // Keep only the trailing run of letters
        Matcher m2 = Pattern.compile("([a-z]+)\\s*$").matcher(s);
        if (m2.find()) {
            s = m2.group(1);
        }

        // Correct a known misspelling
        if (s.equals("tempreate")) {
            s = "temperate";
        }

        // Reduce plural forms to singular
        switch (s) {
            case "mountains" -> s = "mountain";
            case "forests" -> s = "forest";
            case "lakes" -> s = "lake";
            case "beaches" -> s = "beach";
            case "trenches" -> s = "trench";
        }

        return s;
    }

    /**
     * Splits a label into lowercase words at non-letters and at lower-to-upper case changes, e.g.
     * "Zone1Forest" gives ["zone", "forest"]; null, blank, underscored or single-word input gives
     * an empty array.
     */
    private static String[] splitCamelBiomeSegments(String raw) {
        if (raw == null) {
            return new String[0];
        }
        String s = raw.trim();
        if (s.isBlank()) {
            return new String[0];
        }
        if (s.indexOf('_') >= 0) {
            return new String[0];
        }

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
            // A split needs a lowercase letter before the capital, so an uppercase run such as
            // "ABCDef" stays one word, "abcdef", and the method returns an empty array.
            if (cur.length() > 0 && Character.isUpperCase(c) && Character.isLowerCase(prev)) {
                out.add(cur.toString().toLowerCase(Locale.ROOT));
                cur.setLength(0);
            }
            cur.append(c);
            prev = c;
        }
        if (cur.length() > 0) {
            out.add(cur.toString().toLowerCase(Locale.ROOT));
        }

        // A single segment is reported the same way as rejected input, so callers only get arrays
        // of two or more words.
        if (out.size() <= 1) {
            return new String[0];
        }
        return out.toArray(new String[0]);
    }

    private void onChunkPreLoad(ChunkPreLoadProcessEvent event) {
        // Blacklisted worlds are skipped before setup, so the save directory comes from the first
        // event of a world that is not blacklisted.
        if (event == null || event.getChunk() == null || isWorldBlacklisted(event.getWorld())) {
            return;
        }
        // compareAndSet lets only one event configure the store; the reload runs on the scheduler,
        // so runtime may still be null for chunks handled meanwhile.
        if (stateConfiguredFromWorld.compareAndSet(false, true)) {
            World world = event.getWorld();
            RetrogenStateStore.configureSaveDirectory(world.getSavePath(), world.getName());
            scheduler.execute(() -> safeReloadConfigs(world));
        }
        ChunkAccess.duringPreLoad(
                event.getWorld(),
                event.getChunk(),
                event.getHolder(),
                () -> processChunkPreLoad(event));
    }

    private void processChunkPreLoad(ChunkPreLoadProcessEvent event) {
        if (event == null) {
            return;
        }
        WorldChunk chunk = event.getChunk();
        if (chunk == null) {
            return;
        }

        boolean newlyGenerated = event.isNewlyGenerated();

        // When the world can't be read, the name "world" is used both for ore-key lookup and for
        // the RetrogenStateStore records.
        World w0 = null;
        try {
            w0 = ChunkAccess.getWorld(chunk);
        } catch (Throwable ignored) {
            w0 = null;
        }
        if (w0 != null) {
            lastKnownWorldRef = w0;
        }
        final String worldName = (w0 != null) ? w0.getName() : "world";

        // Probe the save name at most every five seconds; remember it if it has a mods directory.
        try {
            long now = System.currentTimeMillis();
            if (now - lastSaveNameProbeAtMs > 5000L) {
                lastSaveNameProbeAtMs = now;
                Object w;
                try {
                    w = ChunkAccess.getWorld(chunk);
                } catch (Throwable ignored) {
                    w = null;
                }
                if (w != null) {
                    String saveName = tryResolveSaveNameFromWorld(w);
                    if (saveName != null && !saveName.isBlank()) {
                        // A name is kept only if it resolves to a mods directory, so a failed or
                        // unresolved probe leaves the earlier name in place.
                        if (ModConfigScanner.resolveSaveModsDirectoryByName(saveName) != null) {
                            lastKnownSaveName = saveName;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Chunks loaded from disk stop here, so only newly generated chunks reach the generation
        // code below.
        if (!newlyGenerated) {
            return;
        }

        if (!deferChunkPreloadWork) {
            OreGenRuntime rt = runtime;
            if (rt == null) {
                return;
            }
            if (newlyGenerated) {
                boolean processed = rt.processNewChunk(chunk, scheduler);
                if (processed) {
                    // The chunk is recorded as injected with its processed ore keys only when
                    // processNewChunk reports success and the world has qualified keys; later
                    // retrogen then sees those keys as done.
                    Set<String> keysForWorld = rt.getAllQualifiedOreKeysSnapshotForWorld(worldName);
                    if (!keysForWorld.isEmpty()) {
                        RetrogenStateStore.markChunkInjected(worldName, chunk.getX(), chunk.getZ());
                        RetrogenStateStore.markChunkOresProcessed(worldName, chunk.getX(), chunk.getZ(), keysForWorld);
                    }
                }
            } else {
                processPendingRetrogenChunk(chunk);
            }
            return;
        }

        // If getIndex throws, x fills the high 32 bits and z's low 32 bits are XORed in, e.g. x=1,
        // z=-1 gives 0x1FFFFFFFF.
        long idx;
        try {
            idx = chunk.getIndex();
        } catch (Throwable t) {
            // Pack the chunk coordinates into an index when the chunk cannot report one
            idx = (((long) chunk.getX()) << 32) ^ (((long) chunk.getZ()) & 0xFFFFFFFFL);
        }

        ChunkWorkKey key = new ChunkWorkKey(w0, idx);
        // add returns false when this chunk already has a job outstanding, so a second event for
        // it is dropped.
        if (!deferredChunkWork.add(key)) {
            return;
        }

        try {
            // Pins the chunk until the deferred job ends; each exit below removes the key and then
            // releases this pin.
            chunk.addKeepLoaded();
        } catch (Throwable ignored) {
        }

        try {
            World wExecTmp = null;
            try {
                wExecTmp = ChunkAccess.getWorld(chunk);
            } catch (Throwable ignored) {
            }
            final World wExec = wExecTmp;
            final long idxFinal = idx;
            final WorldChunk chunkFinal = chunk;
            final boolean newlyFinal = newlyGenerated;
            // The scheduler thread asks for the chunk load, and thenRunAsync uses the world as the
            // executor, so the generation itself runs on the world's thread after the load
            // completes.
            scheduler.execute(() -> {
                try {
                    if (wExec != null) {
                        ChunkAccess.loadChunk(wExec, idxFinal).thenRunAsync(
                                () -> runDeferredChunkWork(chunkFinal, idxFinal, newlyFinal, key),
                                wExec).exceptionally(error -> {
                                    // A failed load releases the key and the pin so the chunk can
                                    // be queued again later.
                                    deferredChunkWork.remove(key);
                                    chunkFinal.removeKeepLoaded();
                                    LOGGER.atWarning().withCause(error).log(
                                            "Could not load chunk for deferred ore generation");
                                    return null;
                                });
                    } else {
                        // With no world reference the job runs directly on the scheduler thread.
                        runDeferredChunkWork(chunkFinal, idxFinal, newlyFinal, key);
                    }
                } catch (Throwable ignored) {
                    deferredChunkWork.remove(key);
                    try {
                        chunkFinal.removeKeepLoaded();
                    } catch (Throwable ignored2) {
                    }
                }
            });
        } catch (Throwable t) {
            // Reached when the job can't be submitted, for example if the scheduler has been shut
            // down; the chunk is released here because no job will release it.
            deferredChunkWork.remove(key);
            try {
                chunk.removeKeepLoaded();
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * The finally block releases the key and the pin on every exit, including early returns for a
     * blacklisted world or a null runtime; all errors are swallowed.
     */
    private void runDeferredChunkWork(WorldChunk chunk, long chunkIndex, boolean newlyGenerated, ChunkWorkKey key) {
        try {
            if (isWorldBlacklisted(ChunkAccess.getWorld(chunk))) {
                return;
            }
            OreGenRuntime rt = runtime;
            if (rt == null) {
                return;
            }
            String worldName = "world";
            try {
                World w = ChunkAccess.getWorld(chunk);
                if (w != null) {
                    worldName = w.getName();
                }
            } catch (Throwable ignored) {
            }
            if (newlyGenerated) {
                boolean processed = rt.processNewChunk(chunk, scheduler);
                if (processed) {
                    Set<String> keysForWorld = rt.getAllQualifiedOreKeysSnapshotForWorld(worldName);
                    if (!keysForWorld.isEmpty()) {
                        RetrogenStateStore.markChunkInjected(worldName, chunk.getX(), chunk.getZ());
                        RetrogenStateStore.markChunkOresProcessed(worldName, chunk.getX(), chunk.getZ(), keysForWorld);
                    }
                }
            } else {
                processPendingRetrogenChunk(chunk);
            }
        } catch (Throwable ignored) {
        } finally {
            deferredChunkWork.remove(key);
            try {
                chunk.removeKeepLoaded();
            } catch (Throwable ignored) {
            }
        }
    }

    private boolean processPendingRetrogenChunk(WorldChunk chunk) {
        // Passes false, so the block-scan check for removed ores is never forced from this
        // overload.
        return processPendingRetrogenChunk(chunk, false);
    }

    /**
     * Returns true only when both the inject and auto-remove work for this chunk finished; it
     * returns false when there is nothing to do, when approval is awaited, when sections are still
     * loading, or when the work is only partly done.
     */
    private boolean processPendingRetrogenChunk(WorldChunk chunk, boolean forceAutoRemoveForVisibleChunk) {
        if (chunk == null || !cleanupDetectionReliable || isWorldBlacklisted(ChunkAccess.getWorld(chunk))) {
            return false;
        }
        OreGenRuntime rt = runtime;
        if (rt == null) {
            return false;
        }
        RetrogenStateStore.PendingActionView pending = RetrogenStateStore.getPendingActionView();
        if (pending == null) {
            return false;
        }

        String worldName = "world";
        try {
            World w = ChunkAccess.getWorld(chunk);
            if (w != null) {
                worldName = w.getName();
            }
        } catch (Throwable ignored) {
        }

        // worldKey indexes the pending per-world maps, while worldName keys the per-chunk records
        // in the store.
        String worldKey = resolvePendingWorldKey(pending, worldName);
        int cx = chunk.getX();
        int cz = chunk.getZ();
        long ck = RetrogenStateStore.chunkKey(cx, cz);

        Set<Long> targetSet = pending.targetChunks != null ? pending.targetChunks.get(worldKey) : null;
        boolean hasInjectWork = targetSet != null && targetSet.contains(ck);

        Set<Long> removeSet = pending.autoRemoveChunks != null ? pending.autoRemoveChunks.get(worldKey) : null;
        boolean hasAutoRemoveWork = removeSet != null && removeSet.contains(ck);

        // A chunk also counts as having work if its key is in the world-independent sets, so a
        // world-key mismatch doesn't hide it.
        if (!hasInjectWork && pending.targetChunkKeys != null && pending.targetChunkKeys.contains(ck)) {
            hasInjectWork = true;
        }
        if (!hasAutoRemoveWork && pending.autoRemoveChunkKeys != null && pending.autoRemoveChunkKeys.contains(ck)) {
            hasAutoRemoveWork = true;
        }

        // Without a server config the height limit is 310 and block-scan cleanup is off.
        int maxY = (retrogenConfig != null) ? retrogenConfig.getRetrogenMaxY() : 310;
        boolean enableBlockScanCleanup = (retrogenConfig != null) && retrogenConfig.isBlockScanCleanupEnabled();
        // An unlisted chunk can still need removal if it has recorded ore passes for the removed
        // keys; a block scan is added only when it is enabled and forced.
        if (!hasAutoRemoveWork
                && pending.autoRemoveOreKeys != null
                && !pending.autoRemoveOreKeys.isEmpty()) {
            try {
                hasAutoRemoveWork = RetrogenStateStore.chunkHasOrePassesForOres(worldName, cx, cz, pending.autoRemoveOreKeys);
            } catch (Throwable ignored) {
            }

            if (enableBlockScanCleanup
                    && !hasAutoRemoveWork
                    && forceAutoRemoveForVisibleChunk) {
                try {
                    hasAutoRemoveWork = RetrogenStateStore.chunkHasRemovedOresByBlockScan(
                            worldName,
                            chunk,
                            cx,
                            cz,
                            pending.autoRemoveOreKeys,
                            maxY,
                            rt::getBlockTypeById);
                } catch (Throwable ignored) {
                }
            }
        }
        if (!hasInjectWork && !hasAutoRemoveWork) {
            return false;
        }
        // While approval is awaited, inject-only chunks wait; removal work still goes ahead.
        if (pending.awaitingApproval && !hasAutoRemoveWork) {
            return false;
        }
        // With sections missing, one load is requested, deduplicated by pendingSectionLoads, and
        // false is returned so the chunk stays queued; the callback only clears the key and logs a
        // failure.
        if (!ChunkAccess.hasAllSections(chunk)) {
            World world = ChunkAccess.getWorld(chunk);
            if (world == null) {
                return false;
            }
            ChunkWorkKey loadKey = new ChunkWorkKey(world, chunk.getIndex());
            if (pendingSectionLoads.add(loadKey)) {
                ChunkAccess.loadChunk(world, chunk.getIndex()).whenCompleteAsync(
                        (ref, error) -> {
                            pendingSectionLoads.remove(loadKey);
                            if (error != null) {
                                LOGGER.atWarning().withCause(error).log(
                                        "Could not load sections for pending ore cleanup; chunk remains queued");
                            }
                        }, world);
            }
            return false;
        }
        boolean forceExcludeSurface = (retrogenConfig != null) && retrogenConfig.isForceExcludeSurfaceDuringRetrogen();
        Set<String> inject = pending.injectOreKeys != null ? pending.injectOreKeys : Collections.emptySet();
        Set<String> autoRemove = pending.autoRemoveOreKeys != null ? pending.autoRemoveOreKeys : Collections.emptySet();
        collectRuntimeActiveOreIdsLower(lastConfig);
        Set<String> recordCleanupKeys = autoRemove;
        Set<String> activeBlockKeys = OreSnapshot.activeBlocks(lastConfig);

        Set<String> remainingInject = Collections.emptySet();
        // Only ore keys not yet recorded as processed for this chunk are injected, so a call after
        // a partial pass resumes where the last one stopped.
        if (!pending.awaitingApproval && hasInjectWork && !inject.isEmpty()) {
            remainingInject = RetrogenStateStore.getMissingOreKeysForChunk(worldName, cx, cz, inject);
        }

        // Starts true when there is no removal work, so the final result then depends on inject
        // work alone.
        boolean autoRemoveCompleted = !hasAutoRemoveWork;
        // Restores from placement records first, optionally from a block scan, then checks again;
        // the chunk is marked done only when neither check finds anything left.
        if (hasAutoRemoveWork && !autoRemove.isEmpty()) {
            int restoredFromRecords = 0;
            if (!recordCleanupKeys.isEmpty()) {
                restoredFromRecords = RetrogenStateStore.restoreRemovedOresInChunk(
                        worldName,
                        chunk,
                        cx,
                        cz,
                        recordCleanupKeys,
                        maxY,
                        rt::getBlockTypeById,
                        activeBlockKeys);
            }
            int restoredFromScan = 0;
            if (enableBlockScanCleanup) {
                restoredFromScan = RetrogenStateStore.restoreRemovedOresByBlockScanInChunk(
                        worldName,
                        chunk,
                        cx,
                        cz,
                        autoRemove,
                        maxY,
                        rt::getBlockTypeById);
            }
            boolean stillHasAutoRemoveRecords = !recordCleanupKeys.isEmpty()
                    && RetrogenStateStore.chunkHasPlacementForOres(worldName, ck, recordCleanupKeys, activeBlockKeys);
            boolean stillHasUnknownAutoRemoveBlocks = false;
            if (enableBlockScanCleanup) {
                stillHasUnknownAutoRemoveBlocks = RetrogenStateStore.chunkHasRemovedOresByBlockScan(
                        worldName,
                        chunk,
                        cx,
                        cz,
                        autoRemove,
                        maxY,
                        rt::getBlockTypeById);
            }
            if (!stillHasAutoRemoveRecords && !stillHasUnknownAutoRemoveBlocks) {
                RetrogenStateStore.markPendingAutoRemoveChunkProcessed(worldName, cx, cz);
                autoRemoveCompleted = true;
            } else {
                autoRemoveCompleted = false;
                maybeLogRetrogenCleanupDebug(worldName, chunk, cx, cz, autoRemove, maxY, rt,
                        restoredFromRecords, restoredFromScan, recordCleanupKeys.size(),
                        stillHasAutoRemoveRecords, stillHasUnknownAutoRemoveBlocks);
            }
        } else if (hasAutoRemoveWork) {
            RetrogenStateStore.markPendingAutoRemoveChunkProcessed(worldName, cx, cz);
            autoRemoveCompleted = true;
        }

        boolean injectCompleted = !hasInjectWork;
        if (!pending.awaitingApproval && hasInjectWork && !remainingInject.isEmpty()) {
            // After a partial pass only the finished keys are recorded, so the next call
            // recomputes remainingInject and retries the rest; the chunk leaves the pending set
            // only when all selected keys finish.
            OreGenRuntime.SelectiveChunkPassResult selective = rt.processLoadedChunkSelectiveDetailed(chunk, maxY, remainingInject, true, forceExcludeSurface);
            injectCompleted = selective.isCompletedAllSelected();
            Set<String> finishedInjectKeys = selective.getCompletedOreKeys();

            if (injectCompleted) {
                if (!remainingInject.isEmpty()) {
                    RetrogenStateStore.markChunkOresProcessed(worldName, cx, cz, remainingInject);
                }
            } else if (finishedInjectKeys != null && !finishedInjectKeys.isEmpty()) {
                RetrogenStateStore.markChunkOresProcessed(worldName, cx, cz, finishedInjectKeys);
            }

            if (injectCompleted) {
                RetrogenStateStore.markPendingChunkProcessed(worldName, cx, cz);
            }
        } else if (!pending.awaitingApproval && hasInjectWork) {
            if (!remainingInject.isEmpty()) {
                RetrogenStateStore.markChunkOresProcessed(worldName, cx, cz, remainingInject);
            }
            RetrogenStateStore.markPendingChunkProcessed(worldName, cx, cz);
            injectCompleted = true;
        } else if (hasInjectWork) {
            injectCompleted = false;
        }

        // Once removal is complete, the chunk's processed records for the removed ore keys are
        // cleared.
        HashSet<String> processedKeys = new HashSet<>();
        if (hasAutoRemoveWork && autoRemoveCompleted && !autoRemove.isEmpty()) {
            processedKeys.addAll(autoRemove);
        }
        if (!processedKeys.isEmpty()) {
            RetrogenStateStore.clearChunkOresProcessed(worldName, cx, cz, processedKeys);
        }

        return injectCompleted && autoRemoveCompleted;
    }
}
