/*
 * Server plugin glue for ore-generation retrogen. It tracks online players and prompt state in
 * concurrent sets that the event handlers keep current, records the chunks players stand in, and
 * hands cleanup and retrogen decisions to RetrogenStateStore. Connect and ready events both
 * register the player, resync the world-generator identity, schedule visited-chunk recording on
 * the world thread and schedule the join prompt. Validation messages are broadcast once per world
 * and deduplicated by a content digest. On shutdown, persistent stores are flushed before the
 * background scheduler is stopped.
 */
package com.dranenix;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.runtime.OreGenRuntime;
import com.dranenix.runtime.PlayerPlacedTrackerSystem;
import com.dranenix.runtime.RetrogenServerConfig;
import com.dranenix.runtime.RetrogenStateStore;
import com.dranenix.runtime.TeleportMemory;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joml.Vector3d;

public class OreGenLibraryPlugin extends JavaPlugin {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Cleared in shutdown; volatile so a reference cleared on one thread is seen by others.
     */
    private static volatile OreGenLibraryPlugin INSTANCE;

    /**
     * Single daemon thread, so queued reload work never keeps the JVM alive; shutdownNow in
     * shutdown interrupts it.
     */
    private final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "OreGenLibrary-ConfigReloader");
            t.setDaemon(true);
            return t;
        });

    private volatile OreGenRuntime runtime;
    /**
     * When false, passive placeholder cleanup returns immediately without scanning any chunk.
     */
    private volatile boolean cleanupDetectionReliable = true;
    /**
     * Holds at most one PlayerRef per UUID, because every add is preceded by
     * removeConnectedPlayerByUuid; concurrent so world-thread lambdas can iterate it while event
     * threads add and remove.
     */
    private final Set<PlayerRef> connectedPlayers = ConcurrentHashMap.newKeySet();
    // Fast-path UUID cache for online players that can currently receive the auto-prompt.
    private final Set<UUID> promptEligiblePlayerUuids = ConcurrentHashMap.newKeySet();
    // Players who snoozed the retrogen prompt; cleared on join and disconnect.
    private final Set<UUID> promptSnoozedPlayerUuids = ConcurrentHashMap.newKeySet();
    /**
     * Flipped once by compareAndSet so the startup reload and broadcast run for only the first
     * connect that carries a world, even if connects race.
     */
    private final AtomicBoolean didStartupBroadcast = new AtomicBoolean(false);
    // Tracks the last observed world generator instance so we can detect worldgen swaps across reloads.
    private volatile Object lastWorldGenIdentity;

    // Last known "loaded" world reference (best-effort). Used to schedule world-thread work from IO threads.
    private volatile World lastKnownWorldRef = null;

    // Prevent spamming identical validation broadcasts when multiple reload paths run in quick succession.
    private volatile long lastValidationBroadcastAtMs = 0L;
    /**
     * Hex hash of the last broadcast's joined lines plus its line count; starts empty so the first
     * broadcast never matches it.
     */
    private volatile String lastValidationBroadcastDigest = "";
    private volatile Object lastValidationBroadcastWorldIdentity;
    /**
     * Set only by non-forced broadcasts; together with the world identity it limits the normal
     * broadcast to once per World instance.
     */
    private volatile boolean didValidationBroadcastForWorld = false;

    /**
     * Loaded once at construction; the cleanup gate and the scan's max Y both read from it.
     */
    private volatile RetrogenServerConfig retrogenConfig = RetrogenServerConfig.load();

    // Visited-chunk tracking for existing-world retrogen (chunk-granularity memory).
    private final int visitedTrackRadiusChunks = Math.max(0, getEnvInt("DRANENIX_VISITED_TRACK_RADIUS_CHUNKS", 2));

    /**
     * Read once at construction; only its joinGraceMs value is used here, to defer sweeps after a
     * join.
     */
    private final RetrogenServerConfig.ImmediateSweepTuning immediateSweepTuning = RetrogenServerConfig.loadImmediateSweepTuningLocked();

    // Best-effort join-pressure gate for immediate sweep pulses.
    // Used to defer immediate sweep pulses shortly after a player joins.
    private volatile long lastPlayerJoinActivityAtMs = 0L;

    /**
     * Passive recovery: detect unknown ore placeholders in already-loaded chunks near players
     * and restore them using a block scan.
     */
    private boolean runPassiveUnknownOrePlaceholderCleanup(World world) {
        // Each gate returns false, which tells the caller nothing was restored: blacklisted or
        // null world, unreliable detection, no pending ore keys to remove, scan cleanup disabled
        // in config, or no runtime yet.
        if (isWorldBlacklisted(world)) return false;
        if (world == null) return false;
        if (!cleanupDetectionReliable) return false;

        RetrogenStateStore.PendingRetroAction cleanup = RetrogenStateStore.getPendingActionCopy();
        if (cleanup == null || cleanup.autoRemoveOreKeys.isEmpty()) return false;

        // Config gate
        if (retrogenConfig == null || !retrogenConfig.isBlockScanCleanupEnabled()) return false;

        OreGenRuntime rt = runtime;
        if (rt == null) return false;

        // Upper Y bound handed to both the placeholder scan and the restore, so blocks above it
        // are not examined.
        int maxY = retrogenConfig.getRetrogenMaxY();

        // Conservative radius: player chunk + ring1.
        int[][] centerOnly = new int[][]{ {0, 0} };
        // The eight neighbours of the player's chunk, so the two passes cover a 3x3 block of
        // chunks around each player.
        int[][] ringOne = new int[][]{ {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1} };

        // Dedupe chunk candidates across offsets.
        Set<Long> seenCandidates = new HashSet<>();

        // Try center first, then ring.
        if (runPassiveUnknownOrePlaceholderCleanupOffsets(world, rt, maxY, centerOnly, seenCandidates)) return true;
        // Center chunks for every player are tried before any ring chunk; the shared seen set
        // means a chunk already scanned as one player's center is not scanned again as another
        // player's neighbour.
        if (runPassiveUnknownOrePlaceholderCleanupOffsets(world, rt, maxY, ringOne, seenCandidates)) return true;
        return false;
    }

    /**
     * Returns true as soon as one chunk has at least one block restored, so a single call repairs
     * at most one chunk; later chunks wait for the next call.
     */
    private boolean runPassiveUnknownOrePlaceholderCleanupOffsets(World world, OreGenRuntime rt, int maxY, int[][] offsets, Set<Long> seenCandidates) {
        if (world == null || rt == null) return false;
        if (offsets == null || offsets.length == 0) return false;

        // Each player is handled inside its own try, so a failure reading one player's components
        // skips only that player.
        for (PlayerRef pr : connectedPlayers) {
            if (pr == null) continue;
            try {
                Ref<EntityStore> ref = pr.getReference();
                if (ref == null) continue;
                Store<EntityStore> store = ref.getStore();
                if (store == null) continue;

                Object ext = store.getExternalData();
                // Players whose store belongs to a different world are ignored, since only chunks
                // of the given world are scanned.
                if (!(ext instanceof EntityStore es)) continue;
                World pw = es.getWorld();
                // Identity comparison, not equals: the player must be in this exact World
                // instance.
                if (pw == null || pw != world) continue;

                TransformComponent tc = (TransformComponent) store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) continue;
                Vector3d pos = tc.getPosition();
                if (pos == null) continue;

                // Floor division keeps negative coordinates in the right chunk; for example x = -5
                // gives floor(-0.156) = -1, while a plain int cast would give 0, and x = 70 gives
                // chunk 2.
                int pcx = (int) Math.floor(pos.x / 32.0);
                int pcz = (int) Math.floor(pos.z / 32.0);

                for (int[] off : offsets) {
                    if (off == null || off.length < 2) continue;
                    int cx = pcx + off[0];
                    int cz = pcz + off[1];

                    long ck = RetrogenStateStore.chunkKey(cx, cz);
                    // A chunk key is claimed before the load check, so a chunk that is not loaded
                    // is still not retried for another player in this call.
                    if (seenCandidates != null && !seenCandidates.add(ck)) continue;

                    // Converts the chunk coordinate back to its origin block (chunk 2 becomes
                    // block 64) because the index helper takes block coordinates.
                    long idx = ChunkUtil.indexChunkFromBlock(cx * 32, cz * 32);
                    WorldChunk chunk = getLoadedChunk(world, idx);
                    if (chunk == null) continue;

                    // Scan the chunk for placeholders of removed ores.
                    boolean hasUnknownOrePlaceholders = false;
                    try {
                        // A fresh copy of the pending action is read here rather than reusing the
                        // caller's, so removals cleared meanwhile are honoured; a scan failure
                        // leaves the flag false and the chunk is skipped.
                        RetrogenStateStore.PendingRetroAction pendingCleanup = RetrogenStateStore.getPendingActionCopy();
                        hasUnknownOrePlaceholders = pendingCleanup != null && RetrogenStateStore.chunkHasRemovedOresByBlockScan(
                            world.getName(),
                            chunk,
                            cx,
                            cz,
                            pendingCleanup.autoRemoveOreKeys,
                            maxY,
                            rt::getBlockTypeById
                        );
                    } catch (Throwable ignored) {}

                    // If we found placeholders, attempt a restore.
                    if (hasUnknownOrePlaceholders) {
                        try {
                            RetrogenStateStore.PendingRetroAction pendingCleanup = RetrogenStateStore.getPendingActionCopy();
                            // The pending action is read again before restoring, because it may
                            // have been cleared between the scan and this point; null yields zero
                            // restored.
                            int restored = pendingCleanup == null ? 0 : RetrogenStateStore.restoreRemovedOresByBlockScanInChunk(
                                world.getName(),
                                chunk,
                                cx,
                                cz,
                                pendingCleanup.autoRemoveOreKeys,
                                maxY,
                                rt::getBlockTypeById
                            );
                            if (restored > 0) {
                                LOGGER.atInfo().log("[OreGenLibrary] Restored %d unknown ore placeholder block(s) in loaded chunk %d,%d near player.", restored, cx, cz);
                                // A positive count ends the whole call; a zero count or a thrown
                                // exception moves on to the next offset.
                                return true;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Returns the world last recorded by the worldgen check; otherwise the first connected player
     * with a resolvable world, or null when there is none.
     */
    private World resolveBestWorldForAsyncTasks() {
        try {
            if (lastKnownWorldRef != null) return lastKnownWorldRef;
        } catch (Throwable ignored) {
        }

        // Fall back to a connected player's world.
        if (!connectedPlayers.isEmpty()) {
            // Set iteration order is unspecified, so with players in several worlds any one of
            // them may be returned.
            for (PlayerRef pr : connectedPlayers) {
                if (pr == null) continue;
                try {
                    Ref<EntityStore> ref = pr.getReference();
                    if (ref == null) continue;
                    Store<EntityStore> store = ref.getStore();
                    if (store == null) continue;
                    Object ext = store.getExternalData();
                    if (!(ext instanceof EntityStore es)) continue;
                    World w = es.getWorld();
                    if (w == null) continue;
                    return w;
                } catch (Throwable ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Returns the result of markPlayerVisitedArea, which callers treat as "visited set changed";
     * any missing component or exception yields false.
     */
    private boolean recordVisitedChunksForPlayer(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref) {
        if (player == null || store == null || ref == null) return false;
        try {
            TransformComponent tc = (TransformComponent) store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) return false;
            Vector3d pos = tc.getPosition();
            if (pos == null) return false;

            int cx = (int) Math.floor(pos.x / 32.0);
            int cz = (int) Math.floor(pos.z / 32.0);
            // Fallback world name used when the store does not expose a World, so visits are still
            // recorded under a name.
            String worldName = "world";
            try {
                Object ext = store.getExternalData();
                if (ext instanceof EntityStore es) {
                    World w = es.getWorld();
                    if (w != null) worldName = w.getName();
                }
            } catch (Throwable ignored) {
            }

            // Marks the square of chunks within visitedTrackRadiusChunks of the player's chunk;
            // with the default radius of 2 that is up to 5x5 chunks.
            return RetrogenStateStore.markPlayerVisitedArea(worldName, cx, cz, visitedTrackRadiusChunks);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Called after a visit changed the recorded area; only pending actions that inject ore keys
     * are renormalised, and players are prompted again only while the action still awaits
     * approval.
     */
    private void maybeRefreshPendingRetrogenTargetsFromVisited() {
        RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        if (pending == null) return;

        // Only flows with ore keys to inject need a target refresh.
        if (pending.injectOreKeys == null || pending.injectOreKeys.isEmpty()) return;

        try {
            // A normalisation failure stops here so no prompt is sent for an action that may be
            // half updated.
            normalizePendingRetrogenAction();
        } catch (Throwable ignored) {
            return;
        }

        // Re-read after normalising, since normalisation can change or clear the pending action.
        RetrogenStateStore.PendingRetroAction after = RetrogenStateStore.getPendingActionCopy();
        if (after == null) return;

        // Re-prompt connected players while approval is pending.
        if (after.awaitingApproval) {
            tryPromptPendingRetrogenForConnectedPlayers();
        }
    }

    private void ensurePlayerPlacedTrackerRegistered() {
        try {
            var registry = EntityStore.REGISTRY;
            // The class check keeps a reload from registering a second tracker system in the
            // shared registry.
            if (!registry.hasSystemClass(PlayerPlacedTrackerSystem.class)) {
                registry.registerSystem(new PlayerPlacedTrackerSystem());
            }
        } catch (Throwable ignored) {
            // Best-effort.
        }
    }

    private void ensureSelfAssetPackRegistered() {
        try {
            AssetModule am = AssetModule.get();
            if (am == null) return;

            // The plugin identifier doubles as the asset pack name, which is also how an existing
            // pack is found.
            String packName = String.valueOf(getIdentifier());
            // If pack already exists, skip registering again.
            try {
                // If the lookup itself throws, registration is still attempted instead of giving
                // up.
                if (am.getAssetPack(packName) != null) return;
            } catch (Throwable ignored) {
            }

            Path jarPath = getFile();
            if (jarPath == null) return;

            // AssetModule.registerPack signatures vary across server builds.
            // Prefer registering with a manifest when available, but fall back gracefully.
            String usedSignature = registerPackBestEffort(am, packName, jarPath, getManifest());

            // A null signature means every candidate was skipped or threw, and only a warning is
            // logged.
            if (usedSignature != null) {
                LOGGER.atInfo().log("Registered plugin jar as asset pack: %s (%s) via %s", packName, jarPath, usedSignature);
            } else {
                LOGGER.atWarning().log("Failed to register plugin jar as asset pack (UI will fall back to chat): no compatible registerPack signature");
            }
        } catch (Throwable t) {
            // Best-effort only.
            LOGGER.atWarning().log("Failed to register plugin jar as asset pack (UI will fall back to chat): %s", String.valueOf(t));
        }
    }

    /**
     * Finds registerPack overloads by reflection and calls the first that accepts (String, Path[,
     * manifest[, boolean]]); returns that overload's readable signature, or null when none
     * succeeded.
     */
    private String registerPackBestEffort(AssetModule am, String packName, Path jarPath, Object manifest) {
        List<Method> registerMethods = new ArrayList<>();
        for (Method m : am.getClass().getMethods()) {
            if (!"registerPack".equals(m.getName())) continue;
            registerMethods.add(m);
        }

        // Prefer signatures with more parameters first.
        registerMethods.sort((a, b) -> Integer.compare(b.getParameterCount(), a.getParameterCount()));

        // After the descending sort, a four-parameter overload is tried first, then three, then
        // two; overloads with more than four parameters, or four without a trailing boolean, match
        // no branch and are passed over.
        for (Method m : registerMethods) {
            Class<?>[] p = m.getParameterTypes();
            // The first parameter must be exactly String and the second must be Path or a subtype
            // of it, so the jar path can be passed.
            if (p.length < 2) continue;
            if (p[0] != String.class) continue;
            if (!Path.class.isAssignableFrom(p[1])) continue;

            try {
                if (p.length == 4 && p[3] == boolean.class) {
                    // A non-null manifest must fit the third parameter type; a null manifest is
                    // passed through as null.
                    if (manifest != null && !p[2].isInstance(manifest)) continue;
                    m.invoke(am, packName, jarPath, manifest, true);
                    return methodSignature(m);
                }
                if (p.length == 3) {
                    if (manifest != null && !p[2].isInstance(manifest)) continue;
                    m.invoke(am, packName, jarPath, manifest);
                    return methodSignature(m);
                }
                // The two-parameter form ignores the manifest completely.
                if (p.length == 2) {
                    m.invoke(am, packName, jarPath);
                    return methodSignature(m);
                }
            } catch (Throwable ignored) {
                // Try next signature.
            }
        }
        // Reached when no overload matched or every invocation threw, since each exception moves
        // on to the next candidate.
        return null;
    }

    /**
     * Builds a compact label from simple type names, for example "registerPack(String, Path)",
     * used only in log output.
     */
    private static String methodSignature(Method m) {
        StringBuilder sb = new StringBuilder();
        sb.append(m.getName()).append("(");
        Class<?>[] p = m.getParameterTypes();
        for (int i = 0; i < p.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(p[i].getSimpleName());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Each step has its own try, so a failure flushing one store does not skip the other flush or
     * the scheduler stop; stores are flushed before the executor is stopped.
     */
    protected void shutdown() {
        try {
            // Flush restored-position mappings.
            TeleportMemory.flush();
        } catch (Throwable ignored) {
        }

        try {
            RetrogenStateStore.flush();
        } catch (Throwable ignored) {
        }

        try { scheduler.shutdownNow(); } catch (Exception ignored) {}
        // Cleared last, after the stores have been flushed.
        INSTANCE = null;
    }

    /**
     * Wall-clock timestamp read by shouldDeferImmediateSweepForRecentJoin; both connect and ready
     * events update it.
     */
    private void markPlayerJoinActivity() {
        this.lastPlayerJoinActivityAtMs = System.currentTimeMillis();
    }

    /**
     * True only within joinGraceMs of the last join. With joinGraceMs 3000, a join at time t
     * defers at t+1200 (1200 < 3000) but not at t+3500.
     */
    private boolean shouldDeferImmediateSweepForRecentJoin() {
        final int joinGraceMs;
        try { joinGraceMs = immediateSweepTuning != null ? immediateSweepTuning.joinGraceMs : 0; } catch (Throwable ignored) { return false; }
        // A zero or negative grace disables deferral, and a timestamp of 0 means no join has been
        // seen yet.
        if (joinGraceMs <= 0) return false;
        long lastJoin = this.lastPlayerJoinActivityAtMs;
        if (lastJoin <= 0L) return false;
        long now = System.currentTimeMillis();
        return (now - lastJoin) < joinGraceMs;
    }

    /**
     * Registers the player, runs the one-time startup reload and broadcast, and then performs the
     * same per-world steps as the ready handler; every exception is swallowed so event dispatch
     * continues.
     */
    private void onPlayerConnect(PlayerConnectEvent ev) {
        try {
            PlayerRef pr = ev != null ? ev.getPlayerRef() : null;
            if (pr != null) {
                markPlayerJoinActivity();
                // Removing by UUID first replaces a stale PlayerRef left by an earlier session
                // instead of keeping two entries for one player.
                removeConnectedPlayerByUuid(pr);
                connectedPlayers.add(pr);
                refreshPromptEligibility(pr);
                clearRetrogenPromptSnooze(pr);
            }
            World world = ev != null ? ev.getWorld() : null;

            // Do one-time startup work on the first connect with a known world.
            if (world != null) {
                // Config reload errors are swallowed so the validation broadcast still runs.
                if (didStartupBroadcast.compareAndSet(false, true)) {
                    try { reloadConfigs(world); } catch (Exception ignored) {}
                    broadcastValidationToAllPlayers(world, false);
                }
            }

            // Detect worldgen changes across reinstalls/reloads/rebuilds.
            if (world != null) {
                // Also updates lastKnownWorldRef, which async helpers rely on.
                maybeDetectWorldgenSwapAndBroadcast(world);

                // Best-effort: record visited chunks on the world thread.
                PlayerRef pRef = pr;
                if (pRef != null) {
                    // Component reads go through world.execute so they run on the world thread
                    // rather than the event thread.
                    world.execute(() -> {
                        try {
                            Ref<EntityStore> ref = pRef.getReference();
                            Store<EntityStore> store = ref != null ? ref.getStore() : null;
                            boolean changed = recordVisitedChunksForPlayer(pRef, store, ref);
                            if (changed) maybeRefreshPendingRetrogenTargetsFromVisited();
                        } catch (Throwable ignored) {
                        }
                    });
                }
                // Called even when the player reference is null; the scheduling method is left to
                // handle that.
                scheduleRetrogenPromptOnJoin(world, pr);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Undoes every per-player registration, so nothing about the player survives the session; the
     * snooze is cleared as well.
     */
    private void onPlayerDisconnect(PlayerDisconnectEvent ev) {
        try {
            PlayerRef pr = ev != null ? ev.getPlayerRef() : null;
            if (pr == null) return;
            removeConnectedPlayerByUuid(pr);
            removePromptEligibility(pr);
            clearRetrogenPromptSnooze(pr);
            clearActiveRetrogenPromptPlayerIfSame(pr);
        } catch (Exception ignored) {}
    }

    /**
     * Repeats the connect handler's registration using the PlayerRef component, so whichever event
     * arrives the state ends up the same; the calls are idempotent.
     */
    private void onPlayerReady(PlayerReadyEvent ev) {
        if (ev == null) return;
        try {
            Ref<EntityStore> ref = ev.getPlayerRef();
            if (ref == null) return;
            Store<EntityStore> store = ref.getStore();
            if (store == null) return;

            // The ready event supplies an entity reference, so the PlayerRef is read from the
            // entity's components.
            PlayerRef pr = (PlayerRef) store.getComponent(ref, PlayerRef.getComponentType());
            if (pr == null) return;

            markPlayerJoinActivity();
            // Remove-then-add leaves one entry per UUID even after the connect handler already
            // added this player.
            removeConnectedPlayerByUuid(pr);
            connectedPlayers.add(pr);
            refreshPromptEligibility(pr);
            clearRetrogenPromptSnooze(pr);

            EntityStore es = null;
            try {
                Object ext = store.getExternalData();
                if (ext instanceof EntityStore) {
                    es = (EntityStore) ext;
                }
            } catch (Throwable ignored) {
            }
            World world = es != null ? es.getWorld() : null;

            // Without a resolvable world, only the player registration above takes effect and no
            // visit recording or prompt is scheduled.
            if (world != null) {
                // Keep world generator identity in sync on join/reload.
                maybeDetectWorldgenSwapAndBroadcast(world);

                // Record visited chunks on the world thread for existing-world retrogen.
                PlayerRef pRef = pr;
                // Runs on the world thread; a recorded change may refresh pending targets and
                // prompt players again.
                world.execute(() -> {
                    try {
                        Ref<EntityStore> pref = pRef.getReference();
                        Store<EntityStore> pstore = pref != null ? pref.getStore() : null;
                        boolean changed = recordVisitedChunksForPlayer(pRef, pstore, pref);
                        if (changed) {
                            maybeRefreshPendingRetrogenTargetsFromVisited();
                        }
                    } catch (Throwable ignored) {
                    }
                });

                scheduleRetrogenPromptOnJoin(world, pr);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes every entry sharing the player's UUID, plus null entries and entries with no UUID;
     * entries whose UUID lookup throws are kept.
     */
    private void removeConnectedPlayerByUuid(PlayerRef player) {
        if (player == null) return;
        UUID target = null;
        try { target = player.getUuid(); } catch (Throwable ignored) {}
        // Without a UUID, falls back to removing by object equality.
        if (target == null) {
            connectedPlayers.remove(player);
            return;
        }
        UUID finalTarget = target;
        connectedPlayers.removeIf(pr -> {
            if (pr == null) return true;
            try {
                UUID id = pr.getUuid();
                return id == null || id.equals(finalTarget);
            } catch (Throwable ignored) {
                // Keeping the entry on error avoids dropping a player the lookup could not
                // identify.
                return false;
            }
        });
    }

    /**
     * Adds or removes the UUID according to canHandleRetrogenPrompt, so a change in capability is
     * applied on each join; players without a UUID are left untouched.
     */
    private void refreshPromptEligibility(PlayerRef player) {
        if (player == null) return;
        UUID uuid = null;
        try { uuid = player.getUuid(); } catch (Throwable ignored) {}
        if (uuid == null) return;
        if (canHandleRetrogenPrompt(player)) {
            promptEligiblePlayerUuids.add(uuid);
        } else {
            promptEligiblePlayerUuids.remove(uuid);
        }
    }

    private void removePromptEligibility(PlayerRef player) {
        if (player == null) return;
        try {
            UUID uuid = player.getUuid();
            if (uuid != null) promptEligiblePlayerUuids.remove(uuid);
        } catch (Throwable ignored) {}
    }

    /**
     * Snooze lasts only for the current session, because both join handlers and disconnect clear
     * it.
     */
    private void markRetrogenPromptSnoozed(PlayerRef player) {
        if (player == null) return;
        try {
            UUID uuid = player.getUuid();
            if (uuid != null) promptSnoozedPlayerUuids.add(uuid);
        } catch (Throwable ignored) {}
    }

    private void clearRetrogenPromptSnooze(PlayerRef player) {
        if (player == null) return;
        try {
            UUID uuid = player.getUuid();
            if (uuid != null) promptSnoozedPlayerUuids.remove(uuid);
        } catch (Throwable ignored) {}
    }

    /**
     * A player without a UUID, or one whose lookup throws, is never treated as snoozed.
     */
    private boolean isRetrogenPromptSnoozed(PlayerRef player) {
        if (player == null) return false;
        try {
            UUID uuid = player.getUuid();
            return uuid != null && promptSnoozedPlayerUuids.contains(uuid);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Broadcasts validation when the world's generator object differs by identity from the last
     * one seen; the first call after load always counts as a change.
     */
    private void maybeDetectWorldgenSwapAndBroadcast(World world) {
        try {
            if (world == null) return;

            // Always refresh a best-effort "current world" reference for background/world-thread helpers.
            lastKnownWorldRef = world;

            // No chunk store or generator leaves the stored identity unchanged, though the world
            // reference is still updated.
            Object gen = world.getChunkStore() != null ? world.getChunkStore().getGenerator() : null;
            if (gen == null) return;

            Object last = lastWorldGenIdentity;
            // The same generator instance means nothing changed since the last check.
            if (last == gen) return;

            // Update identity first to avoid repeated triggers.
            lastWorldGenIdentity = gen;

            // Non-forced, so the per-world limit still applies; a changed generator in an
            // already-announced World instance prints nothing new.
            broadcastValidationToAllPlayers(world, false);
        } catch (Exception ignored) {}
    }

    /**
     * Broadcast current plugin status to all connected players.
     */
    public void broadcastValidationToAllPlayers(World world, boolean force) {
        // Sends the validation lines to every connected player; force skips the once-per-world
        // check but not the two-second duplicate check.
        if (world == null) return;

        // Normal flow: emit at most once per world instance.
        Object worldIdentity = world;
        // Normal calls stop here when this exact World instance has already had its broadcast.
        if (!force && didValidationBroadcastForWorld && lastValidationBroadcastWorldIdentity == worldIdentity) return;

        List<String> lines = buildValidationLines(world);
        if (lines.isEmpty()) return;

        // Dedupe: if the same validation output is emitted again within a short window, skip.
        String joined = String.join("\n", lines);
        // The digest combines the hash of the joined text with the line count, for example
        // "1a2b3c:4" for four lines.
        String digest = Integer.toHexString(joined.hashCode()) + ":" + lines.size();
        long now = System.currentTimeMillis();
        // Identical output is suppressed for 2000 ms: a forced repeat 500 ms later is dropped,
        // while one 2500 ms later is sent again.
        if (!digest.equals(lastValidationBroadcastDigest) || (now - lastValidationBroadcastAtMs) >= 2000L) {
            lastValidationBroadcastDigest = digest;
            lastValidationBroadcastAtMs = now;
        } else {
            return;
        }

        lastValidationBroadcastWorldIdentity = worldIdentity;
        // Forced broadcasts record the world but do not set the flag, so they do not count as the
        // normal per-world broadcast.
        if (!force) {
            didValidationBroadcastForWorld = true;
        }

        // Messages are sent on the world thread with the lines captured now; the player set is
        // read when the task runs, so it reaches whoever is connected at that moment.
        world.execute(() -> {
            for (PlayerRef pr : connectedPlayers) {
                if (pr == null) continue;
                for (String l : lines) {
                    pr.sendMessage(Message.raw(l));
                }
            }
        });
    }

}
