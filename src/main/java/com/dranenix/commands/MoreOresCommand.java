/*
 * Adds extra configured ore to the player's chunk and its eight neighbours, one chunk per step,
 * through the plugin's runtime. After the permission, blacklist and readiness checks, the world is
 * marked busy in a shared set. A stateful runnable then handles one chunk per step and reschedules
 * itself 50 ms later on the world thread. After nine steps, or on any stop condition, it clears
 * the mark and reports the number of blocks placed.
 */
package com.dranenix.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.OreGenLibraryPlugin;
import com.dranenix.runtime.ChunkAccess;
import com.dranenix.runtime.OreGenRuntime;
import com.dranenix.util.PermissionsUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;

/**
 * /moreores adds configured ores underground in the loaded 3x3 chunks
 * around the player, one chunk per scheduled step.
 */
public final class MoreOresCommand extends AbstractPlayerCommand {

    private final OreGenLibraryPlugin plugin;
    /**
     * An entry blocks a second pass in that world until finish removes it.
     */
    private final Set<World> running = ConcurrentHashMap.newKeySet();

    public MoreOresCommand(OreGenLibraryPlugin plugin) {
        super("moreores", "Add more configured ores underground in loaded chunks near you.");
        this.plugin = plugin;
        // The base permission check is switched off; execute decides access itself.
        requireNoPermission();
    }

    @Override
    protected void execute(CommandContext ctx,
                           Store<EntityStore> store,
                           Ref<EntityStore> ref,
                           PlayerRef player,
                           World world) {
        // Access is allowed if the plugin grants extra ores to this player or the player holds
        // oregenlibrary.moreores.
        if (!plugin.canAddExtraOres(player)
                && !PermissionsUtil.hasPermission(player, "oregenlibrary.moreores")) {
            ctx.sendMessage(Message.raw("Only the single-player owner, a server operator, or a player with oregenlibrary.moreores can use this command."));
            return;
        }
        if (plugin.isWorldBlacklisted(world)) {
            ctx.sendMessage(Message.raw("OreGenLibrary is disabled in this world."));
            return;
        }

        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        OreGenRuntime runtime = plugin.getRuntimeUnsafe();
        if (transform == null || runtime == null) {
            ctx.sendMessage(Message.raw("Ore generation or player position is not ready yet."));
            return;
        }
        // add returns false when the world is already present, so a second caller gets the busy
        // reply; every later exit path goes through finish to free the world.
        if (!running.add(world)) {
            ctx.sendMessage(Message.raw("An extra ore pass is already running in this world."));
            return;
        }

        Vector3d pos = transform.getPosition();
        int cx = ChunkUtil.chunkCoordinate(pos.x);
        int cz = ChunkUtil.chunkCoordinate(pos.z);
        int maxY = plugin.getExtraOreMaxY();
        // One random seed is shared by all nine chunks of this pass.
        long seed = ThreadLocalRandom.current().nextLong();
        ctx.sendMessage(Message.raw("Adding configured ores underground in loaded chunks nearby…"));

        // The anonymous class keeps next, chunks and placed between steps; the first step runs
        // immediately on the calling thread.
        new Runnable() {
            int next;
            int chunks;
            int placed;

            @Override
            public void run() {
                try {
                    // Stops if the runtime has been replaced since the pass began, the player's
                    // entity is no longer valid, or the world has been blacklisted since.
                    if (plugin.getRuntimeUnsafe() != runtime || !ref.isValid() || plugin.isWorldBlacklisted(world)) {
                        finish("Ore pass stopped: " + placed + " blocks placed.");
                        return;
                    }

                    // Visit the player's chunk first, then the eight neighbours.
                    int offset = next++;
                    // Step 0 maps to position 4 (the centre), steps 1..4 to 0..3 and steps 5..8 to
                    // themselves, so each cell of the 3x3 grid is visited once.
                    int position = offset == 0 ? 4 : (offset <= 4 ? offset - 1 : offset);
                    // Position 0 gives dx = -1, dz = -1, position 4 gives 0, 0 and position 8
                    // gives 1, 1.
                    int dx = (position % 3) - 1;
                    int dz = (position / 3) - 1;
                    // Only chunks that are already loaded are used; an unloaded one is skipped and
                    // not counted.
                    WorldChunk chunk = ChunkAccess.getLoadedChunk(world, ChunkUtil.indexChunk(cx + dx, cz + dz));
                    if (chunk != null) {
                        chunks++;
                        placed += runtime.addExtraOres(chunk, seed, maxY);
                    }

                    if (next < 9) {
                        // Process the next chunk on the world thread after a short delay.
                        plugin.getSchedulerUnsafe().schedule(() -> world.execute(this), 50, TimeUnit.MILLISECONDS);
                        return;
                    }
                    finish("Added " + placed + " ore blocks across " + chunks + " loaded chunks.");
                } catch (RuntimeException error) {
                    plugin.getLogger().atWarning().withCause(error).log("Extra ore pass stopped");
                    finish("Ore pass stopped after placing " + placed + " blocks. See the server log.");
                }
            }

            private void finish(String message) {
                running.remove(world);
                ctx.sendMessage(Message.raw(message));
            }
        }.run();
    }
}
