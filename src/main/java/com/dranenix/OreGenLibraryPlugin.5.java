/*
 * Runs the retrogen approval prompt for this plugin: it decides when and to whom to show the
 * prompt page, retries it after a player joins, checks who may answer it, and applies the player's
 * answer to the shared pending retrogen action. A join starts an immediate attempt plus a chain of
 * delayed retries that hop onto the world thread. Each attempt checks the pending action, the
 * prompt lock, snooze state and permission before opening the page, and falls back to a chat hint.
 * Answers come back through handlePendingRetrogenPromptResponse, which either parks the ore keys
 * as deferred changes or fills in the action's target chunks, then flushes the state store and
 * releases the active prompt player.
 */
package com.dranenix;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Constants;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.singleplayer.SingleplayerModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.runtime.OreGenRuntime;
import com.dranenix.runtime.RetrogenServerConfig;
import com.dranenix.runtime.RetrogenStateStore;
import com.dranenix.ui.UiUtil;
import com.dranenix.util.PermissionsUtil;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class OreGenLibraryPlugin extends JavaPlugin {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Single daemon thread used only to delay prompt retries; as a daemon it never keeps the
     * process alive, and the real work is handed to the world thread.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "OreGenLibrary-ConfigReloader");
        t.setDaemon(true);
        return t;
    });
    /**
     * Concurrent set, because it is read from the scheduler and world threads; retries stop once
     * it is empty.
     */
    private final Set<PlayerRef> connectedPlayers = ConcurrentHashMap.newKeySet();

    /**
     * Loaded once at construction and read without locking by the permission check and
     * getExtraOreMaxY, so a replacement config becomes visible to every thread at once.
     */
    private volatile RetrogenServerConfig retrogenConfig = RetrogenServerConfig.load();

    /**
     * Checked last by hasRetrogenPromptPermission, after op, singleplayer owner and the configured
     * nodes have all failed.
     */
    private static final String[] RETROGEN_PROMPT_FALLBACK_PERMISSION_NODES = new String[] {
        "acmeplay.oregenlibrary.command.customoregen.retrogenprompt",
        "acmeplay.oregenlibrary.command.customoregen",
        "dranenix.cog.retrogenprompt",
        "dranenix.cog"
    };

    /**
     * Read once at construction through getEnvBool; when false, logPromptDiag returns before doing
     * anything.
     */
    private final boolean promptDiagEnabled = getEnvBool("DRANENIX_PROMPT_DIAG", false);
    private volatile long lastPromptDiagAtMillis = 0L;
    private volatile String lastPromptDiag = "";

    private final boolean retrogenCleanupDebugEnabled = getEnvBool("DRANENIX_RETROGEN_CLEANUP_DEBUG", false);
    /**
     * Both intervals have floors: a setting of 2000 becomes 5000 ms per chunk, and a global
     * setting of 200 becomes 1000 ms. The defaults are 120000 and 10000 ms.
     */
    private final long retrogenCleanupDebugChunkIntervalMs = Math.max(5000L, getEnvInt("DRANENIX_RETROGEN_CLEANUP_DEBUG_CHUNK_INTERVAL_MS", 120000));
    private final long retrogenCleanupDebugGlobalIntervalMs = Math.max(1000L, getEnvInt("DRANENIX_RETROGEN_CLEANUP_DEBUG_GLOBAL_INTERVAL_MS", 10000));
    /**
     * Keyed by "world:cx:cz" and written only when a line is actually logged, so it grows by one
     * entry per distinct chunk reported.
     */
    private final Map<String, Long> lastRetrogenCleanupDebugLogAt = new ConcurrentHashMap<>();
    private volatile long lastRetrogenCleanupDebugGlobalAtMs = 0L;

    // Debug-only summary of why a chunk still has pending auto-remove work.
    // Gated by DRANENIX_RETROGEN_CLEANUP_DEBUG=true and rate-limited per chunk and globally.
    private void maybeLogRetrogenCleanupDebug(String worldName, WorldChunk chunk, int cx, int cz, Set<String> autoRemove,
                                             int maxY, OreGenRuntime rt, int restoredFromRecords, int restoredFromScan, int recordCleanupKeyCount,
                                             boolean stillHasAutoRemoveRecords, boolean stillHasUnknownAutoRemoveBlocks) {
        if (!retrogenCleanupDebugEnabled) return;
        if (chunk == null || rt == null || autoRemove == null || autoRemove.isEmpty()) return;

        long intervalMs = Math.max(5000L, retrogenCleanupDebugChunkIntervalMs);
        String key = (worldName != null ? worldName : "world") + ":" + cx + ":" + cz;

        long now = System.currentTimeMillis();
        long globalLast = lastRetrogenCleanupDebugGlobalAtMs;
        // The global gate is checked before the per-chunk gate, and both stamps are updated only
        // when a line is logged. With defaults, chunk A logged at t=0 blocks chunk B until t=10s,
        // and A itself stays silent until t=120s.
        if (now - globalLast < retrogenCleanupDebugGlobalIntervalMs) {
            return;
        }
        Long last = lastRetrogenCleanupDebugLogAt.get(key);
        if (last != null && now - last < intervalMs) return;
        lastRetrogenCleanupDebugGlobalAtMs = now;
        lastRetrogenCleanupDebugLogAt.put(key, now);

        String detail;
        try {
            // Any failure in the describer becomes part of the log text, so debug logging can
            // never interrupt the cleanup pass that called it.
            detail = RetrogenStateStore.debugDescribeRemovedOreCleanupChunk(worldName, chunk, cx, cz, autoRemove, maxY, rt::getBlockTypeById);
        } catch (Throwable t) {
            detail = "cleanup-debug failed: " + t;
        }

        ((HytaleLogger.Api) LOGGER.atInfo()).log("[OreGenLibrary] Auto-remove chunk still pending after pass (world='%s', chunk=%d,%d, restoreKeys=%d/%d, restoredRecords=%d, restoredScan=%d, stillHasRecords=%s, stillHasMatches=%s) %s",
            String.valueOf(worldName),
            Integer.valueOf(cx),
            Integer.valueOf(cz),
            Integer.valueOf(recordCleanupKeyCount),
            Integer.valueOf(autoRemove.size()),
            Integer.valueOf(restoredFromRecords),
            Integer.valueOf(restoredFromScan),
            Boolean.toString(stillHasAutoRemoveRecords),
            Boolean.toString(stillHasUnknownAutoRemoveBlocks),
            detail);
    }


    /**
     * Called when a player joins. The first attempt may post the chat hint at once; the retry
     * chain only posts it again on its tenth attempt.
     */
    private void scheduleRetrogenPromptOnJoin(World world, PlayerRef player) {
        if (world == null || player == null) return;

        // Try right away, then retry a few times on the world thread.
        maybePromptPendingRetrogen(world, player, true);
        scheduleRetrogenPromptRetry(world, player, 1);
    }

    /**
     * Each attempt waits 700 ms on the scheduler and then runs on the world thread. Attempts 1 to
     * 10 cover about seven seconds, and attempt 11 is never scheduled.
     */
    private void scheduleRetrogenPromptRetry(World world, PlayerRef player, int attempt) {
        if (world == null || player == null) return;
        if (attempt > 10) return;

        scheduler.schedule(() -> {
            try {
                world.execute(() -> {
                    // The chain ends quietly once nothing awaits approval, the player has snoozed,
                    // another prompt holds the lock, or nobody is connected.
                    if (!shouldRetryRetrogenPrompt(player)) return;
                    boolean allowChatFallback = (attempt >= 10);
                    boolean opened = maybePromptPendingRetrogen(world, player, allowChatFallback);
                    if (!opened) {
                        // On a failed open, it also tries the other connected players, so some
                        // permitted player may get the prompt before the chain moves on.
                        tryPromptPendingRetrogenForConnectedPlayers();
                        scheduleRetrogenPromptRetry(world, player, attempt + 1);
                    }
                });
            } catch (Throwable ignored) {
                // ignore
            }
        }, 700, TimeUnit.MILLISECONDS);
    }

    /**
     * When no action awaits approval it also clears the active prompt player, so a stale holder
     * cannot block later prompts.
     */
    private boolean shouldRetryRetrogenPrompt(PlayerRef player) {
        RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        if (pending == null || !pending.awaitingApproval) {
            clearActiveRetrogenPromptPlayer();
            return false;
        }
        if (isRetrogenPromptSnoozed(player)) return false;
        if (hasActiveRetrogenPromptLock()) return false;
        return !connectedPlayers.isEmpty();
    }

    /**
     * Matches by UUID, so a different PlayerRef instance for the same player still counts. Only
     * when the target's UUID can't be read does it fall back to plain set membership.
     */
    private boolean isPlayerConnected(PlayerRef player) {
        if (player == null) return false;
        UUID target = null;
        try { target = player.getUuid(); } catch (Throwable ignored) {}
        if (target == null) return connectedPlayers.contains(player);
        for (PlayerRef pr : connectedPlayers) {
            if (pr == null) continue;
            try {
                UUID id = pr.getUuid();
                if (target.equals(id)) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Repeats of the same reason are dropped for 5 seconds, but a different reason logs at once
     * and resets the timer. For example, "store/ref not ready" twice within 3 s logs once.
     */
    private void logPromptDiag(String reason) {
        if (!promptDiagEnabled) return;
        if (reason == null || reason.isBlank()) return;

        long now = System.currentTimeMillis();
        if (reason.equals(lastPromptDiag) && now - lastPromptDiagAtMillis < 5000L) {
            return;
        }
        lastPromptDiag = reason;
        lastPromptDiagAtMillis = now;
        ((HytaleLogger.Api) LOGGER.atInfo()).log("[OreGenLibrary] Retrogen prompt: %s", reason);
    }

    /**
     * Convenience overload that always allows the chat fallback.
     */
    private void maybePromptPendingRetrogen(World world, PlayerRef candidate) {
        maybePromptPendingRetrogen(world, candidate, true);
    }

    /**
     * Returns true only when the prompt page actually opened. It prefers the store reachable from
     * the player's own ref and falls back to the world's entity store when that path is missing or
     * throws.
     */
    private boolean maybePromptPendingRetrogen(World world, PlayerRef candidate, boolean allowChatFallback) {
        if (candidate == null) return false;

        // Fast path: if the PlayerRef already exposes a live store+ref, prefer that.
        try {
            Ref<EntityStore> ref = candidate.getReference();
            if (ref != null) {
                Store<EntityStore> directStore = ref.getStore();
                if (directStore != null) {
                    return maybePromptPendingRetrogenWithStore(candidate, directStore, ref, allowChatFallback);
                }
            }
        } catch (Throwable ignored) {
            // fall through
        }

        if (world == null) return false;
        try {
            EntityStore entityStore = world.getEntityStore();
            Store<EntityStore> store = (entityStore != null ? entityStore.getStore() : null);
            Ref<EntityStore> ref = candidate.getReference();
            return maybePromptPendingRetrogenWithStore(candidate, store, ref, allowChatFallback);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The checks run in this order: an action awaiting approval, no held lock, resolving the
     * player, not snoozed, has permission, store and ref ready, then open the page. Each early
     * exit logs its reason for diagnostics.
     */
    private boolean maybePromptPendingRetrogenWithStore(PlayerRef candidate, Store<EntityStore> store, Ref<EntityStore> ref, boolean allowChatFallback) {
        if (candidate == null) {
            logPromptDiag("skip: candidate null");
            return false;
        }

        RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        if (pending == null || !pending.awaitingApproval) {
            clearActiveRetrogenPromptPlayer();
            logPromptDiag("skip: no pending awaitingApproval action");
            return false;
        }
        if (hasActiveRetrogenPromptLock()) {
            logPromptDiag("skip: active prompt lock");
            return false;
        }

        // Prefers the PlayerRef component stored on the entity, so snooze and permission checks
        // use the store's own player object when there is one.
        PlayerRef promptPlayer = resolvePromptPlayerRef(candidate, store, ref);
        if (promptPlayer == null) promptPlayer = candidate;

        if (isRetrogenPromptSnoozed(promptPlayer)) {
            logPromptDiag("skip: player snoozed retrogen prompt");
            return false;
        }

        if (!canHandleRetrogenPrompt(promptPlayer)) {
            logPromptDiag("skip: player lacks retrogen prompt permission");
            return false;
        }

        try {
            // If no ref was supplied, it borrows the resolved player's ref so the page can still
            // open.
            if (ref == null && promptPlayer != null) {
                try { ref = promptPlayer.getReference(); } catch (Throwable ignored) {}
            }
            if (store == null || ref == null) {
                logPromptDiag("skip: store/ref not ready");
                if (allowChatFallback) {
                    promptPlayer.sendMessage(Message.raw("[OreGenLibrary] Pending retrogen decision required. Use /cog retrogenprompt --accept, --accept-with-declined, or --decline"));
                }
                return false;
            }

                    // When the action carries no summary, getPendingRetrogenSummary supplies one.
                    // hasDeferred tells the page whether earlier declined injection keys exist.
                    String summary = pending.summary != null ? pending.summary : getPendingRetrogenSummary();
                    boolean hasDeferred = pending.deferredInjectOreKeys != null && !pending.deferredInjectOreKeys.isEmpty();
                    boolean opened = UiUtil.openRetrogenPromptPage(store, ref, promptPlayer, this, summary, hasDeferred);
                    if (opened) {
                        // Recording the active prompt player lets that player answer later even
                        // without the permission nodes, and lets retries see the prompt as taken.
                        setActiveRetrogenPromptPlayer(promptPlayer);
                        logPromptDiag("opened UI prompt");
                        return true;
                    }
                logPromptDiag("openRetrogenPromptPage returned false");

                    // The page did not open. The hint is sent only when fallback is allowed, and
                    // the method still returns false.
                    if (allowChatFallback) {
                        promptPlayer.sendMessage(Message.raw("[OreGenLibrary] Pending retrogen decision required. Use /cog retrogenprompt --accept, --accept-with-declined, or --decline"));
                    }
        } catch (Throwable ignored) {
            logPromptDiag("exception while opening retrogen prompt");
        }

        return false;
    }

    private PlayerRef resolvePromptPlayerRef(PlayerRef candidate, Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null) return candidate;
        try {
            PlayerRef resolved = (PlayerRef) store.getComponent(ref, PlayerRef.getComponentType());
            return (resolved != null ? resolved : candidate);
        } catch (Throwable ignored) {
            return candidate;
        }
    }

    /**
     * A player is allowed if any of these holds, in order: op, singleplayer owner, any configured
     * node (blank entries skipped, others trimmed), or any fallback node. If no config is loaded,
     * it reloads one on each call.
     */
    private boolean hasRetrogenPromptPermission(PlayerRef player) {
        if (player == null) return false;

        if (PermissionsUtil.isOp(player)) return true;
        if (isSingleplayerOwner(player)) return true;

        RetrogenServerConfig cfg = retrogenConfig != null ? retrogenConfig : RetrogenServerConfig.load();
        List<String> nodes = cfg.getPromptPermissionNodes();
        if (nodes != null && !nodes.isEmpty()) {
            for (String n : nodes) {
                if (n == null || n.isBlank()) continue;
                if (PermissionsUtil.hasPermission(player, n.trim())) return true;
            }
        }

        return PermissionsUtil.hasAny(player, RETROGEN_PROMPT_FALLBACK_PERMISSION_NODES);
    }

    /**
     * Only singleplayer owners and server operators may add extra ores.
     */
    public boolean canAddExtraOres(PlayerRef player) {
        return isSingleplayerOwner(player) || PermissionsUtil.isOp(player);
    }

    /**
     * Highest y level for extra ores: the configured retrogen max y, capped at 45.
     */
    public int getExtraOreMaxY() {
        // Result is the smaller of the configured value and 45: a configured 60 gives 45, 30 gives
        // 30, and no config gives 45.
        int configuredMax = retrogenConfig != null ? retrogenConfig.getRetrogenMaxY() : 45;
        return Math.min(45, configuredMax);
    }

    /**
     * Returns false outside singleplayer builds, and also whenever the ownership check throws.
     */
    private boolean isSingleplayerOwner(PlayerRef player) {
        if (player == null) return false;
        try {
            if (!Constants.SINGLEPLAYER) return false;
            return SingleplayerModule.isOwner(player);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean canHandleRetrogenPrompt(PlayerRef player) {
        return hasRetrogenPromptPermission(player);
    }

    public boolean tryOpenRetrogenPromptForPlayer(World world, PlayerRef player) {
        return tryOpenRetrogenPromptForPlayer(world, player, false);
    }

    /**
     * A command call first clears the caller's snooze and the active prompt player, so neither
     * blocks the reopen. The chat fallback stays off because the command caller is answered
     * elsewhere.
     */
    public boolean tryOpenRetrogenPromptForPlayer(World world, PlayerRef player, boolean forceFromCommand) {
        if (player == null) return false;
        if (forceFromCommand) {
            clearRetrogenPromptSnooze(player);
            clearActiveRetrogenPromptPlayer();
        }

        if (world != null) {
            return maybePromptPendingRetrogen(world, player, false);
        }

        // Without a world, only the player's own live ref and store can be used; missing either
        // one means no prompt.
        try {
            Ref<EntityStore> ref = player.getReference();
            if (ref == null) return false;
            Store<EntityStore> store = ref.getStore();
            if (store == null) return false;
            return maybePromptPendingRetrogenWithStore(player, store, ref, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean tryOpenRetrogenPromptForPlayer(Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player) {
        return tryOpenRetrogenPromptForPlayer(store, ref, player, false);
    }

    /**
     * Same as the world-based variant, except the caller supplies the store and ref directly.
     */
    public boolean tryOpenRetrogenPromptForPlayer(Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, boolean forceFromCommand) {
        if (player == null) return false;
        if (forceFromCommand) {
            clearRetrogenPromptSnooze(player);
            clearActiveRetrogenPromptPlayer();
        }
        return maybePromptPendingRetrogenWithStore(player, store, ref, false);
    }

    /**
     * ACCEPT_WITH_DECLINED also pulls in earlier declined injection keys and empties the deferred
     * store; ACCEPT_CURRENT leaves them queued.
     */
    public enum RetrogenPromptDecision {
        ACCEPT_CURRENT,
        ACCEPT_WITH_DECLINED,
        DECLINE
    }

    
    /**
     * Boolean form: true maps to ACCEPT_CURRENT and false to DECLINE.
     */
    public void handlePendingRetrogenPromptResponse(PlayerRef player, boolean accept) {
        handlePendingRetrogenPromptResponse(player, accept ? RetrogenPromptDecision.ACCEPT_CURRENT : RetrogenPromptDecision.DECLINE);
    }
/**
 * A missing decision is treated as DECLINE. The player whose page is open may answer even without
 * the permission nodes.
 */
public void handlePendingRetrogenPromptResponse(PlayerRef player, RetrogenPromptDecision decision) {
        if (player == null) return;
        if (decision == null) decision = RetrogenPromptDecision.DECLINE;

        if (!hasRetrogenPromptPermission(player) && !isCurrentActiveRetrogenPromptPlayer(player)) {
            player.sendMessage(Message.raw("[OreGenLibrary] You do not have permission to approve retrogen prompts."));
            return;
        }

        // Answering always lifts the player's snooze, including when the answer turns out to be a
        // no-op below.
        clearRetrogenPromptSnooze(player);

        RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        if (pending == null) {
            player.sendMessage(Message.raw("[OreGenLibrary] No pending retrogen prompt."));
            clearActiveRetrogenPromptPlayer();
            return;
        }
        if (!pending.awaitingApproval) {
            player.sendMessage(Message.raw("[OreGenLibrary] Pending retrogen action is already approved."));
            clearActiveRetrogenPromptPlayer();
            return;
        }

        // Both current and previously deferred injection keys go back into the deferred store,
        // with an empty remove set, so a later prompt can offer them again.
        if (decision == RetrogenPromptDecision.DECLINE) {
            HashSet<String> deferredInject = new HashSet<>();
            if (pending.injectOreKeys != null) {
                deferredInject.addAll(pending.injectOreKeys);
            }
            if (pending.deferredInjectOreKeys != null) {
                deferredInject.addAll(pending.deferredInjectOreKeys);
            }

                        // Keep newly-added ore injection work queued for a future prompt.
            RetrogenStateStore.mergeDeferredChanges(deferredInject, Collections.emptySet());

                        // Keep the pending action alive only when there is still non-prompt cleanup work
                        // (auto-remove chunks). Otherwise clear it.
                        pending.injectOreKeys.clear();
                        if (pending.targetChunks != null) pending.targetChunks.clear();
                        pending.awaitingApproval = false;
                        pending.deferredInjectOreKeys.clear();
                        pending.deferredRemoveOreKeys.clear();
                        pending.summary = buildPendingSummary(pending);

                        // The action survives a decline only if it still has auto-remove chunks,
                        // and then it no longer awaits approval, so those chunks keep being
                        // cleaned.
                        boolean hasAutoRemove = (pending.autoRemoveChunks != null && !pending.autoRemoveChunks.isEmpty());
                        if (hasAutoRemove) {
                                RetrogenStateStore.setPendingAction(pending);
                                player.sendMessage(Message.raw("[OreGenLibrary] Retrogen injection declined. New ores were saved for a future prompt; automatic ore cleanup will continue."));
                        } else {
                                RetrogenStateStore.clearPendingAction();
                                player.sendMessage(Message.raw("[OreGenLibrary] Retrogen injection declined. New ores were saved for a future prompt."));
                        }

            // Persistence errors are swallowed so the player still gets the answer and the active
            // prompt is released.
            try {
                RetrogenStateStore.flushIfDirty();
            } catch (Throwable ignored) {
                // ignore
            }
            clearActiveRetrogenPromptPlayer();
            return;
        }

        // Record the approving player's visited chunks before the pending targets are populated.
        try {
            // A missing ref or store is passed through as null; a failure here is ignored so
            // approval still proceeds.
            Ref<EntityStore> ref = player.getReference();
            Store<EntityStore> store = ref != null ? ref.getStore() : null;
            recordVisitedChunksForPlayer(player, store, ref);
        } catch (Throwable ignored) {
            // ignore
        }

        HashSet<String> inject = new HashSet<>();
        if (pending.injectOreKeys != null) {
            inject.addAll(pending.injectOreKeys);
        }

        // Without this flag the deferred store is left alone, and the message further down reports
        // the remaining backlog.
        boolean includeDeferred = decision == RetrogenPromptDecision.ACCEPT_WITH_DECLINED;

        if (includeDeferred) {
            if (pending.deferredInjectOreKeys != null) {
                inject.addAll(pending.deferredInjectOreKeys);
            }
            RetrogenStateStore.clearDeferredChanges();
        }
        // Targets are populated while injectOreKeys still holds only the current keys; the merged
        // set replaces them afterwards.
        RetrogenStateStore.populatePendingTargets(pending);
        pending.injectOreKeys.clear();
        pending.injectOreKeys.addAll(inject);

        // Approved now.
        pending.awaitingApproval = false;
        pending.deferredInjectOreKeys.clear();
        pending.deferredRemoveOreKeys.clear();
        pending.newInjectOreKeys.clear();
        pending.summary = buildPendingSummary(pending);
        // The initiator is tied to the action's creation time rather than to the action object.
        rememberRetrogenInitiatorForPendingAction(player, pending.createdAtMillis);

        boolean hasInjectWork = pending.targetChunks != null && !pending.targetChunks.isEmpty();
        boolean hasAutoRemoveWork = pending.autoRemoveChunks != null && !pending.autoRemoveChunks.isEmpty();
        // Even with no target or auto-remove chunks, the approved action is stored and an
        // immediate scan is scheduled. The recheck receives the creation time so it can tell
        // whether this same action is still in place.
        if (!hasInjectWork && !hasAutoRemoveWork) {
            RetrogenStateStore.setPendingAction(pending);
            long expectedActionCreatedAt = pending.createdAtMillis;
            scheduleImmediatePendingRetrogenAttempt(player);
            player.sendMessage(Message.raw("[OreGenLibrary] Retrogen approved. Scanning loaded explored chunks now..."));
            scheduleRetrogenApprovalStatusRecheck(player, expectedActionCreatedAt);
        } else {
            RetrogenStateStore.setPendingAction(pending);
            scheduleImmediatePendingRetrogenAttempt(player);
            if (includeDeferred) {
                if (hasAutoRemoveWork) {
                    player.sendMessage(Message.raw("[OreGenLibrary] Retrogen approved (including previously declined changes). Injection and automatic cleanup will process as chunks load."));
                } else {
                    player.sendMessage(Message.raw("[OreGenLibrary] Retrogen approved (including previously declined changes). Pending chunks will process as they load."));
                }
            } else {
                // Message choice when deferred changes were not included: cleanup only, then a
                // deferred backlog, then injection plus cleanup, then injection only. For example,
                // targets plus deferred keys plus auto-remove chunks still produce the backlog
                // message.
                RetrogenStateStore.DeferredRetroChanges deferred = RetrogenStateStore.getDeferredChangesCopy();
                boolean hasDeferredInjectBacklog = deferred != null && deferred.injectOreKeys != null && !deferred.injectOreKeys.isEmpty();

                if (!hasInjectWork && hasAutoRemoveWork) {
                    player.sendMessage(Message.raw("[OreGenLibrary] No new ore injection was needed. Automatic ore cleanup will process as chunks load."));
                } else if (hasDeferredInjectBacklog) {
                    player.sendMessage(Message.raw("[OreGenLibrary] Retrogen approved for current changes. Previously declined new ores remain queued."));
                } else if (hasAutoRemoveWork) {
                    player.sendMessage(Message.raw("[OreGenLibrary] Retrogen approved. Injection and automatic cleanup will process as chunks load."));
                } else {
                    player.sendMessage(Message.raw("[OreGenLibrary] Retrogen approved. Pending chunks will process as they load."));
                }
            }
        }

        // Flushed after the action is stored so the approval survives a restart; failures are
        // ignored.
        try {
            RetrogenStateStore.flushIfDirty();
        } catch (Throwable ignored) {
            // ignore
        }

        // Released last, so the answering player kept the right to answer until the response was
        // fully applied.
        clearActiveRetrogenPromptPlayer();
    }
}
