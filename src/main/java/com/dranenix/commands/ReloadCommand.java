/*
 * Handles the player-run reload subcommand. It always reloads the ore configs for the player's
 * world and broadcasts validation to every player, then stops unless the clear flag is present.
 * With the flag, it reads the player's position and clamps the chunk radius. It then queues
 * forceGenerateAround on the world and replies with the number of loaded chunks processed.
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

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.joml.Vector3d;

public class ReloadCommand extends AbstractPlayerCommand {

	private final OreGenLibraryPlugin plugin;
	private final FlagArg clearArg;
	/**
	 * Defaults to 1 and is only read when the clear flag is present.
	 */
	private final DefaultArg<Integer> radiusArg;

	public ReloadCommand(OreGenLibraryPlugin plugin) {
		super("reload", "Reload CustomOreTypes.xml configs (optionally reload worldgen + clear chunks)");
		this.plugin = Objects.requireNonNull(plugin);
		// Reload is configs-only unless --clear is given; chunks are never deleted
		this.clearArg = this.withFlagArg("clear", "Re-apply OreGenLibrary ore rules to currently loaded chunks in the given radius (does NOT delete chunks). WARNING: can affect underground builds.");
		this.radiusArg = this.withDefaultArg("radius", "Chunk radius to reapply when using --clear (0=current chunk)", ArgTypes.INTEGER, 1, "Radius (chunks)");
	}

	@Override
	protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
		// Always reload configs
		plugin.reloadConfigs(world);

		// Also broadcast validation to all players
		plugin.broadcastValidationToAllPlayers(world, true);

		// Both paths have already reloaded and broadcast by this point, so the flag only decides
		// whether loaded chunks are also reprocessed.
		boolean clear = clearArg.provided(ctx);
		if (!clear) {
			ctx.sendMessage(Message.raw("[OreGenLibrary] Reloaded CustomOreTypes configs. Use /cog reload --clear [--radius=<chunks>] to reload worldgen + clear chunks, then reapply to loaded chunks."));
			return;
		}

		// /cog reload --clear retrogenerates loaded chunks (no chunk deletion, no worldgen reload).

		TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
		// Without a transform there is no centre for the radius, so the command replies and stops
		// before queuing any work.
		if (tc == null) {
			ctx.sendMessage(Message.raw("[OreGenLibrary] Could not get player position."));
			return;
		}
		Vector3d pos = tc.getPosition();
		// Only the horizontal block coordinates are passed on; the player's Y plays no part in
		// choosing chunks.
		final int bx = (int)pos.x;
		final int bz = (int)pos.z;
		int radius = 1;
		// Falls back to 1 if reading the argument throws or yields something other than an
		// Integer, so a bad value never aborts the command.
		try {
			Object r = radiusArg.get(ctx);
			if (r instanceof Integer) radius = (Integer)r;
		} catch (Exception ignored) {}
		// The radius is held to 0..32, so a radius of 50 becomes 32 and -3 becomes 0.
		final int radiusChunks = Math.max(0, Math.min(radius, 32));

		ctx.sendMessage(Message.raw("[OreGenLibrary] Re-applying ore rules to LOADED chunks only (SAFE; no chunk deletion)."));
		// The work is queued through world.execute rather than run inline. The lambda can capture
		// only effectively final locals, which is why bx, bz and radiusChunks are final. The done
		// message is sent from inside the task, so it reports after processing.
		world.execute(() -> {
			int processed = plugin.forceGenerateAround(world, bx, bz, radiusChunks);
			ctx.sendMessage(Message.raw("[OreGenLibrary] Done. Processed " + processed + " loaded chunks."));
		});
	}

	// Reflectively runs WorldGenReloadCommand's async reload, then its chunk clearing; currently not called.
	@SuppressWarnings("unused")
	private static CompletableFuture<Void> invokeWorldgenReloadAndClear(CommandContext ctx, World world) {
		try {
			Class<?> cls = Class.forName("com.hypixel.hytale.server.core.command.commands.world.worldgen.WorldGenReloadCommand");
			Object cmd = cls.getConstructor().newInstance();
			Method execAsync = cls.getDeclaredMethod("executeAsync", CommandContext.class, World.class);
			execAsync.setAccessible(true);
			CompletableFuture<Void> f = (CompletableFuture<Void>) execAsync.invoke(cmd, ctx, world);
			if (f == null) f = CompletableFuture.completedFuture(null);

			// Then clear chunks
			Method clearChunks = cls.getDeclaredMethod("clearChunks", CommandContext.class, World.class);
			clearChunks.setAccessible(true);
			CompletableFuture<Void> clearFuture = (CompletableFuture<Void>) clearChunks.invoke(null, ctx, world);
			if (clearFuture == null) clearFuture = CompletableFuture.completedFuture(null);

			final CompletableFuture<Void> clearFutureF = clearFuture;
			return f.thenCompose(x -> clearFutureF);
		} catch (Throwable t) {
			return CompletableFuture.failedFuture(t);
		}
	}
}
