/*
 * Looks up biome info or a biome name at world coordinates through WorldgenIntrospection. It works
 * either from a chunk, finding the chunk's world through ChunkAccess and sampling at Y 100, or
 * from an explicit world and Y. Every path that ends without a non-blank biome name calls
 * warnOnce, which logs a single warning for the whole process through a shared AtomicBoolean; the
 * lookups themselves keep no state. The name-returning methods turn a blank name into null, while
 * the info-returning methods hand back whatever info was found, blank name included.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Best-effort biome filtering helper.
 *
 * <p>This class provides a small compatibility layer:
 * <ul>
 *   <li>{@link WorldgenIntrospection#tryGetZoneBiomeInfoAt(World, int, int, int)} (canonical W/Y/Z info for a block)</li>
 *   <li>{@link WorldgenIntrospection#tryGetBiomeNameAt(World, int, int, int)} (convenience biome name when available)</li>
 *   <li>If biome name cannot be resolved, callers should treat "include" filters as fail-closed
 *       (no match), and "exclude" filters as ignorable.</li>
 * </ul>
 */
public class BiomeResolver {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Flips to true on the first failed resolution and never resets, so the warning prints at most
     * once however many threads or instances fail.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean(false);

    /**
     * Try to resolve the canonical biome info for the given world XZ.
     *
     * <p>Samples at a fixed world Y of 100.
     *
     * @param chunk worldgen chunk used to look up its world
     * @param worldX world X
     * @param worldZ world Z
     * @return resolved biome info, or null if the chunk is null or nothing could be resolved
     */
    public WorldgenIntrospection.ZoneBiomeInfo tryResolveZoneBiomeInfo(WorldChunk chunk, int worldX, int worldZ) {
        if (chunk == null) return null;

        World world = null;
        try {
            // getWorld yields null when the chunk was never registered or is no longer held at its
            // index, and any throw is swallowed too; in both cases the lookup below proceeds with
            // a null world.
            world = ChunkAccess.getWorld(chunk);
        } catch (Throwable ignored) {
        }

        // Fixed sampling height for chunk-based lookups.
        int y = 100;

        WorldgenIntrospection.ZoneBiomeInfo info = WorldgenIntrospection.tryGetZoneBiomeInfoAt(world, worldX, y, worldZ);
        // A non-blank name is the only success case and skips the warning.
        if (info != null && info.biomeName != null && !info.biomeName.isBlank()) {
            return info;
        }

        warnOnce();
        // The partial info, which may be null or have a blank name, is still returned so callers
        // can use its other fields.
        return info;
    }

    /**
     * Try to resolve the canonical biome info using an explicit world plus explicit Y.
     */
    public WorldgenIntrospection.ZoneBiomeInfo tryResolveZoneBiomeInfo(World world, int worldX, int worldY, int worldZ) {
        WorldgenIntrospection.ZoneBiomeInfo info = WorldgenIntrospection.tryGetZoneBiomeInfoAt(world, worldX, worldY, worldZ);
        // Unlike the chunk overload this one has no early return; it only warns on a missing name
        // and always returns the info as found.
        if (info == null || info.biomeName == null || info.biomeName.isBlank()) {
            warnOnce();
        }
        return info;
    }

    /**
     * Try to resolve a biome name at the given world coordinates.
     *
     * @param chunk worldgen chunk used to look up its world
     * @param worldX world X
     * @param worldZ world Z
     * @return biome name if available, otherwise null
     */
    public String tryResolveBiomeName(WorldChunk chunk, int worldX, int worldZ) {
        WorldgenIntrospection.ZoneBiomeInfo info = tryResolveZoneBiomeInfo(chunk, worldX, worldZ);
        if (info == null) return null;
        String name = info.biomeName;
        if (name == null || name.isBlank()) {
            // The chunk overload has already warned for a blank name, and warnOnce is idempotent,
            // so this repeated call adds no second log line.
            warnOnce();
            return null;
        }
        return name;
    }

    /**
     * Try to resolve a biome name using an explicit world plus explicit Y.
     */
    public String tryResolveBiomeName(World world, int worldX, int worldY, int worldZ) {
        // Goes straight to the name lookup rather than through the info lookup, and maps a blank
        // name to null.
        String name = WorldgenIntrospection.tryGetBiomeNameAt(world, worldX, worldY, worldZ);
        if (name == null || name.isBlank()) {
            warnOnce();
            return null;
        }
        return name;
    }

    private static void warnOnce() {
        // compareAndSet lets exactly one caller win the false-to-true transition, even under
        // concurrent calls.
        if (WARNED.compareAndSet(false, true)) {
            LOGGER.atWarning().log(
                    "Biome filtering requested, but biome names could not be resolved from worldgen on this server build. " +
                            "Biome-restricted spawns will be treated as NOT matching (fail-closed) when include filters are present."
            );
        }
    }
}
