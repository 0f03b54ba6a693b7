/*
 * Drives the server-side retrogen sweep for a Hytale plugin, along with the text it shows players.
 * Each call to runImmediatePendingRetrogenAttempt reads the pending action from
 * RetrogenStateStore. It then walks a rotating window of one world's loaded chunks under time,
 * scan and chunk budgets, and passes chunks that have work to processPendingRetrogenChunk.
 * Per-world cursors and log gates live in concurrent maps, which are wiped whenever the pending
 * action changes. A separate prompt lock tracks which connected player has the retrogen prompt
 * page open, and it expires after two minutes or as soon as that player leaves the page or
 * disconnects. Summary text is built from the action's ore-key sets and queued chunk counts, with
 * ores grouped by pack.
 */
package com.dranenix;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.runtime.RetrogenServerConfig;
import com.dranenix.runtime.RetrogenStateStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mutable state lives in concurrent maps and sets and in volatile fields. No sweep pass is
 * synchronized as a whole, so each field is read and written individually.
 */
public class OreGenLibraryPlugin extends JavaPlugin {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Scanned by hasActiveRetrogenPromptLock to confirm the prompting player is still online. It
     * is a concurrent key set, so iterating it tolerates adds and removes made at the same time.
     */
    private final Set<PlayerRef> connectedPlayers = ConcurrentHashMap.newKeySet();

    // Player currently shown the retrogen prompt, and when the prompt was opened.
    private volatile UUID activeRetrogenPromptPlayerUuid = null;
    /**
     * Zero means no lock. hasActiveRetrogenPromptLock treats a set UUID paired with a non-positive
     * timestamp as invalid and clears both fields.
     */
    private volatile long activeRetrogenPromptAtMillis = 0L;

    /**
     * Loaded once when the plugin instance is created. When it is null, each pass falls back to 6
     * ms, 2048 scanned chunks and 16 processed chunks.
     */
    private final RetrogenServerConfig.ImmediateSweepTuning immediateSweepTuning = RetrogenServerConfig.loadImmediateSweepTuningLocked();

    // Chunk counts on disk for the pending action; negative counts are clamped to zero.
    private static final class RetrogenDiskCompletionStatus {
        /**
         * The sweep relies on the counts only when this is true, and posts its disk-complete
         * notice only for an exact status with zero inject and zero cleanup chunks remaining.
         */
        final boolean exact;
        final int generatedChunksOnDisk;
        final int injectRemainingChunks;
        final int cleanupRemainingChunks;

        RetrogenDiskCompletionStatus(boolean exact, int generatedChunksOnDisk, int injectRemainingChunks, int cleanupRemainingChunks) {
            this.exact = exact;
            // Clamping turns a passed -3 into 0, so checks such as injectRemainingChunks <= 0 read
            // it as nothing left.
            this.generatedChunksOnDisk = Math.max(0, generatedChunksOnDisk);
            this.injectRemainingChunks = Math.max(0, injectRemainingChunks);
            this.cleanupRemainingChunks = Math.max(0, cleanupRemainingChunks);
        }
    }

    // Cursor per world so we rotate through loaded chunk indexes.
    private final Map<String, Integer> immediateSweepCursorByWorld = new ConcurrentHashMap<>();

    // Idle logging guard (avoid spamming when chunks are loaded but have no pending work).
    private final Set<String> immediateSweepIdleLoggedWorlds = ConcurrentHashMap.newKeySet();

    // Last time the per-world progress log was written.
    private final Map<String, Long> lastImmediateSweepProcessedLogAtMs = new ConcurrentHashMap<>();

    // Per-world completion notice gate (prevents repeating the same completion notice every loaded-chunk sweep pass).
    private final Map<String, Long> retrogenDiskCompleteLoggedByWorld = new ConcurrentHashMap<>();
    /**
     * Identifies the last pending action seen by its creation time plus a hash of its ore-key
     * sets. A mismatch on either clears the cursors, the idle-log gate and the disk-completion
     * gate. Starting at -1 means the first action seen normally triggers a reset.
     */
    private volatile long lastPendingActionCreatedAtMs = -1L;
    private volatile int lastPendingActionHash = 0;

    /**
     * Runs one budgeted pass for the pending action and reports how much work it did. It returns 1
     * when the priority player cleanup handled something, otherwise the number of chunks handed to
     * processPendingRetrogenChunk. It returns 0 when there is no action, when approval is needed
     * without auto-removal, when a recent join defers the sweep, or when no chunks are loaded. A
     * zero-result pass that did not run out of time also writes the caught-up notice.
     */
    private int runImmediatePendingRetrogenAttempt(World world) {
        // Skip blacklisted worlds immediately
        if (isWorldBlacklisted(world)) {
            return 0;
        }
if (world == null) return 0;

        // Fast exit: if no pending action, do nothing.
        final long taskStartNs = System.nanoTime();
final RetrogenStateStore.PendingActionView pending = RetrogenStateStore.getPendingActionView();
        // With no pending action the pass returns 0 before touching any cursor, gate or log.
        if (pending == null) return 0;

        // While approval is outstanding, only automatic removals may proceed. An action awaiting
        // approval with no auto-remove ores stops the pass before any chunk is examined.
        final boolean allowAutoRemoveWhileAwaitingApproval =
                pending.awaitingApproval
                        && pending.autoRemoveOreKeys != null
                        && !pending.autoRemoveOreKeys.isEmpty();

        if (pending.awaitingApproval && !allowAutoRemoveWhileAwaitingApproval) return 0;

        // Join-time guard: avoid retrogen/cleanup work immediately after player join.
        if (shouldDeferImmediateSweepForRecentJoin()) return 0;

        // If the pending action itself changed, reset per-pass state.
        try {
            long created = pending.createdAtMillis;
            // Combines the three ore-key set hashes with a multiplier of 31 and counts a null set
            // as 0. Adding or removing any ore key therefore normally changes h, even when the
            // creation time stays the same.
            int h = 1;
            h = 31 * h + (pending.injectOreKeys != null ? pending.injectOreKeys.hashCode() : 0);
            h = 31 * h + (pending.autoRemoveOreKeys != null ? pending.autoRemoveOreKeys.hashCode() : 0);
            h = 31 * h + (pending.removeOreKeys != null ? pending.removeOreKeys.hashCode() : 0);
            if (created != lastPendingActionCreatedAtMs || h != lastPendingActionHash) {
                lastPendingActionCreatedAtMs = created;
                lastPendingActionHash = h;
                // Clearing these restarts every world at cursor 0 and lets the idle and
                // disk-completion notices fire again for the new action.
                immediateSweepCursorByWorld.clear();
                immediateSweepIdleLoggedWorlds.clear();
                retrogenDiskCompleteLoggedByWorld.clear();
            }
        } catch (Throwable ignored) {
            // ignore
        }

final String worldName = world.getName();
        // worldKey indexes the action's per-world chunk target maps, while worldName keys this
        // plugin's own cursor and log maps.
        final String worldKey = resolvePendingWorldKey(pending, worldName);

        announceCleanupStatus(pending);

// Priority cleanup pass for players; runs before the loaded-chunk sweep and its budgets.
try {
// A true result ends the call at once with 1 and skips the loaded-chunk sweep for this call. It
// also re-arms the caught-up notice. An exception thrown here is swallowed, and the normal sweep
// continues.
if (runPriorityPlayerAutoRemovePass(world, pending)) {
immediateSweepIdleLoggedWorlds.remove(worldName);
return 1;
}
} catch (Throwable ignored) {
// ignore
}

// If the action has explicit chunk targets for this world, we treat it as a targeted sweep.
        Set<Long> targetInject = pending.targetChunks != null ? pending.targetChunks.get(worldKey) : null;
        Set<Long> targetRemove = pending.autoRemoveChunks != null ? pending.autoRemoveChunks.get(worldKey) : null;

        // When either target set for this world is non-empty, only those chunks count as work,
        // plus cleanup candidates that still hold passes for removed ores. Otherwise every loaded
        // chunk is checked with RetrogenStateStore.hasPendingWorkForChunk.
        final boolean hasExplicitTargets =
                (targetInject != null && !targetInject.isEmpty())
                        || (targetRemove != null && !targetRemove.isEmpty());

        final int timeBudgetMs = immediateSweepTuning != null ? immediateSweepTuning.timeBudgetMs : 6;
        final int scanBudget   = immediateSweepTuning != null ? immediateSweepTuning.scanBudget   : 2048;
        final int chunkBudget  = immediateSweepTuning != null ? immediateSweepTuning.chunkBudget  : 16;

        long[] loaded = getLoadedChunkIndexes(world);
        final int loadedCount = (loaded != null) ? loaded.length : 0;
        // loadedCount is taken from the same array the loop walks, so the progress and caught-up
        // messages report that same snapshot.
        if (loaded == null || loaded.length == 0) return 0;

        // Snapshot cursor for this world.
        int cursor = 0;
        try {
            cursor = immediateSweepCursorByWorld.getOrDefault(worldName, 0);
        } catch (Throwable ignored) {
            cursor = 0;
        }
        if (cursor < 0) cursor = 0;
        // The saved cursor can be stale when fewer chunks are loaded now. For example, cursor 40
        // with 30 loaded chunks restarts at 0 instead of wrapping.
        if (cursor >= loaded.length) cursor = 0;

        // Time-budgeted loop.
        final long startNs = System.nanoTime();
        // A configured budget of 0 or less still becomes 1 ms (1_000_000 ns), so the budget never
        // reaches zero.
        final long maxNs = Math.max(1, timeBudgetMs) * 1_000_000L;

        int checked = 0;
        int attempted = 0;
        int completed = 0;

        boolean timeExceeded = false;

        // The loop stops at whichever limit comes first: every loaded chunk visited once,
        // scanBudget chunks looked at, chunkBudget chunks processed, or the time budget spent.
        // Chunks without work count toward checked but not toward attempted.
        for (int i = 0; i < loaded.length && checked < scanBudget && attempted < chunkBudget; i++) {

            // Time check: bail out cleanly.
            if ((System.nanoTime() - startNs) >= maxNs) { timeExceeded = true; break; }

            int pos = cursor + i;
            // Wraps the window around the array. With 12 loaded chunks and cursor 10, i = 5 gives
            // pos 15, which becomes 3.
            if (pos >= loaded.length) pos = pos % loaded.length;

            final long idx = loaded[pos];
            checked++;

            final WorldChunk chunk = getLoadedChunk(world, idx);
            // A null chunk still counts as checked, so it uses up scan budget without being
            // processed.
            if (chunk == null) continue;

            // Gate: explicit targets (when present) or the pending-work check for this world.
            boolean hasWork = false;
            if (hasExplicitTargets) {
                // Targets are stored as packed chunk keys, so the chunk's X and Z are packed the
                // same way before the set lookups.
                long ck = RetrogenStateStore.chunkKey(chunk.getX(), chunk.getZ());
                hasWork = (targetInject != null && targetInject.contains(ck))
                        || (targetRemove != null && targetRemove.contains(ck));

                // With cleanup targets queued, also check whether this chunk still has passes for the removed ores.
                if (!hasWork && targetRemove != null && !targetRemove.isEmpty()
                        && pending.autoRemoveOreKeys != null && !pending.autoRemoveOreKeys.isEmpty()) {
                    try {
                        // A lookup failure is treated as no work, so a chunk that cannot be
                        // checked is simply skipped on this pass.
                        hasWork = RetrogenStateStore.chunkHasOrePassesForOres(worldName, chunk.getX(), chunk.getZ(), pending.autoRemoveOreKeys);
                    } catch (Throwable ignored) {
                        hasWork = false;
                    }
                }
            } else {
                try {
                    hasWork = RetrogenStateStore.hasPendingWorkForChunk(worldName, chunk.getX(), chunk.getZ());
                } catch (Throwable ignored) {
                    hasWork = false;
                }
            }

            if (!hasWork) continue;

            attempted++;
            // completed counts chunks for which processPendingRetrogenChunk returned true. It
            // appears only in the progress log and does not change the return value.
            boolean c = processPendingRetrogenChunk(chunk);
            if (c) completed++;
        }

        // Advance cursor for the next tick.
        // Prevent "getting stuck" in a small orbit cycle when the chunk count shares a common factor with the stride.
        int advance = Math.max(1, checked);
        if (loaded.length > 1) {
            try {
                // Example: 12 loaded chunks with 4 checked gives gcd 4, so candidate 5 (gcd 1) is
                // used. With 6 loaded and 2 checked, candidate 3 has gcd 3, so the stride falls
                // back to 1. A stride coprime with the length keeps successive windows from
                // cycling through the same few start points.
                int g = gcdPositive(loaded.length, advance);
                if (g > 1) {
                    int candidate = advance + 1;
                    if (gcdPositive(loaded.length, candidate) == 1) {
                        advance = candidate;
                    } else {
                        advance = 1;
                    }
                }
            } catch (Throwable ignored) {
                advance = 1;
            }
        }
        int nextCursor = cursor + advance;
        // The next pass starts here; cursor 9 plus advance 5 over 12 chunks starts at 2. The put
        // is best-effort, and if it fails the old cursor stays.
        if (loaded.length > 0) nextCursor = nextCursor % loaded.length;
        try { immediateSweepCursorByWorld.put(worldName, nextCursor); } catch (Throwable ignored) { }

        // If we processed any chunks, keep a light periodic log so progress is visible in logs.
        // Completion logs are sent separately when the loaded-chunk queue for this pending action has no matches left.
        if (attempted > 0) {
            immediateSweepIdleLoggedWorlds.remove(worldName);

            long now = System.currentTimeMillis();
            long last = 0L;
            try { last = lastImmediateSweepProcessedLogAtMs.getOrDefault(worldName, 0L); } catch (Throwable ignored) { }
            // At most one progress line is written per world every ten seconds. loopElapsedMs
            // covers only the chunk loop, while taskElapsedMs covers the whole call, including the
            // earlier checks and the priority pass.
            if ((now - last) > 10_000L) {
                lastImmediateSweepProcessedLogAtMs.put(worldName, now);

                final long loopElapsedMs = (System.nanoTime() - startNs) / 1_000_000L;
                final long taskElapsedMs = (System.nanoTime() - taskStartNs) / 1_000_000L;
                LOGGER.atInfo().log(
                        "Immediate retrogen pass: attempted %d chunk(s), completed %d chunk(s) (world='%s', loaded=%d, scanned=%d/%d, chunkBudget=%d, timeBudgetMs=%d, loopElapsedMs=%d, taskElapsedMs=%d, explicitTargets=%s)",
                        attempted, completed, worldName, loadedCount, checked, scanBudget, chunkBudget, timeBudgetMs,
                        loopElapsedMs, taskElapsedMs, String.valueOf(hasExplicitTargets)
                );
            }

            return attempted;
        }

// Only emit the "queue caught up" completion log once per world until work is found again.
if (!timeExceeded && !immediateSweepIdleLoggedWorlds.contains(worldName)) {
            immediateSweepIdleLoggedWorlds.add(worldName);

            // Used only to choose between the two caught-up wordings. Any queued target in this
            // world selects the message about remaining targets.
            final int explicitCount =
                    (targetInject != null ? targetInject.size() : 0)
                            + (targetRemove != null ? targetRemove.size() : 0);
String completionText = null;
boolean sendCompletionToInitiatorChat = false;

try {
// Any failure in the disk check leaves completionText null, so the caught-up wording is used
// instead.
RetrogenDiskCompletionStatus diskStatus = computeRetrogenDiskCompletionStatus(world, worldKey, pending, targetRemove);
if (diskStatus != null && diskStatus.exact
        && diskStatus.injectRemainingChunks <= 0
        && diskStatus.cleanupRemainingChunks <= 0) {
    // Only notify once per action for each world.
    Long lastLoggedForAction = retrogenDiskCompleteLoggedByWorld.get(worldName);
    // Storing the action's creation time ties the notice to that one action. A newer action in the
    // same world can therefore announce completion again.
    if (lastLoggedForAction == null || lastLoggedForAction.longValue() != pending.createdAtMillis) {
        retrogenDiskCompleteLoggedByWorld.put(worldName, pending.createdAtMillis);
        completionText = String.format(
                java.util.Locale.ROOT,
                "Completed RetroGen on all previously explored chunks on disk in world '%s' (generated=%d). "
                        + "Newly generated chunks use normal world generation (not retrogen).",
                worldName,
                Math.max(0, diskStatus.generatedChunksOnDisk)
        );
sendCompletionToInitiatorChat = true;
    }
}
} catch (Throwable ignored) {
}

// The caught-up notices are only logged. Only the disk-complete notice is also sent to the
// initiator's chat.
if (completionText == null) {
if (explicitCount > 0) {
completionText = String.format(
        java.util.Locale.ROOT,
        "RetroGen loaded-chunk sweep is currently caught up in world '%s' (loaded=%d). "
                + "Remaining queued retrogen targets will process as those chunks load.",
        worldName,
        loadedCount
);
} else {
completionText = String.format(
        java.util.Locale.ROOT,
        "RetroGen loaded-chunk sweep is currently caught up in world '%s' (loaded=%d). "
                + "Retrogen remains pending for other previously explored chunks that load later. "
                + "Newly generated chunks use normal world generation (not retrogen).",
        worldName,
        loadedCount
);
}
}

LOGGER.atInfo().log("%s", completionText);

if (sendCompletionToInitiatorChat) {
maybeSendRetrogenCompletionToInitiator(worldName, pending.createdAtMillis, completionText);
}
}
        return 0;
    }

    /**
     * Records who opened the prompt and when, which starts the two-minute lock window. If reading
     * the UUID throws, both fields are reset so that no half-set lock remains.
     */
    private void setActiveRetrogenPromptPlayer(PlayerRef player) {
        if (player == null) return;
        try {
            this.activeRetrogenPromptPlayerUuid = player.getUuid();
            this.activeRetrogenPromptAtMillis = System.currentTimeMillis();
        } catch (Throwable ignored) {
            this.activeRetrogenPromptPlayerUuid = null;
            this.activeRetrogenPromptAtMillis = 0L;
        }
    }

    private void clearActiveRetrogenPromptPlayer() {
        this.activeRetrogenPromptPlayerUuid = null;
        this.activeRetrogenPromptAtMillis = 0L;
    }

    /**
     * Releases the lock only when this player is the one holding it, so another player's lock is
     * left in place. The volatile field is read once so the comparison uses a single value.
     */
    private void clearActiveRetrogenPromptPlayerIfSame(PlayerRef player) {
        if (player == null) return;
        UUID active = this.activeRetrogenPromptPlayerUuid;
        if (active == null) return;

        try {
            UUID id = player.getUuid();
            if (id != null && id.equals(active)) {
                clearActiveRetrogenPromptPlayer();
            }
        } catch (Throwable ignored) {
            // ignore
        }
    }

    /**
     * Detect whether OreGenLibrary is currently showing its retrogen prompt page.
     *
     * <p>The lock is set via {@link #setActiveRetrogenPromptPlayer(PlayerRef)}; it holds only while that
     * connected player still has the prompt page open, and it expires after a timeout.</p>
     */
    private boolean hasActiveRetrogenPromptLock() {
        // Reading the volatile fields into locals keeps each comparison on a single value even if
        // another call clears the lock in the meantime.
        UUID active = this.activeRetrogenPromptPlayerUuid;
        if (active == null) return false;

        long t = this.activeRetrogenPromptAtMillis;
        if (t <= 0L) {
            clearActiveRetrogenPromptPlayer();
            return false;
        }

        // The lock expires after two minutes.
        if (System.currentTimeMillis() - t > 120_000L) {
            clearActiveRetrogenPromptPlayer();
            return false;
        }

        // The holder must be found among connected players, and their current custom page must be
        // the prompt page, compared by class name. Any other outcome for the holder clears the
        // lock, including a failure while reading components.
        for (PlayerRef pr : this.connectedPlayers) {
            if (pr == null) continue;
            try {
                UUID id = pr.getUuid();
                if (id != null && id.equals(active)) {
                    // Confirm the player is still on the RetrogenPromptPage; if not, clear immediately.
                    try {
                        Ref<EntityStore> ref = pr.getReference();
                        Store<EntityStore> store = (ref != null) ? ref.getStore() : null;
                        if (store != null && ref != null) {
                            Player pe = store.getComponent(ref, Player.getComponentType());
                            if (pe != null) {
                                PageManager pm = pe.getPageManager();
                                if (pm != null) {
                                    CustomUIPage current = pm.getCustomPage();
                                    if (current != null && "com.dranenix.ui.RetrogenPromptPage".equals(current.getClass().getName())) {
                                        return true;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                        // If we can't verify, the lock is released below.
                    }

                    clearActiveRetrogenPromptPlayer();
                    return false;
                }
            } catch (Throwable ignored) {
                // ignore
            }
        }

        clearActiveRetrogenPromptPlayer(); // prompting player is no longer connected
        return false;
    }

    /**
     * Returns an empty string when no action is pending. A non-blank stored summary is preferred
     * over one rebuilt from the action's fields.
     */
    public String getPendingRetrogenSummary() {
        RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        if (pending == null) return "";
        if (pending.summary != null && !pending.summary.isBlank()) {
            return pending.summary;
        }
        return buildPendingSummary(pending);
    }

    /**
     * Builds a multi-line explanation: fixed intro lines, then four ore sections from
     * appendSummarySection, then queued chunk counts. The final trim removes the trailing blank
     * lines.
     */
    private String buildPendingSummary(RetrogenStateStore.PendingRetroAction pending) {
        if (pending == null) return "";

        // These counts describe the chunk backlog that is currently queued for this action.
        int injectChunks = 0;
        if (pending.targetChunks != null) {
            for (Set<Long> s : pending.targetChunks.values()) {
                // Totals target sets across all worlds; for example, worlds with 3 and 5 targets
                // give Injection: 8.
                injectChunks += s.size();
            }
        }

        int autoRemoveChunks = 0;
        if (pending.autoRemoveChunks != null) {
            for (Set<Long> s : pending.autoRemoveChunks.values()) {
                autoRemoveChunks += s.size();
            }
        }

        StringBuilder sb = new StringBuilder(1024);

        sb.append("RetroGen explanation:");
        sb.append('\n');
sb.append("- RetroGen applies newly detected ore rules to chunks you have already explored.");
sb.append('\n');
sb.append("- It does not reset the world and does not affect untouched chunks.");
sb.append('\n');
sb.append("- Newly generated chunks always use normal world generation automatically.");
        sb.append('\n');
        sb.append('\n');

        // Ore intent summary (pack-scoped):
        // - which ores were newly detected (need approval)
        // - which ores were previously approved (pending but already approved)
        // - which ores were previously declined
        // - which ores were removed (auto cleanup)
        Set<String> newOres = (pending.newInjectOreKeys != null) ? pending.newInjectOreKeys : Collections.emptySet();
// Already-approved ores are the inject set minus the newly detected ones.
        Set<String> pendingOres = new HashSet<>(pending.injectOreKeys);
        // For example, inject {a, b, c} with newly detected {c} lists a and b as already approved
        // and c under new ores.
        pendingOres.removeAll(newOres);

        // The new-ores and declined sections print "- None" when empty. The approved and cleanup
        // sections are left out entirely when empty.
        appendSummarySection(sb, "New ores to inject (approval required):", newOres, true);
        appendSummarySection(sb, "Pending ores (already approved):", pendingOres, false);
        appendSummarySection(sb, "Previously declined new ores (optional):", pending.deferredInjectOreKeys, true);
        appendSummarySection(sb, "Automatic ore cleanup (no approval needed):", pending.autoRemoveOreKeys, false);

                sb.append('\n');

        // ==========================
        // Chunk targets (numbers)
        // ==========================
        // Injection is labelled as deferred ("low-lag mode") only when no injection chunks are queued yet
        // but the action has an injection backlog (injectOreKeys non-empty); otherwise the count is shown.
        boolean hasInjectBacklogForSummary;
        try {
            hasInjectBacklogForSummary = (pending.injectOreKeys != null) && !pending.injectOreKeys.isEmpty();
        } catch (Throwable ignored) {
            hasInjectBacklogForSummary = false;
        }

        sb.append("Chunk targets (currently queued):");

        // Injection line
        if (injectChunks == 0 && hasInjectBacklogForSummary) {
            sb.append('\n').append("Injection: Calculated after RetroGen is accepted / as chunks load (low-lag mode, prevents server lag)");
        } else {
            sb.append('\n').append("Injection: ").append(injectChunks);
        }

        // Cleanup line (always show)
        sb.append('\n').append("Cleanup: ").append(autoRemoveChunks);

        // Extra note for the deferred injection count.
        if (injectChunks == 0 && hasInjectBacklogForSummary) {
            try {
sb.append('\n');
                sb.append("\n");
sb.append("Note: Injection target counts are calculated after RetroGen is accepted to prevent server lag (low-lag mode). ");
                sb.append("Already-loaded chunks will be processed automatically, and additional explored chunks will be processed as you visit/load them.");
            } catch (Throwable ignored) {
                // ignore
            }
        }

        return sb.toString().trim();
    }

    /**
     * Groups normalized ore keys of the form pack||ore by pack and appends one line per pack. Pack
     * and ore names are both sorted case-insensitively.
     */
    private static void appendSummarySection(StringBuilder sb, String title, Set<String> oreKeys, boolean showWhenEmpty) {
        if (oreKeys == null || oreKeys.isEmpty()) {
            if (showWhenEmpty) {
                sb.append(title).append('\n');
                sb.append("- None").append('\n').append('\n');
            }
            return;
        }

        // The case-insensitive comparator also makes names equal when they differ only by case.
        // Such pack labels or ore names collapse into one entry that keeps the first spelling
        // added.
        Map<String, Set<String>> byPack = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String raw : oreKeys) {
            String key = RetrogenStateStore.normalizeOreKey(raw);
            if (key.isBlank()) continue;
            int idx = key.indexOf("||");
            // Normalized keys without the || separator, or with a blank ore part, are dropped. A
            // normalized key "||iron" lists as "(base game): iron", while "iron" alone is skipped.
            if (idx < 0) continue;
            String pack = key.substring(0, idx).trim();
            String ore = key.substring(idx + 2).trim();
            if (ore.isBlank()) continue;

            String packLabel = pack.isBlank() ? "(base game)" : pack;
            Set<String> ores = byPack.computeIfAbsent(packLabel, __ -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
            ores.add(ore);
        }

        // When every key was skipped, the section is handled exactly as an empty input.
        if (byPack.isEmpty()) {
            if (showWhenEmpty) {
                sb.append(title).append('\n');
                sb.append("- None").append('\n').append('\n');
            }
            return;
        }

        sb.append(title).append('\n');
        for (Map.Entry<String, Set<String>> e : byPack.entrySet()) {
            sb.append("- ").append(e.getKey()).append(": ").append(String.join(", ", e.getValue())).append('\n');
        }
        sb.append('\n');
    }

    /**
     * Records against the world name from RetrogenStateStore.getConfiguredWorldName rather than a
     * world chosen by the caller.
     */
    public void recordPlayerPlacedBlock(int worldX, int worldY, int worldZ, String blockKey) {
        recordPlayerPlacedBlock(RetrogenStateStore.getConfiguredWorldName(), worldX, worldY, worldZ, blockKey);
    }

    public void recordPlayerPlacedBlock(String world, int x, int y, int z, String blockKey) {
        // Null or blank block keys are ignored before reaching the store. The world name is passed
        // through unchecked.
        if (blockKey == null || blockKey.isBlank()) return;
        RetrogenStateStore.recordPlayerPlacedBlock(world, x, y, z, blockKey);
    }

    /**
     * Only Exception subclasses are caught and logged as a warning. An Error thrown by
     * reloadConfigs still propagates to the caller.
     */
    private void safeReloadConfigs(World world) {
        try {
            reloadConfigs(world);
        } catch (Exception e) {
            LOGGER.atWarning().log("OreGenLibrary config reload failed: %s", e.toString());
        }
    }

}
