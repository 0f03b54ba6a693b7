/*
 * Runs a gated, player-centred retrogen over loaded chunks. It reads radius, maxY and budget with
 * fallbacks and clamps each to a fixed range, with maxY limited by a cap from an environment
 * variable. Without the confirm flag it only prints a warning and the plan, and with confirm plus
 * dry it prints the plan. With confirm alone it queues forceGenerateAround on the world with the
 * clamped limits and reports the processed count.
 */
package com.dranenix.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.FlagArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.OreGenLibraryPlugin;

import java.util.Objects;

import org.joml.Vector3d;

/**
 * Retrogen is heavily gated command:
 *  - Requires explicit --confirm
 *  - Supports --dry (prints plan, does not modify)
 *  - Hard caps maxY and a chunk "budget" per run to reduce blast radius
 *
 * Only chunks that are already loaded around the player are processed.
 */
public final class RetrogenLocalCommand extends AbstractPlayerCommand {

	private final OreGenLibraryPlugin plugin;

	private final DefaultArg<Integer> radiusChunksArg;
	private final DefaultArg<Integer> maxYArg;
	private final DefaultArg<Integer> budgetChunksArg;
	private final FlagArg confirmArg;
	private final FlagArg dryRunArg;

	public RetrogenLocalCommand(OreGenLibraryPlugin plugin) {
		super("retrogenlocal", "Re-apply ore rules to loaded chunks around you only (no chunk deletion).\nUse /cog retrogen for the pending-retrogen approval workflow.");
		this.plugin = Objects.requireNonNull(plugin);
		this.radiusChunksArg = this.withDefaultArg("radius", "Chunk radius around you to process (loaded chunks only).", ArgTypes.INTEGER, 2, "Radius (chunks)");
		this.maxYArg = this.withDefaultArg("maxY", "Maximum Y to modify (safety cap). Larger values are clamped.", ArgTypes.INTEGER, 45, "MaxY");
		this.budgetChunksArg = this.withDefaultArg("budget", "Maximum number of chunks to process this run (safety budget).", ArgTypes.INTEGER, 120, "Budget (chunks)");
		this.confirmArg = this.withFlagArg("confirm", "Actually run retrogen. Without this flag, the command will only print what it WOULD do.");
		this.dryRunArg = this.withFlagArg("dry", "Dry-run: do not modify anything; just print the planned limits.");
	}

	@Override
	protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
		boolean confirm = confirmArg.provided(ctx);
		boolean dry = dryRunArg.provided(ctx);

		// These local defaults match the argument defaults and remain whenever an argument read
		// throws or is not an Integer.
		int radiusChunks = 2;
		int maxY = 45;
		int budgetChunks = 120;
		try {
			Object r = radiusChunksArg.get(ctx);
			if (r instanceof Integer) radiusChunks = (Integer)r;
		} catch (Exception ignored) {}
		try {
			Object y = maxYArg.get(ctx);
			if (y instanceof Integer) maxY = (Integer)y;
		} catch (Exception ignored) {}
		try {
			Object b = budgetChunksArg.get(ctx);
			if (b instanceof Integer) budgetChunks = (Integer)b;
		} catch (Exception ignored) {}

		radiusChunks = Math.max(0, Math.min(radiusChunks, 32));
		// The cap is read from DRANENIX_RETROGEN_MAXY_CAP and then forced into 5..200, so an
		// environment value of 300 gives a cap of 200, and an unset one gives 45.
		int cap = getEnvInt("DRANENIX_RETROGEN_MAXY_CAP", 45);
		cap = Math.max(5, Math.min(cap, 200));
		// With the cap at 45, a requested maxY of 150 becomes 45 and a requested 2 becomes 5.
		maxY = Math.max(5, Math.min(maxY, cap));
		// A budget of 0 or less becomes 1, so a confirmed run always allows at least one chunk.
		budgetChunks = Math.max(1, Math.min(budgetChunks, 5000));

		// The position is read before the flag checks, so a player without a transform gets this
		// error even when only asking for the plan.
		TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
		if (tc == null) {
			ctx.sendMessage(Message.raw("[OreGenLibrary] Could not get player position."));
			return;
		}
		Vector3d pos = tc.getPosition();
		final int bx = (int)pos.x;
		final int bz = (int)pos.z;

		// The confirm check comes first, so --dry on its own prints the disarmed notice rather
		// than the dry-run header. Both paths print the same clamped plan and return without
		// touching chunks.
		if (!confirm) {
			ctx.sendMessage(Message.raw("[OreGenLibrary] Retrogenlocal is DISARMED. Add --confirm to run."));
			ctx.sendMessage(Message.raw("[OreGenLibrary] WARNING: This edits underground blocks and can destroy underground bases."));
			ctx.sendMessage(Message.raw("[OreGenLibrary] Plan: radius=" + radiusChunks + " chunks, maxY=" + maxY + " (cap=" + cap + "), budget=" + budgetChunks + " chunks."));
			return;
		}

		if (dry) {
			ctx.sendMessage(Message.raw("[OreGenLibrary] DRY RUN. No changes will be made."));
			ctx.sendMessage(Message.raw("[OreGenLibrary] Plan: radius=" + radiusChunks + " chunks, maxY=" + maxY + " (cap=" + cap + "), budget=" + budgetChunks + " chunks."));
			return;
		}

		ctx.sendMessage(Message.raw("[OreGenLibrary] Running retrogenlocal on LOADED chunks only..."));
		// These final copies let the world.execute lambda capture the clamped values. The result
		// message runs inside the task, after forceGenerateAround returns.
		final int rF = radiusChunks;
		final int maxYF = maxY;
		final int budgetF = budgetChunks;
		world.execute(() -> {
			int processed = plugin.forceGenerateAround(world, bx, bz, rF, maxYF, budgetF);
			ctx.sendMessage(Message.raw("[OreGenLibrary] Retrogenlocal done: processed " + processed + " loaded chunks (maxY=" + maxYF + ")."));
		});
	}

	/**
	 * Returns def for an unset or blank variable and for anything Integer.parseInt rejects, such
	 * as "abc". Spaces are trimmed first, and range checks are left to the caller.
	 */
	private static int getEnvInt(String key, int def) {
		try {
			String v = System.getenv(key);
			if (v == null || v.isBlank()) return def;
			return Integer.parseInt(v.trim());
		} catch (Exception ignored) {
			return def;
		}
	}

}
