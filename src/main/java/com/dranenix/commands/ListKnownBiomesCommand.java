/*
 * Finds which biomes actually appear around the player by sampling the biome map at the centre of
 * every chunk in a square around them. The radius argument is clamped, and the biomes page in
 * KNOWN mode is tried first. Otherwise the sampling runs as a task on the world, names are
 * deduplicated case-insensitively and shown sorted in a text page or, failing that, in chat.
 */
package com.dranenix.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.runtime.WorldgenIntrospection;
import com.dranenix.ui.OreGenBiomesPage;
import com.dranenix.ui.UiUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.joml.Vector3d;

/**
 * Probes the biome map around the player and prints *resolved* biome names.
 *
 * Unlike listbiomes (configured names), this reflects what the world map returns at runtime.
 */
public class ListKnownBiomesCommand extends AbstractPlayerCommand {

    /**
     * Optional radius in chunks, defaulting to 32; 0 samples only the player's chunk.
     */
    private final DefaultArg<Integer> radiusArg;

    public ListKnownBiomesCommand() {
        super("listknownbiomes", "List biomes found near you by probing the biome map");
        this.radiusArg = withDefaultArg("radius", "Chunk radius to probe (0=current chunk)", ArgTypes.INTEGER, 32, "Radius (chunks)");
    }

    @Override
    protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
        if (world == null) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] No world context."));
            return;
        }

        // Starts at the same default as the argument, so a failed or non-Integer read still leaves
        // 32.
        int radius = 32;
        try {
            Object v = this.radiusArg.get(ctx);
            if (v instanceof Integer i) radius = i;
        } catch (Exception ignored) {
        }

        // Clamped to 0..512: a request of 1000 becomes 512 and -5 becomes 0.
        radius = Math.max(0, Math.min(radius, 512));

        if (UiUtil.openBiomesPage(ctx, store, ref, player, world, OreGenBiomesPage.Mode.KNOWN, radius)) {
            return;
        }

        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Could not get player position."));
            return;
        }

        Vector3d pos = tc.getPosition();
        // Dividing by 32.0 and flooring gives the chunk, so x = -10 lands in chunk -1 rather than
        // 0.
        final int centerChunkX = (int) Math.floor(pos.x / 32.0);
        final int centerChunkZ = (int) Math.floor(pos.z / 32.0);
        final int r = radius;

        ctx.sendMessage(Message.raw("[OreGenLibrary] Probing biome map around you (radius=" + r + " chunks)..."));

        // Sampling and output happen later through world.execute, not inside this call; the lambda
        // uses the final copies of the centre and radius taken above.
        world.execute(() -> {
            try {
                // Keyed by the trimmed, lower-cased name, so "Canyon" and "canyon" count once; the
                // first spelling seen is the one displayed.
                LinkedHashMap<String, String> uniq = new LinkedHashMap<>(); // lower -> display

                // Probe all chunk centers in the square (expensive but only on-demand).
                for (int dx = -r; dx <= r; dx++) {
                    // The square holds (2r + 1)^2 chunks, so r = 32 means 4225 samples and the
                    // maximum r = 512 means 1,050,625.
                    for (int dz = -r; dz <= r; dz++) {
                        int cx = centerChunkX + dx;
                        int cz = centerChunkZ + dz;

                        // Chunk 3 has its centre at 3 * 32 + 16 = 112, and chunk -1 at -32 + 16 =
                        // -16, so the shift also works for negative chunks.
                        int wx = (cx << 5) + 16;
                        int wz = (cz << 5) + 16;

                        // Sample at a fixed Y of 100.
                        String name = WorldgenIntrospection.tryGetBiomeNameAt(world, wx, 100, wz);
                        if (name == null || name.isBlank()) continue;

                        String key = name.trim().toLowerCase(Locale.ROOT);
                        uniq.putIfAbsent(key, name.trim());
                    }
                }

                ArrayList<String> names = new ArrayList<>(uniq.values());
                // The map's insertion order is discarded; the list shown is sorted ignoring case.
                names.sort(String.CASE_INSENSITIVE_ORDER);

                String title = "Known/Probed Biomes Near You (" + names.size() + ") — radius=" + r;
                StringBuilder body = new StringBuilder();
                if (names.isEmpty()) {
                    body.append("(none resolved)\n\n");
                    body.append("If this persists, your build may not expose worldgen biome queries.");
                } else {
                    for (String b : names) {
                        body.append("- ").append(b).append("\n");
                    }
                }

                String footer = "Tip: /cog listbiomes lists ALL configured biomes (not just nearby).";
                boolean opened = UiUtil.openTextPage(ctx, store, ref, player, world, title, body.toString(), footer);
                // The chat fallback prints at most 120 names and points to a smaller radius for
                // the rest.
                if (!opened) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] " + title));
                int printed = 0;
                int maxLines = 120;
                for (String b : names) {
                    ctx.sendMessage(Message.raw("  - " + b));
                    printed++;
                    if (printed >= maxLines) {
                        int remaining = Math.max(0, names.size() - printed);
                        if (remaining > 0) {
                            ctx.sendMessage(Message.raw("  ... (" + remaining + " more; use smaller radius)"));
                        }
                        break;
                    }
                }
                }

            } catch (Exception e) {
                // Any exception during sampling or output is reported to the caller in chat
                // instead of escaping the world task.
                ctx.sendMessage(Message.raw("[OreGenLibrary] listknownbiomes failed: " + e));
            }
        });
    }
}
