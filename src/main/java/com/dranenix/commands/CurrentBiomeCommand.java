/*
 * Handles a player command that reads the caller's position, asks WorldgenIntrospection for the
 * zone and biome there and at the centre of the enclosing chunk, and sends one chat line. The
 * centre values are added only when they differ from the player's own, so the line stays short
 * away from boundaries.
 */
package com.dranenix.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.runtime.WorldgenIntrospection;

import org.joml.Vector3d;

public class CurrentBiomeCommand extends AbstractPlayerCommand {

    public CurrentBiomeCommand() {
        super("currentbiome", "Show current biome + zone (one-line output)");
    }

    @Override
    protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
        // One concise chat line.
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        // Without a transform there is no position to sample, so the command replies and stops
        // before any worldgen lookup.
        if (tc == null) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Currentbiome: unavailable (no TransformComponent)"));
            return;
        }

        Vector3d pos = tc.getPosition();
        // Math.floor before the cast keeps negative coordinates in the right block: -0.5 becomes
        // -1, where a plain cast would give 0.
        int x = (int) Math.floor(pos.x);
        int y = (int) Math.floor(pos.y);
        int z = (int) Math.floor(pos.z);

        // An arithmetic shift by 5 divides by 32 and rounds down, so x = 70 gives chunk 2 and x =
        // -1 gives chunk -1.
        int chunkX = x >> 5;
        int chunkZ = z >> 5;

        WorldgenIntrospection.ZoneBiomeInfo at = WorldgenIntrospection.tryGetZoneBiomeInfoAt(world, x, y, z);

        // Also show center info if different (helps when standing near boundaries)
        int centerX = (chunkX << 5) + 16;
        // Chunk 2 has its centre at 2 * 32 + 16 = 80; the player's own y is reused for the centre
        // sample.
        int centerZ = (chunkZ << 5) + 16;
        WorldgenIntrospection.ZoneBiomeInfo center = WorldgenIntrospection.tryGetZoneBiomeInfoAt(world, centerX, y, centerZ);

        // A null result or a blank name falls back to "(unknown)", and these strings are also what
        // the centre comparison below uses.
        String biome = (at != null && at.biomeName != null && !at.biomeName.isBlank()) ? at.biomeName : "(unknown)";
        String zone = (at != null && at.zoneName != null && !at.zoneName.isBlank()) ? at.zoneName : "(unknown)";

        String discoveryKey = (at != null && at.zoneDiscoveryKey != null && !at.zoneDiscoveryKey.isBlank())
            ? at.zoneDiscoveryKey
            : null;

        String msg = "[OreGenLibrary] Currentbiome @: " + x + "," + y + "," + z
            + "; Chunk: " + chunkX + "," + chunkZ
            + "; Biome: " + biome
            + "; Zone: " + zone;

        // The discovery key is added only when the lookup returned a non-blank one.
        if (discoveryKey != null) {
            msg += "; discoveryKey: " + discoveryKey;
        }

        if (center != null) {
            String centerBiome = (center.biomeName != null && !center.biomeName.isBlank()) ? center.biomeName : "(unknown)";
            String centerZone = (center.zoneName != null && !center.zoneName.isBlank()) ? center.zoneName : "(unknown)";
            if (!eqi(biome, centerBiome) || !eqi(zone, centerZone)) {
                msg += "; centerBiome: " + centerBiome + "; centerZone: " + centerZone;
            }
        }

        ctx.sendMessage(Message.raw(msg));
    }

    /**
     * Compares case-insensitively and treats two nulls as equal; in this class both arguments are
     * always non-null because of the "(unknown)" placeholders.
     */
    private static boolean eqi(String a, String b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equalsIgnoreCase(b);
    }
}
