/*
 * Reads and writes chunk data for ore generation from one of two sources. During a PRELOAD
 * callback wrapped by duringPreLoad, column and section components come from the thread-local
 * Holder; otherwise they come from live references in the world's chunk store. A chunk's world is
 * found through a weak chunk-to-world map filled by duringPreLoad, loadChunk and getLoadedChunk,
 * so the live paths return null for chunks never passed through one of them. Columns hold ten
 * 32-block sections, so Y runs from 0 to 319, the section index is y >> 5, and local coordinates
 * are masked with & 31.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

/**
 * Access to chunk column and section components, either through the holders of an
 * active PRELOAD callback or through the live chunk store of the chunk's world.
 */
public final class ChunkAccess {
    private ChunkAccess() {}

    /**
     * Weak keys let unloaded chunks be collected, and the world is held weakly as well; the
     * synchronized wrapper matters because generation callbacks and loading stages both write
     * here.
     */
    private static final Map<WorldChunk, WeakReference<World>> WORLDS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private record PreLoad(World world, WorldChunk chunk,
                           Holder<ChunkStore> holder) {}
    /**
     * Per thread, so a PRELOAD holder published on one generation thread is invisible to the
     * others.
     */
    private static final ThreadLocal<PreLoad> PRE_LOAD = new ThreadLocal<>();

    /** Publishes the chunk->world mapping and the PRELOAD holder for the duration of one generation callback. */
    public static void duringPreLoad(World world, WorldChunk chunk,
                                     Holder<ChunkStore> holder, Runnable work) {
        WORLDS.put(chunk, new WeakReference<>(world));
        // Saving and restoring the previous value lets calls nest: when an inner callback for
        // another chunk ends, even by throwing, the outer chunk's holder is active again.
        PreLoad previous = PRE_LOAD.get();
        PRE_LOAD.set(new PreLoad(world, chunk, holder));
        try {
            work.run();
        } finally {
            if (previous == null) {
                PRE_LOAD.remove();
            } else {
                PRE_LOAD.set(previous);
            }
        }
    }

    /** Returns the world associated with a live chunk registration or an active PRELOAD callback. */
    public static World getWorld(WorldChunk chunk) {
        PreLoad loading = PRE_LOAD.get();
        // Identity comparison: the PRELOAD world is used only for the exact chunk object being
        // generated.
        if (loading != null && loading.chunk == chunk) return loading.world;
        WeakReference<World> worldRef = WORLDS.get(chunk);
        World world = worldRef == null ? null : worldRef.get();
        if (world == null) return null;
        // If the chunk was unloaded and a new object now sits at the same index, this returns that
        // new object and the method yields null.
        WorldChunk loaded = world.getChunkStore().getChunkComponent(
                chunk.getIndex(), WorldChunk.getComponentType());
        // Only expose the world while the store still holds this same chunk object at its index.
        return loaded == chunk ? world : null;
    }

    private static <T extends Component<ChunkStore>> T columnComponent(
            WorldChunk chunk, ComponentType<ChunkStore, T> type) {
        PreLoad loading = PRE_LOAD.get();
        if (loading != null && loading.chunk == chunk) {
            // During PRELOAD the components live on the holder, not yet in the store, so a live
            // reference lookup would not find them.
            return loading.holder.getComponent(type);
        }
        World world = getWorld(chunk);
        Ref<ChunkStore> ref = world == null ? null :
                world.getChunkStore().getChunkReference(chunk.getIndex());
        // An invalid ref yields null instead of a read through a stale store.
        return ref != null && ref.isValid() ? ref.getStore().getComponent(ref, type) : null;
    }

    /** Returns the block-chunk component of the column, or null if unavailable. */
    public static BlockChunk getBlockChunk(WorldChunk chunk) {
        return columnComponent(chunk, BlockChunk.getComponentType());
    }

    /** Returns the ECS block-section component at a block Y, or null if unavailable. */
    public static BlockSection getSectionAtBlockY(WorldChunk chunk, int y) {
        ChunkColumn column = columnComponent(chunk,
                ChunkColumn.getComponentType());
        if (column == null) return null;
        // Arithmetic shift: y = 100 gives section 3, and any negative y gives a negative index,
        // which is rejected.
        int index = y >> 5;
        if (index < 0 || index >= 10) return null;
        Holder<ChunkStore>[] holders = column.getSectionHolders();
        // Present section holders select the PRELOAD path; when they are absent the live section
        // reference is used instead.
        if (holders != null && index < holders.length && holders[index] != null) {
            return holders[index].getComponent(BlockSection.getComponentType());
        }
        Ref<ChunkStore> ref = sectionReference(chunk, index);
        return ref != null && ref.isValid()
                ? ref.getStore().getComponent(ref, BlockSection.getComponentType()) : null;
    }

    private static Ref<ChunkStore> sectionReference(WorldChunk chunk, int sectionY) {
        World world = getWorld(chunk);
        return world == null ? null : world.getChunkStore().getChunkSectionReference(
                chunk.getX(), sectionY, chunk.getZ());
    }

    /** Loads the column and ECS sections, then proves they are observable. */
    public static CompletableFuture<Ref<ChunkStore>> loadChunk(World world, long index) {
        // The compose stage runs with the world as its executor, so component reads and the
        // keep-loaded call happen on the world's thread.
        return world.getChunkStore().getChunkReferenceAsync(index)
                .thenComposeAsync(ref -> {
                    if (ref == null || !ref.isValid()) {
                        return CompletableFuture.failedFuture(new IllegalStateException(
                                "Chunk column did not load"));
                    }
                    WorldChunk chunk = ref.getStore()
                            .getComponent(ref, WorldChunk.getComponentType());
                    if (chunk == null) {
                        return CompletableFuture.failedFuture(new IllegalStateException(
                                "Chunk column is unavailable"));
                    }
                    // Registering here is what later lets getWorld and the live read and write
                    // paths work for this chunk.
                    WORLDS.put(chunk, new WeakReference<>(world));
                    // Keeps the column loaded while its ten section loads are pending; paired with
                    // removeKeepLoaded below.
                    chunk.addKeepLoaded();
                    ArrayList<CompletableFuture<?>> sections = new ArrayList<>();
                    for (int sectionY = 0; sectionY < 10; sectionY++) {
                        sections.add(world.getChunkStore()
                                .getChunkSectionReferenceAsync(
                                        chunk.getX(), sectionY, chunk.getZ())
                                .thenAccept(section -> {
                                    if (section == null || !section.isValid()) {
                                        // Throwing completes this section's future exceptionally,
                                        // which makes allOf, and so the returned future, fail.
                                        throw new IllegalStateException(
                                                "Chunk section did not load");
                                    }
                                }));
                    }
                    // The keep-loaded hold is released on the world thread on success and failure
                    // alike; the result is then the column ref, or the failure passed through.
                    return CompletableFuture.allOf(sections.toArray(CompletableFuture[]::new))
                            .whenCompleteAsync((ignored, error) -> chunk.removeKeepLoaded(), world)
                            .thenApply(ignored -> ref);
                }, world);
    }

    /** Returns whether every ECS section currently exists. */
    public static boolean hasAllSections(WorldChunk chunk) {
        for (int sectionY = 0; sectionY < 10; sectionY++) {
            // sectionY << 5 is the section's base block Y, so section 3 is probed at Y 96.
            if (getSectionAtBlockY(chunk, sectionY << 5) == null) return false;
        }
        return true;
    }

    /** Returns all ten section components ordered from the bottom of the chunk to the top. */
    public static BlockSection[] getSections(WorldChunk chunk) {
        // Absent sections stay null in their slot, so callers must null-check each entry.
        BlockSection[] sections = new BlockSection[10];
        for (int sectionY = 0; sectionY < sections.length; sectionY++) {
            sections[sectionY] = getSectionAtBlockY(chunk, sectionY << 5);
        }
        return sections;
    }

    /** Reads a block id or the engine invalid-id sentinel when the section is absent. */
    public static int getBlock(WorldChunk chunk, int x, int y, int z) {
        BlockSection section = getSectionAtBlockY(chunk, y);
        // Masking lets callers pass world or local coordinates alike: x = 37 and x = 5 read the
        // same local column.
        return section == null ? Integer.MIN_VALUE
                : section.get(x & 31, y & 31, z & 31);
    }

    /** Returns the engine surface height for a local X/Z, or 319 when the heightmap is unavailable. */
    public static int getHeight(WorldChunk chunk, int x, int z) {
        HeightmapColumn heightmap = columnComponent(chunk,
                HeightmapColumn.getComponentType());
        // 319 is the top block of a ten-section column, so a missing heightmap reports the full
        // column height.
        return heightmap == null ? 319
                : heightmap.getHeight(x & 31, z & 31);
    }

    /**
     * Writes a block through the section holders while they are present (PRELOAD),
     * otherwise through the live section reference, marking the chunk for saving on change.
     */
    public static boolean setBlock(WorldChunk chunk, int x, int y, int z,
                                   int blockId, BlockType blockType, int rotation,
                                   int filler, int settings) {
        int lx = x & 31;
        int lz = z & 31;
        ChunkColumn column = columnComponent(chunk, ChunkColumn.getComponentType());
        if (column == null) {
            throw new IllegalStateException("Chunk column is unavailable");
        }
        int index = y >> 5;
        Holder<ChunkStore>[] holders = column.getSectionHolders();
        // PRELOAD path: setBlockPreLoad takes no block type or settings, and this branch does not
        // mark the chunk for saving.
        if (holders != null && index >= 0 && index < holders.length && holders[index] != null) {
            Holder<ChunkStore> holder = holders[index];
            return BlockOperations.setBlockPreLoad(
                    holder.getComponent(ChunkSection.getComponentType()),
                    holder.getComponent(BlockSection.getComponentType()),
                    lx, y & 31, lz, blockId, rotation, filler);
        }
        Ref<ChunkStore> sectionRef = sectionReference(chunk, index);
        if (sectionRef != null && sectionRef.isValid()) {
            // Live path; only a reported change marks the chunk dirty, so a write that changes
            // nothing triggers no save.
            boolean changed = BlockOperations.setBlock(
                    sectionRef.getStore().getExternalData(), sectionRef,
                    lx, y & 31, lz, blockId, blockType, rotation, filler, settings);
            if (changed) chunk.markNeedsSaving();
            return changed;
        }
        // Having neither source is an exception rather than a false return, so callers can tell a
        // failed write from a write that changed nothing.
        throw new IllegalStateException("Chunk section is unavailable at Y=" + y);
    }

    /** Returns true when the chunk or the live section at Y still has a save/dirty flag set, or cannot be checked. */
    public static boolean hasUnsavedChanges(WorldChunk chunk, int y) {
        // Conservative: each case that cannot be checked answers true.
        if (chunk.getNeedsSaving() || chunk.isSaving()) return true;
        ChunkColumn column = columnComponent(chunk, ChunkColumn.getComponentType());
        if (column == null) return true;
        Ref<ChunkStore> ref = sectionReference(chunk, y >> 5);
        if (ref == null || !ref.isValid()) return true;
        // Section flags are checked in addition to the chunk's own, so a dirty or saving section
        // also counts as unsaved.
        ChunkSection section = ref.getStore().getComponent(ref, ChunkSection.getComponentType());
        return section == null || section.needsSaving() || section.isSaving();
    }

    /** Returns the already loaded chunk or null, without loading it. */
    public static WorldChunk getLoadedChunk(World world, long index) {
        // Reads the store only; a chunk that is not loaded yields null and nothing is loaded.
        // Registering a found chunk makes getWorld work for it.
        WorldChunk chunk = world.getChunkStore().getChunkComponent(
                index, WorldChunk.getComponentType());
        if (chunk != null) WORLDS.put(chunk, new WeakReference<>(world));
        return chunk;
    }

}
