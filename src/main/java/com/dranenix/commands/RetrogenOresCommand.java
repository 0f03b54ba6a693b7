/*
 * Implements the /cog retrogen player command. After a permission check it reads four flags and
 * takes exactly one path: clear the pending retrogen action, arm a forced re-apply of every loaded
 * ore over chunks the player has visited, arm a bulk cleanup of removed ores over generated chunks
 * on disk, or approve a pending inject action. Every change goes through RetrogenStateStore's
 * single pending action, which the force paths fetch, rewrite, store back with setPendingAction
 * and then poke the plugin to process. Without --confirm each path only reports what it would do.
 */
package com.dranenix.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.FlagArg;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.OreGenLibraryPlugin;
import com.dranenix.model.OreConfig;
import com.dranenix.model.OreDefinition;
import com.dranenix.runtime.RetrogenStateStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.joml.Vector3d;

/**
 * Holds only the plugin and the four flags registered at construction, so no state carries over
 * between runs; all work happens per invocation in execute.
 */
public final class RetrogenOresCommand extends AbstractPlayerCommand {

    private final OreGenLibraryPlugin plugin;
    private final FlagArg confirmArg;
    private final FlagArg forceAllOresArg;
    private final FlagArg forceAllCleanupArg;
    private final FlagArg abortArg;

    /**
     * Each flag is a plain presence switch that is later read with provided(ctx), so the names
     * registered here are the command's whole syntax.
     */
    public RetrogenOresCommand(OreGenLibraryPlugin plugin) {
        super("retrogen", "Approve pending retrogen actions (or force re-apply all ores to visited chunks).\nFor a local loaded-chunk pass around you, use /cog retrogenlocal. Use --forceallcleanup for bulk removed-ore cleanup.");
        this.plugin = Objects.requireNonNull(plugin);

        this.confirmArg = this.withFlagArg(
            "confirm", "Approve/execute. Without this flag, the command will show status / open the prompt."
        );

        this.forceAllOresArg = this.withFlagArg(
            "forceallores",
            "Force re-apply ALL currently-loaded modded ores to previously visited chunks (still obeys XML rules)."
        );

        this.forceAllCleanupArg = this.withFlagArg(
            "forceallcleanup",
            "Force one-shot cleanup targeting all generated chunks for currently pending removed ores."
        );

        this.abortArg = this.withFlagArg(
            "abort", "Clear the current pending retrogen action. Requires --confirm."
        );
    }

    @Override
    protected void execute(
        CommandContext ctx,
        Store<EntityStore> store,
        Ref<EntityStore> ref,
        PlayerRef player,
        World world
    ) {
        // This is the same permission gate the prompt command uses, and a player without it is
        // turned away before any flag is read.
        if (!plugin.canHandleRetrogenPrompt(player)) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] You do not have retrogen permission."));
            return;
        }

        final boolean confirm = confirmArg.provided(ctx);
        final boolean forceAll = forceAllOresArg.provided(ctx);
        final boolean forceAllCleanup = forceAllCleanupArg.provided(ctx);
        final boolean abort = abortArg.provided(ctx);

        // The two force modes are rejected together before any other branch is considered,
        // including abort.
        if (forceAll && forceAllCleanup) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Choose one: --forceallores or --forceallcleanup (not both)."));
            return;
        }

        // Abort current pending action.
        if (abort) {
            // Abort takes two steps, and without --confirm only a warning is sent. Because this
            // branch runs before the force branches, --abort given with a force flag aborts and
            // ignores the force flag.
            if (!confirm) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] WARNING: Aborting will clear the current pending retrogen action. This cannot be undone. Use /cog retrogen --abort --confirm to proceed."));
                return;
            }

            // Clears whatever action is pending, whether it is still awaiting approval or was
            // already approved by a force mode.
            RetrogenStateStore.clearPendingAction();
            ctx.sendMessage(Message.raw("[OreGenLibrary] Pending retrogen action cleared."));
            return;
        }

        // Force re-apply ALL ores to previously visited chunks.
        if (forceAll) {
            handleForceAllOres(ctx, store, ref, player, world, confirm);
            return;
        }

        // One-shot cleanup for all pending removed ores across the generated save.
        if (forceAllCleanup) {
            handleForceAllCleanup(ctx, world, confirm);
            return;
        }

        // Normal flow: approve pending INJECT action if present.
        RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        // The normal path needs a non-empty injectOreKeys list. An action that holds only removal
        // keys is reported here as nothing to retrogen.
        boolean hasPendingInject = pending != null && pending.injectOreKeys != null && !pending.injectOreKeys.isEmpty();
        boolean awaitingApproval = pending != null && pending.awaitingApproval;

        if (!hasPendingInject) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] No new ores detected. Nothing to retrogen."));
            return;
        }

        if (!confirm) {
            // Try opening the prompt UI; otherwise fall back to plain text.
            boolean opened = false;
            // Any exception while opening the UI is swallowed, so the player still gets the
            // plain-text summary and the confirm hint below.
            try {
                opened = plugin.tryOpenRetrogenPromptForPlayer(store, ref, player, true);
            } catch (Throwable ignored) {
            }

            if (opened) {
                return;
            }

            String summary = safeSummary(pending);
            ctx.sendMessage(Message.raw("[OreGenLibrary] Pending retrogen: " + summary));
            ctx.sendMessage(Message.raw("[OreGenLibrary] Run /cog retrogen --confirm to approve."));
            return;
        }

        // With --confirm but awaitingApproval already false, the action was approved earlier (a
        // force mode sets it false). It is only reported and is not approved a second time.
        if (!awaitingApproval) {
            String summary = safeSummary(pending);
            ctx.sendMessage(Message.raw("[OreGenLibrary] Retrogen is already approved/queued: " + summary));
            return;
        }

        // Approve the pending action.
        plugin.handlePendingRetrogenPromptResponse(player, OreGenLibraryPlugin.RetrogenPromptDecision.ACCEPT_CURRENT);
    }

    /**
     * Builds the full ore key set from the loaded config and records the player's surroundings as
     * visited. With confirm, it then rewrites the pending action so its inject list is every ore
     * and its target is every visited chunk of this world. Note that marking the visited area
     * happens even on the disarmed preview run.
     */
    private void handleForceAllOres(
        CommandContext ctx,
        Store<EntityStore> store,
        Ref<EntityStore> ref,
        PlayerRef player,
        World world,
        boolean confirm
    ) {
        // A missing config and an empty ore list both stop the command here, before any state is
        // touched.
        OreConfig cfg = plugin.getLastConfigUnsafe();
        if (cfg == null || cfg.getOres() == null || cfg.getOres().isEmpty()) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] No ores are currently loaded. (No CustomOreTypes.xml found / loaded?)"));
            return;
        }

        HashSet<String> allOreKeys = new HashSet<>();
        for (OreDefinition od : cfg.getOres()) {
            if (od == null) {
                continue;
            }
            // A null pack or id becomes an empty string, so a key is still built as pack||id; pack
            // "p" with id "gold" gives "p||gold" before normalizeOreKey. Blank results are
            // dropped, and definitions that normalize to the same key collapse into one.
            String pack = od.getSourcePackId() != null ? od.getSourcePackId() : "";
            String id = od.getId() != null ? od.getId() : "";
            String key = RetrogenStateStore.normalizeOreKey(pack + "||" + id);
            if (!key.isBlank()) {
                allOreKeys.add(key);
            }
        }

        if (allOreKeys.isEmpty()) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] No valid ore definitions were found to force retrogen."));
            return;
        }

        // Falls back to "world" when the name is missing, blank or throws. This one name keys both
        // the visited-area record and the target map, so the two always agree.
        String worldName = "world";
        try {
            if (world != null && world.getName() != null && !world.getName().isBlank()) {
                worldName = world.getName();
            }
        } catch (Throwable ignored) {
        }

        // Make sure the current player area is marked as visited.
        try {
            // If the position lookup fails, the failure is ignored and only the chunks recorded
            // earlier are used.
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc != null) {
                Vector3d pos = tc.getPosition();
                if (pos != null) {
                    // Chunks are 32 blocks wide and floor is used so negative positions land
                    // correctly: x = -5 gives floor(-0.15625) = -1, where a plain int cast would
                    // give 0.
                    int cx = (int) Math.floor(pos.x / 32.0);
                    int cz = (int) Math.floor(pos.z / 32.0);
                    // The radius comes from DRANENIX_VISITED_TRACK_RADIUS_CHUNKS with a default
                    // of 2, and negative values are clamped to 0.
                    int r = getEnvInt("DRANENIX_VISITED_TRACK_RADIUS_CHUNKS", 2);
                    RetrogenStateStore.markPlayerVisitedArea(worldName, cx, cz, Math.max(0, r));
                }
            }
        } catch (Throwable ignored) {
        }

        Set<Long> visited = RetrogenStateStore.getPlayerVisitedChunkKeysSnapshot(worldName);
        // A null or empty snapshot stops the command here, before anything is armed.
        if (visited == null || visited.isEmpty()) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] No previously visited chunks are recorded yet. Walk around a bit, then re-run /cog retrogen --forceallores --confirm"));
            return;
        }

        int oreCount = allOreKeys.size();
        int chunkCount = visited.size();

        if (!confirm) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] FORCEALLORES is DISARMED. Add --confirm to run."));
            ctx.sendMessage(Message.raw("[OreGenLibrary] This will re-apply " + oreCount + " modded ore(s) to " + chunkCount + " previously visited chunk(s) in world '" + worldName + "'."));
            ctx.sendMessage(Message.raw("[OreGenLibrary] Run: /cog retrogen --forceallores --confirm"));
            return;
        }

        // Arm forced inject retrogen.
        RetrogenStateStore.PendingRetroAction existing = RetrogenStateStore.getPendingActionCopy();
        // An existing pending action is reused and overwritten rather than replaced. Its removal
        // keys and autoRemove targets survive, while every inject-related list and target below is
        // reset.
        RetrogenStateStore.PendingRetroAction action = existing != null ? existing : new RetrogenStateStore.PendingRetroAction();

        action.injectOreKeys.clear();
        action.injectOreKeys.addAll(allOreKeys);

        action.newInjectOreKeys.clear();
        action.deferredInjectOreKeys.clear();
        action.deferredRemoveOreKeys.clear();

        // Disable prompt gating for this forced operation.
        action.awaitingApproval = false;
        // The timestamp is refreshed even when an older action is reused.
        action.createdAtMillis = System.currentTimeMillis();

        // Targets are replaced by a single entry for this world holding a fresh copy of the
        // visited set, so any targets for other worlds are dropped.
        if (action.targetChunks == null) {
            action.targetChunks = new HashMap<>();
        } else {
            action.targetChunks.clear();
        }
        action.targetChunks.put(worldName, new HashSet<>(visited));

        // This list is cleared when present; a null list is left null.
        if (action.targetChunkKeys != null) {
            action.targetChunkKeys.clear();
        }

        action.summary = "FORCEALLORES: " + oreCount + " ore(s) over " + chunkCount + " visited chunk(s)";

        // Nothing takes effect until the action is stored here.
        RetrogenStateStore.setPendingAction(action);

        // If the poke throws, the stored action still stands and the success messages are still
        // sent.
        try {
            plugin.pokeImmediatePendingRetrogen(world);
        } catch (Throwable ignored) {
        }

        ctx.sendMessage(Message.raw("[OreGenLibrary] FORCEALLORES approved: re-applying " + oreCount + " ore(s) to " + chunkCount + " visited chunk(s)."));
        ctx.sendMessage(Message.raw("[OreGenLibrary] Processing is budgeted and will apply as chunks load (low-lag sweep)."));
    }

    /**
     * Queues removal of every ore key the pending action lists as removed, across the chunk files
     * found on disk for this world, up to an env cap. It refuses while an inject prompt awaits an
     * answer, because this path reuses that action and sets awaitingApproval to false, which would
     * approve the inject with no decision made.
     */
    private void handleForceAllCleanup(
        CommandContext ctx,
        World world,
        boolean confirm
    ) {
        RetrogenStateStore.PendingRetroAction existing = RetrogenStateStore.getPendingActionCopy();
        if (existing != null && existing.awaitingApproval && existing.injectOreKeys != null && !existing.injectOreKeys.isEmpty()) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Resolve the pending retrogen prompt first (accept/decline), then run --forceallcleanup."));
            return;
        }

        // The auto and manual removal lists are merged into one deduplicated set, and both fields
        // are later overwritten with this same union.
        HashSet<String> removeKeys = new HashSet<>();
        if (existing != null) {
            if (existing.autoRemoveOreKeys != null) {
                removeKeys.addAll(existing.autoRemoveOreKeys);
            }
            if (existing.removeOreKeys != null) {
                removeKeys.addAll(existing.removeOreKeys);
            }
        }

        if (removeKeys.isEmpty()) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] No pending removed ore ids were found for cleanup."));
            return;
        }

        Set<Long> generated = RetrogenStateStore.getGeneratedChunkKeysOnDiskSnapshot(world);
        if (generated == null || generated.isEmpty()) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] No generated chunk files were found on disk for the active save."));
            return;
        }

        // The cap reads DRANENIX_FORCEALLCLEANUP_MAX_CHUNKS with a default of 200000 and never
        // goes below 1000. A setting of 500 becomes 1000, and an unparsable value falls back to
        // 200000.
        int maxChunks = Math.max(1000, getEnvInt("DRANENIX_FORCEALLCLEANUP_MAX_CHUNKS", 200000));
        Set<Long> targetChunks = generated;
        boolean capped = false;

        if (generated.size() > maxChunks) {
            capped = true;
            HashSet<Long> limited = new HashSet<>(maxChunks * 2);
            // When capped, the first maxChunks non-null keys in the set's iteration order are
            // kept, so which chunks are chosen depends on that order and not on position. Nulls
            // are skipped and not counted.
            int n = 0;
            for (Long ck : generated) {
                if (ck == null) {
                    continue;
                }
                limited.add(ck);
                n++;
                if (n >= maxChunks) {
                    break;
                }
            }
            targetChunks = limited;
        }

        String worldName = "world";
        try {
            if (world != null && world.getName() != null && !world.getName().isBlank()) {
                worldName = world.getName();
            }
        } catch (Throwable ignored) {
        }

        int oreCount = removeKeys.size();
        int chunkCount = targetChunks.size();

        if (!confirm) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] FORCEALLCLEANUP is DISARMED. Add --confirm to run."));
            ctx.sendMessage(Message.raw("[OreGenLibrary] This will queue cleanup for " + oreCount + " removed ore id(s) across " + chunkCount + " generated chunk(s) in world '" + worldName + "'."));
            if (capped) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] NOTE: target list is capped to " + maxChunks + " chunks by DRANENIX_FORCEALLCLEANUP_MAX_CHUNKS."));
            }
            ctx.sendMessage(Message.raw("[OreGenLibrary] Run: /cog retrogen --forceallcleanup --confirm"));
            return;
        }

        // A reused action keeps its inject keys and targetChunks; only the removal fields below
        // are replaced.
        RetrogenStateStore.PendingRetroAction action = existing != null ? existing : new RetrogenStateStore.PendingRetroAction();

        action.awaitingApproval = false;
        action.createdAtMillis = System.currentTimeMillis();
        action.autoRemoveOreKeys.clear();
        action.autoRemoveOreKeys.addAll(removeKeys);
        action.removeOreKeys.clear();
        action.removeOreKeys.addAll(removeKeys);

        // Unlike the inject path, entries for other worlds are kept here, and only this world's
        // entry is replaced with a copy of the targets.
        if (action.autoRemoveChunks == null) {
            action.autoRemoveChunks = new HashMap<>();
        }
        action.autoRemoveChunks.put(worldName, new HashSet<>(targetChunks));
        if (action.autoRemoveChunkKeys != null) {
            action.autoRemoveChunkKeys.clear();
        }

        action.summary = "FORCEALLCLEANUP: " + oreCount + " removed ore(s) across " + chunkCount + " generated chunk(s)";

        RetrogenStateStore.setPendingAction(action);

        try {
            plugin.pokeImmediatePendingRetrogen(world);
        } catch (Throwable ignored) {
        }

        ctx.sendMessage(Message.raw("[OreGenLibrary] FORCEALLCLEANUP queued for " + chunkCount + " generated chunk(s)."));
        if (capped) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Target list was capped to " + maxChunks + " chunks by DRANENIX_FORCEALLCLEANUP_MAX_CHUNKS."));
        }
        ctx.sendMessage(Message.raw("[OreGenLibrary] Processing is budgeted and will run as chunks load / sweep passes."));
    }

    /**
     * Prefers the stored summary text. Otherwise it builds text such as "inject=3, autoRemove=2",
     * leaving out autoRemove when it is zero; removeOreKeys is not counted. Each read is guarded
     * on its own, so one failing read leaves its count at 0.
     */
    private static String safeSummary(RetrogenStateStore.PendingRetroAction pending) {
        if (pending == null) {
            return "(none)";
        }
        try {
            if (pending.summary != null && !pending.summary.isBlank()) {
                return pending.summary;
            }
        } catch (Throwable ignored) {
        }

        int inject = 0;
        try {
            inject = pending.injectOreKeys != null ? pending.injectOreKeys.size() : 0;
        } catch (Throwable ignored) {
        }
        int remove = 0;
        try {
            remove = pending.autoRemoveOreKeys != null ? pending.autoRemoveOreKeys.size() : 0;
        } catch (Throwable ignored) {
        }

        String s = "inject=" + inject;
        if (remove > 0) {
            s += ", autoRemove=" + remove;
        }
        return s;
    }

    /**
     * Returns def for an unset, blank or non-integer variable. Whitespace is trimmed, so " 64 "
     * parses as 64.
     */
    private static int getEnvInt(String key, int def) {
        try {
            String v = System.getenv(key);
            if (v == null || v.isBlank()) {
                return def;
            }
            return Integer.parseInt(v.trim());
        } catch (Exception ignored) {
            return def;
        }
    }
}
