/*
 * Coordinates a pending retrogen action held in RetrogenStateStore on behalf of the connected
 * players. It handles dismissal of the approval prompt and remembers which player started an
 * action, so that its completion message goes back to that player. It also schedules delayed
 * status rechecks on a private daemon thread and runs a priority cleanup pass that scans the
 * chunks around players first. Any work that touches chunks is handed to the world's own thread
 * through world.execute. The scheduler thread and the world threads share the volatile runtime,
 * config and prompt fields, the connected-player set and the initiator map.
 */
package com.dranenix;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.model.OreConfig;
import com.dranenix.runtime.OreGenRuntime;
import com.dranenix.runtime.RetrogenServerConfig;
import com.dranenix.runtime.RetrogenStateStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;

public class OreGenLibraryPlugin extends JavaPlugin {

    /**
     * A single daemon thread runs every delayed recheck one after another and does not keep the
     * JVM alive. Each task only resolves the player's world before hopping onto that world's
     * thread.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "OreGenLibrary-ConfigReloader");
        t.setDaemon(true);
        return t;
    });

    /**
     * Volatile because both the scheduler thread and world threads read these fields; while
     * runtime is null, the priority cleanup pass does nothing.
     */
    private volatile OreGenRuntime runtime;
    private volatile OreConfig lastConfig;

    /**
     * Concurrent key set, so it can be iterated while players join or leave on other threads;
     * iteration may or may not see those changes.
     */
    private final Set<PlayerRef> connectedPlayers = ConcurrentHashMap.newKeySet();

    private volatile RetrogenServerConfig retrogenConfig = RetrogenServerConfig.load();
    /**
     * UUID of the player currently shown the retrogen prompt; null means nobody holds the prompt.
     */
    private volatile UUID activeRetrogenPromptPlayerUuid = null;

    /**
     * Floor of 250 ms over the environment value, which defaults to 2000; for example, a setting
     * of 100 gives 250 and 5000 stays 5000.
     */
    private final long retrogenApprovalStatusDelayMs = Math.max(
            250L,
            getEnvInt("DRANENIX_RETROGEN_APPROVAL_STATUS_DELAY_MS", 2000));

    /**
     * Pairs the initiating player with the createdAt timestamp of the action they started, so a
     * completion for a different, later action is not reported to them.
     */
    private static final class RetrogenInitiatorInfo {
        final java.util.UUID uuid;
        final long actionCreatedAtMillis;

        RetrogenInitiatorInfo(java.util.UUID uuid, long actionCreatedAtMillis) {
            this.uuid = uuid;
            this.actionCreatedAtMillis = actionCreatedAtMillis;
        }
    }

    /**
     * Keyed by world name; one info object may be stored under several keys (the player's world,
     * the configured world and "world").
     */
    private final Map<String, RetrogenInitiatorInfo> retrogenInitiatorByWorld = new ConcurrentHashMap<>();

    /**
     * If the pending action is still awaiting approval, this player is snoozed and releases the
     * prompt slot, and the prompt is offered to the other players. Otherwise the slot is only
     * released. Every error is swallowed.
     */
    public void handleRetrogenPromptDismissed(PlayerRef player) {
        if (player == null) {
            return;
        }
        try {
            RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
            if (pending == null || !pending.awaitingApproval) {
                clearActiveRetrogenPromptPlayerIfSame(player);
                return;
            }

            markRetrogenPromptSnoozed(player);
            clearActiveRetrogenPromptPlayerIfSame(player);
            tryPromptPendingRetrogenForConnectedPlayers();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any exception while reading the UUID counts as "not the active player".
     */
    private boolean isCurrentActiveRetrogenPromptPlayer(PlayerRef player) {
        if (player == null) {
            return false;
        }
        java.util.UUID active = activeRetrogenPromptPlayerUuid;
        if (active == null) {
            return false;
        }
        try {
            java.util.UUID id = player.getUuid();
            return id != null && id.equals(active);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks ref, store, external data and world; a missing link at any step silently aborts. The
     * attempt itself is queued onto the world's thread rather than run on the caller's.
     */
    private void scheduleImmediatePendingRetrogenAttempt(PlayerRef player) {
        if (player == null) {
            return;
        }
        try {
            Ref<EntityStore> ref = player.getReference();
            if (ref == null) {
                return;
            }
            Store<EntityStore> store = ref.getStore();
            if (store == null) {
                return;
            }
            Object ext = store.getExternalData();
            if (!(ext instanceof EntityStore)) {
                return;
            }
            World world = ((EntityStore) ext).getWorld();
            if (world == null) {
                return;
            }

            world.execute(() -> runImmediatePendingRetrogenAttempt(world));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ignores a null initiator or a non-positive timestamp. The info is recorded under the
     * initiator's current world name, under the configured world name and, only if nothing is
     * there yet, under "world".
     */
    private void rememberRetrogenInitiatorForPendingAction(PlayerRef initiator, long actionCreatedAtMillis) {
        if (initiator == null || actionCreatedAtMillis <= 0L) {
            return;
        }

        java.util.UUID uuid = null;
        try {
            uuid = initiator.getUuid();
        } catch (Throwable ignored) {
        }
        if (uuid == null) {
            return;
        }

        RetrogenInitiatorInfo info = new RetrogenInitiatorInfo(uuid, actionCreatedAtMillis);

        String worldName = null;
        try {
            Ref<EntityStore> ref = initiator.getReference();
            Store<EntityStore> store = ref != null ? ref.getStore() : null;
            Object ext = store != null ? store.getExternalData() : null;
            if (ext instanceof EntityStore) {
                World w = ((EntityStore) ext).getWorld();
                if (w != null) {
                    worldName = w.getName();
                }
            }
        } catch (Throwable ignored) {
        }

        if (worldName != null && !worldName.isBlank()) {
            retrogenInitiatorByWorld.put(worldName, info);
        }

        try {
            String configured = RetrogenStateStore.getConfiguredWorldName();
            if (configured != null && !configured.isBlank()) {
                retrogenInitiatorByWorld.put(configured, info);
            }
        } catch (Throwable ignored) {
        }

        // putIfAbsent keeps an earlier initiator stored under the fallback key from being
        // replaced.
        retrogenInitiatorByWorld.putIfAbsent("world", info);
    }

    /**
     * Looks the initiator up under the given world, then the configured world, then "world". For
     * example, a completion for a world with no entry falls through to the configured name.
     */
    private void maybeSendRetrogenCompletionToInitiator(String worldName, long completedActionCreatedAtMillis,
            String message) {
        if (message == null || message.isBlank()) {
            return;
        }

        RetrogenInitiatorInfo info = null;
        if (worldName != null && !worldName.isBlank()) {
            info = retrogenInitiatorByWorld.get(worldName);
        }
        if (info == null) {
            try {
                String configured = RetrogenStateStore.getConfiguredWorldName();
                if (configured != null && !configured.isBlank()) {
                    info = retrogenInitiatorByWorld.get(configured);
                }
            } catch (Throwable ignored) {
            }
        }
        if (info == null) {
            info = retrogenInitiatorByWorld.get("world");
        }

        if (info == null || info.uuid == null) {
            return;
        }

        // A non-positive completed timestamp skips the match check; otherwise a mismatch means the
        // completion belongs to another action, and nothing is sent.
        if (completedActionCreatedAtMillis > 0L && info.actionCreatedAtMillis != completedActionCreatedAtMillis) {
            return;
        }

        // Linear scan by UUID over the connected players; an initiator who is offline gets no
        // message.
        PlayerRef target = null;
        for (PlayerRef pr : connectedPlayers) {
            if (pr == null) {
                continue;
            }
            try {
                java.util.UUID id = pr.getUuid();
                if (id == null) {
                    continue;
                }
                if (id.equals(info.uuid)) {
                    target = pr;
                    break;
                }
            } catch (Throwable ignored) {
                continue;
            }
        }

        if (target == null) {
            return;
        }

        try {
            target.sendMessage(Message.raw("[OreGenLibrary] " + message));
        } catch (Throwable ignored) {
        }
    }

    /**
     * After the delay, reruns one attempt on the world thread and then reports status. It reports
     * only when the action with the expected timestamp is no longer awaiting approval and still
     * has inject ore keys.
     */
    private void scheduleRetrogenApprovalStatusRecheck(PlayerRef player, long expectedActionCreatedAt) {
        if (player == null) {
            return;
        }

        long delayMs = Math.max(250L, retrogenApprovalStatusDelayMs);
        scheduler.schedule(() -> {
            try {
                Ref<EntityStore> ref = player.getReference();
                if (ref == null) {
                    return;
                }
                Store<EntityStore> store = ref.getStore();
                if (store == null) {
                    return;
                }
                Object ext = store.getExternalData();
                if (!(ext instanceof EntityStore)) {
                    return;
                }
                World world = ((EntityStore) ext).getWorld();
                if (world == null) {
                    return;
                }

                // The player resolved through the store is preferred for messages, with the
                // original reference as the fallback.
                PlayerRef resolved = resolvePromptPlayerRef(player, store, ref);
                PlayerRef statusPlayer = resolved != null ? resolved : player;

                world.execute(() -> {
                    int processedThisPass = 0;
                    try {
                        processedThisPass = runImmediatePendingRetrogenAttempt(world);
                    } catch (Throwable ignored) {
                    }

                    // Read after the attempt, so the copy reflects any chunks that the attempt
                    // just processed.
                    RetrogenStateStore.PendingRetroAction after = RetrogenStateStore.getPendingActionCopy();
                    if (after == null) {
                        return;
                    }
                    // A different timestamp means the action was replaced meanwhile, so the stale
                    // recheck stays silent.
                    if (expectedActionCreatedAt > 0L && after.createdAtMillis != expectedActionCreatedAt) {
                        return;
                    }
                    if (after.awaitingApproval) {
                        return;
                    }
                    boolean hasInjectBacklog = after.injectOreKeys != null && !after.injectOreKeys.isEmpty();
                    if (!hasInjectBacklog) {
                        return;
                    }

                    // There are three outcomes: chunks were processed in this pass; no inject or
                    // auto-remove chunks remain queued; or targets exist but are not loaded yet.
                    if (processedThisPass > 0) {
                        statusPlayer.sendMessage(Message
                                .raw("[OreGenLibrary] Retrogen is now processing explored chunks."));
                        return;
                    }

                    boolean hasInjectWork = after.targetChunks != null && !after.targetChunks.isEmpty();
                    boolean hasAutoRemoveWork = after.autoRemoveChunks != null && !after.autoRemoveChunks.isEmpty();
                    if (!hasInjectWork && !hasAutoRemoveWork) {
                        statusPlayer.sendMessage(Message.raw("[OreGenLibrary] No explored chunks need updates yet; pending ores will apply as new explored chunks load."));
                        return;
                    }

                    statusPlayer.sendMessage(Message
                            .raw("[OreGenLibrary] Retrogen target chunks found. Processing will continue as chunks load."));
                });
            } catch (Throwable ignored) {
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Fire-and-forget entry point; failures in queuing or in the attempt are swallowed.
     */
    public void pokeImmediatePendingRetrogen(World world) {
        if (world == null) {
            return;
        }
        try {
            world.execute(() -> {
                try {
                    runImmediatePendingRetrogenAttempt(world);
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * This overload and the next accept the two pending-action types, which both carry
     * targetChunks and autoRemoveChunks, and delegate to the map-based version.
     */
    private static String resolvePendingWorldKey(RetrogenStateStore.PendingRetroAction pending, String worldName) {
        if (pending == null) {
            return worldName;
        }
        return resolvePendingWorldKey(pending.targetChunks, pending.autoRemoveChunks, worldName);
    }

    private static String resolvePendingWorldKey(RetrogenStateStore.PendingActionView pending, String worldName) {
        if (pending == null) {
            return worldName;
        }
        return resolvePendingWorldKey(pending.targetChunks, pending.autoRemoveChunks, worldName);
    }

    /**
     * Returns whichever key is present in either map: first the raw name, then canonicalWorldName
     * of it, and otherwise the raw name. A null or blank name becomes "world". For example, if the
     * raw name is absent but its canonical form is a key in autoRemoveChunks, the canonical form
     * is returned.
     */
    private static String resolvePendingWorldKey(Map<String, Set<Long>> targetChunks,
            Map<String, Set<Long>> autoRemoveChunks, String worldName) {
        if (worldName == null || worldName.isBlank()) {
            worldName = "world";
        }
        try {
            if (targetChunks != null && targetChunks.containsKey(worldName)) {
                return worldName;
            }
            if (autoRemoveChunks != null && autoRemoveChunks.containsKey(worldName)) {
                return worldName;
            }
        } catch (Throwable ignored) {
        }

        String canonical = RetrogenStateStore.canonicalWorldName(worldName);
        if (targetChunks != null && targetChunks.containsKey(canonical)) {
            return canonical;
        }
        if (autoRemoveChunks != null && autoRemoveChunks.containsKey(canonical)) {
            return canonical;
        }
        return worldName;
    }

    /**
     * Euclid's algorithm on absolute values, never below 1. Tracing gcd(12, 18): (12,18) becomes
     * (18,12), then (12,6), then (6,0), giving 6. gcd(0,0) gives 1 and gcd(-4,0) gives 4.
     */
    private static int gcdPositive(int a, int b) {
        a = Math.abs(a);
        b = Math.abs(b);
        if (a == 0) {
            return Math.max(1, b);
        }
        if (b == 0) {
            return Math.max(1, a);
        }
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return Math.max(1, a);
    }

    /**
     * Processes at most one chunk per call. All players' own chunks are tried before any ring-one
     * neighbour, and the method returns true as soon as one chunk has been processed.
     */
    private boolean runPriorityPlayerAutoRemovePass(World world, RetrogenStateStore.PendingActionView pending) {
        if (world == null || pending == null) {
            return false;
        }
        if (pending.autoRemoveOreKeys == null || pending.autoRemoveOreKeys.isEmpty()) {
            return false;
        }

        OreGenRuntime rt = runtime;
        if (rt == null) {
            return false;
        }

        Set<String> activeRuntimeOreIdsLower = collectRuntimeActiveOreIdsLower(lastConfig);
        // Placement-record checks use only the auto-remove keys kept after filtering against the
        // ore ids active in the current runtime config.
        Set<String> recordCleanupKeys = filterRecordCleanupOreKeys(pending.autoRemoveOreKeys, activeRuntimeOreIdsLower);

        // Falls back to 310 as the scan ceiling and to no block-scan cleanup when no server config
        // is loaded.
        int maxY = retrogenConfig != null ? retrogenConfig.getRetrogenMaxY() : 310;
        boolean enableBlockScanCleanup = retrogenConfig != null && retrogenConfig.isBlockScanCleanupEnabled();

        String worldName = world.getName();

        // Try each player's own chunk first, then the eight chunks around it.
        int[][] centerOnly = new int[][] { { 0, 0 } };
        int[][] ringOne = new int[][] {
                { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 },
                { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 }
        };

        // Shared by both passes, so a chunk checked as one player's centre is not checked again as
        // another player's neighbour.
        HashSet<Long> seenCandidates = new HashSet<>();
        if (runPriorityPlayerAutoRemoveOffsets(world, worldName, pending, recordCleanupKeys, rt, maxY,
                enableBlockScanCleanup, centerOnly, seenCandidates)) {
            return true;
        }
        return runPriorityPlayerAutoRemoveOffsets(world, worldName, pending, recordCleanupKeys, rt, maxY,
                enableBlockScanCleanup, ringOne, seenCandidates);
    }

    private boolean runPriorityPlayerAutoRemoveOffsets(World world, String worldName,
            RetrogenStateStore.PendingActionView pending,
            Set<String> recordCleanupKeys, OreGenRuntime rt, int maxY, boolean enableBlockScanCleanup,
            int[][] offsets, Set<Long> seenCandidates) {
        if (world == null || pending == null || rt == null || offsets == null || offsets.length == 0) {
            return false;
        }

        for (PlayerRef pr : connectedPlayers) {
            if (pr == null) {
                continue;
            }
            try {
                Ref<EntityStore> ref = pr.getReference();
                if (ref == null) {
                    continue;
                }
                Store<EntityStore> store = ref.getStore();
                if (store == null) {
                    continue;
                }
                Object ext = store.getExternalData();
                if (!(ext instanceof EntityStore)) {
                    continue;
                }

                World pw = ((EntityStore) ext).getWorld();
                // Identity comparison: only players in this exact world instance are considered.
                if (pw == null || pw != world) {
                    continue;
                }

                TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) {
                    continue;
                }
                Vector3d pos = tc.getPosition();
                if (pos == null) {
                    continue;
                }

                // Converts the block position to chunk coordinates assuming 32-block chunks.
                // Flooring rounds negatives down, so x = -1 gives chunk -1 and x = 65 gives chunk
                // 2.
                int pcx = (int) Math.floor(pos.x / 32.0);
                int pcz = (int) Math.floor(pos.z / 32.0);

                for (int[] off : offsets) {
                    if (off == null || off.length < 2) {
                        continue;
                    }
                    int cx = pcx + off[0];
                    int cz = pcz + off[1];
                    long ck = RetrogenStateStore.chunkKey(cx, cz);
                    // add returns false for a chunk key that is already seen, which skips
                    // duplicates.
                    if (seenCandidates != null && !seenCandidates.add(ck)) {
                        continue;
                    }
                    // Unloaded chunks are skipped and not forced to load.
                    long idx = ChunkUtil.indexChunkFromBlock(cx * 32, cz * 32);
                    WorldChunk chunk = getLoadedChunk(world, idx);
                    if (chunk == null) {
                        continue;
                    }

                    // The cheaper record lookups run first: placements for the filtered keys, then
                    // ore passes for all auto-remove keys. Each failure is swallowed and treated
                    // as no work.
                    boolean likelyCleanupWork = false;
                    try {
                        if (recordCleanupKeys != null && !recordCleanupKeys.isEmpty()) {
                            likelyCleanupWork = RetrogenStateStore.chunkHasPlacementForOres(worldName, ck,
                                    recordCleanupKeys);
                        }
                        if (!likelyCleanupWork) {
                            likelyCleanupWork = RetrogenStateStore.chunkHasOrePassesForOres(worldName, cx, cz,
                                    pending.autoRemoveOreKeys);
                        }
                    } catch (Throwable ignored) {
                    }

                    // The block scan is the costliest check, so it runs only when both record
                    // checks found nothing and scanning is enabled.
                    if (!likelyCleanupWork && enableBlockScanCleanup) {
                        try {
                            likelyCleanupWork = RetrogenStateStore.chunkHasRemovedOresByBlockScan(worldName, chunk, cx,
                                    cz, pending.autoRemoveOreKeys, maxY, rt::getBlockTypeById);
                        } catch (Throwable ignored) {
                        }
                    }

                    if (likelyCleanupWork) {
                        // Processing the first chunk with likely work and returning at once limits
                        // each call to one chunk.
                        processPendingRetrogenChunk(chunk, true);
                        return true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Both fields are touched only inside the synchronized announceCleanupStatus.
     */
    private Set<String> announcedCleanupOres = Collections.emptySet();
    private boolean cleanupFinishAnnounced;

    /**
     * Announces "started" once per distinct set of auto-remove ore keys while target chunks
     * remain. It announces "finished" once when no targets remain and the key set equals the one
     * announced. For example: keys {a} with chunks give "started"; a repeat call says nothing;
     * emptied chunks give "finished" once; keys {a,b} with chunks give "started" again.
     */
    private synchronized void announceCleanupStatus(RetrogenStateStore.PendingActionView pending) {
        if (connectedPlayers.isEmpty() || pending.autoRemoveOreKeys.isEmpty()) {
            return;
        }

        boolean hasTargets = !pending.autoRemoveChunks.isEmpty() || !pending.autoRemoveChunkKeys.isEmpty();
        String message;
        if (hasTargets) {
            if (announcedCleanupOres.equals(pending.autoRemoveOreKeys)) {
                return;
            }
            // Set.copyOf stores an immutable snapshot, so later changes to the pending keys cannot
            // alter the comparison baseline.
            announcedCleanupOres = Set.copyOf(pending.autoRemoveOreKeys);
            cleanupFinishAnnounced = false;
            message = "Removed ore cleanup started. Remaining chunks will be cleaned as they load.";
        } else {
            if (cleanupFinishAnnounced || !announcedCleanupOres.equals(pending.autoRemoveOreKeys)) {
                return;
            }
            cleanupFinishAnnounced = true;
            message = "Removed ore cleanup finished. All queued chunks were processed.";
        }

        // A send failure for one player does not stop delivery to the rest.
        for (PlayerRef player : connectedPlayers) {
            try {
                player.sendMessage(Message.raw("[OreGenLibrary] " + message));
            } catch (Exception ignored) {
            }
        }
    }
}
