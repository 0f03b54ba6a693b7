/* Stand-in for the game server's API (not the real server): a world's columns and sections as entities; loads them from the save or generates them. */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ChunkStore {
    private static final HytaleLogger LOGGER = HytaleLogger.get("ChunkStore");

    private final World world;
    private final ChunkGenerator generator;
    private final Path chunkDir;
    private final Store<ChunkStore> store = new Store<>(this, new ComponentRegistry<>());
    private final Map<Long, Ref<ChunkStore>> columns = new ConcurrentHashMap<>();
    private final Map<Long, List<Ref<ChunkStore>>> sections = new ConcurrentHashMap<>();
    private final Map<Long, CompletableFuture<Ref<ChunkStore>>> loading = new ConcurrentHashMap<>();
    private final ExecutorService loaderThread;
    private final ChunkLoader loader = new ChunkLoader();

    public ChunkStore(World world, ChunkGenerator generator, Path chunkDir) {
        this.world = world;
        this.generator = generator;
        this.chunkDir = chunkDir;
        this.loaderThread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ChunkLoader-" + world.getName());
            t.setDaemon(true);
            return t;
        });
    }

    public World getWorld() {
        return world;
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public ChunkLoader getLoader() {
        return loader;
    }

    /** Indexes of the loaded columns. */
    public LongSet getChunkIndexes() {
        return new LongOpenHashSet(columns.keySet());
    }

    public long getTotalGeneratedChunksCount() {
        return loader.getIndexes().size();
    }

    public <T> T getChunkComponent(long index, ComponentType<ChunkStore, T> type) {
        Ref<ChunkStore> ref = columns.get(index);
        return ref == null ? null : store.getComponent(ref, type);
    }

    public Ref<ChunkStore> getChunkReference(long index) {
        return columns.get(index);
    }

    public Ref<ChunkStore> getChunkSectionReference(int chunkX, int sectionY, int chunkZ) {
        List<Ref<ChunkStore>> refs = sections.get(ChunkUtil.indexChunk(chunkX, chunkZ));
        return refs == null || sectionY < 0 || sectionY >= refs.size() ? null : refs.get(sectionY);
    }

    public CompletableFuture<Ref<ChunkStore>> getChunkSectionReferenceAsync(int chunkX, int sectionY, int chunkZ) {
        return getChunkReferenceAsync(ChunkUtil.indexChunk(chunkX, chunkZ))
                .thenApply(ref -> getChunkSectionReference(chunkX, sectionY, chunkZ));
    }

    /**
     * Loads the column from the save, or generates it; either way the pre-load event is fired on the
     * loader thread with the column's holder, then the column and its sections join the store on the
     * world thread.
     */
    public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index) {
        Ref<ChunkStore> loaded = columns.get(index);
        if (loaded != null) return CompletableFuture.completedFuture(loaded);
        return loading.computeIfAbsent(index, i -> CompletableFuture
                .supplyAsync(() -> preLoad(i), loaderThread)
                .thenApplyAsync(this::addToStore, world)
                .whenComplete((ref, error) -> {
                    loading.remove(i);
                    if (error != null) LOGGER.atWarning().log("Chunk %d,%d failed to load: %s",
                            ChunkUtil.xOfChunkIndex(i), ChunkUtil.zOfChunkIndex(i), error);
                }));
    }

    private Holder<ChunkStore> preLoad(long index) {
        int cx = ChunkUtil.xOfChunkIndex(index);
        int cz = ChunkUtil.zOfChunkIndex(index);
        WorldChunk chunk = new WorldChunk(cx, cz);
        boolean newlyGenerated = !read(chunk);
        if (newlyGenerated) {
            generator.generate(chunk);
        }
        for (int lx = 0; lx < 32; lx++) {
            for (int lz = 0; lz < 32; lz++) chunk.updateHeight(lx, lz);
        }
        @SuppressWarnings("unchecked")
        Holder<ChunkStore>[] sectionHolders = new Holder[WorldChunk.SECTIONS];
        for (int sy = 0; sy < WorldChunk.SECTIONS; sy++) {
            sectionHolders[sy] = new Holder<ChunkStore>()
                    .putComponent(ChunkSection.getComponentType(), chunk.getChunkSection(sy))
                    .putComponent(BlockSection.getComponentType(), chunk.getBlockSection(sy));
        }
        Holder<ChunkStore> holder = new Holder<ChunkStore>()
                .putComponent(WorldChunk.getComponentType(), chunk)
                .putComponent(BlockChunk.getComponentType(), new BlockChunk())
                .putComponent(ChunkColumn.getComponentType(), new ChunkColumn(sectionHolders))
                .putComponent(com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn.getComponentType(),
                        chunk.getHeightmap());
        EventRegistry.dispatch(new ChunkPreLoadProcessEvent(world, chunk, holder, newlyGenerated));
        if (newlyGenerated) write(chunk);
        return holder;
    }

    private Ref<ChunkStore> addToStore(Holder<ChunkStore> holder) {
        WorldChunk chunk = holder.getComponent(WorldChunk.getComponentType());
        ChunkColumn column = holder.getComponent(ChunkColumn.getComponentType());
        List<Ref<ChunkStore>> sectionRefs = new ArrayList<>();
        for (Holder<ChunkStore> sectionHolder : column.getSectionHolders()) {
            sectionRefs.add(store.addEntity(sectionHolder));
        }
        column.takeSectionHolders();
        Ref<ChunkStore> ref = store.addEntity(holder);
        sections.put(chunk.getIndex(), sectionRefs);
        columns.put(chunk.getIndex(), ref);
        return ref;
    }

    /** Writes every loaded column that has unsaved changes. */
    public void saveDirty() {
        for (Ref<ChunkStore> ref : columns.values()) {
            WorldChunk chunk = store.getComponent(ref, WorldChunk.getComponentType());
            if (chunk != null && chunk.hasUnsavedSections()) write(chunk);
        }
    }

    public void stop() {
        loaderThread.shutdownNow();
    }

    private Path fileOf(int cx, int cz) {
        return chunkDir.resolve(cx + "." + cz + ".chunk");
    }

    /** Format: gzip; palette of block keys, then per section a present flag and 32768 palette indexes. */
    private void write(WorldChunk chunk) {
        Path file = fileOf(chunk.getX(), chunk.getZ());
        try {
            Files.createDirectories(chunkDir);
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Map<Integer, Integer> palette = new HashMap<>();
            List<String> keys = new ArrayList<>();
            int[][] data = new int[WorldChunk.SECTIONS][];
            for (int sy = 0; sy < WorldChunk.SECTIONS; sy++) {
                BlockSection s = chunk.getBlockSection(sy);
                if (s.isSolidAir()) continue;
                data[sy] = new int[BlockSection.VOLUME];
                for (int i = 0; i < BlockSection.VOLUME; i++) {
                    int id = s.get(i & 31, i >> 10, (i >> 5) & 31);
                    data[sy][i] = palette.computeIfAbsent(id, k -> {
                        BlockType type = BlockType.getAssetMap().getAsset(k);
                        keys.add(type == null ? "Empty" : type.getId());
                        return keys.size() - 1;
                    });
                }
            }
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(tmp))))) {
                out.writeInt(keys.size());
                for (String k : keys) out.writeUTF(k);
                for (int[] section : data) {
                    out.writeBoolean(section != null);
                    if (section != null) for (int v : section) out.writeShort(v);
                }
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            chunk.markSaved();
        } catch (IOException e) {
            LOGGER.atWarning().log("Could not save chunk %s: %s", file, e);
        }
    }

    /** Reads the column from the save; false when it was never saved. Keys no longer registered become unknown blocks. */
    private boolean read(WorldChunk chunk) {
        Path file = fileOf(chunk.getX(), chunk.getZ());
        if (!Files.isRegularFile(file)) return false;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            int[] ids = new int[in.readInt()];
            for (int i = 0; i < ids.length; i++) ids[i] = BlockType.indexOrUnknown(in.readUTF());
            for (int sy = 0; sy < WorldChunk.SECTIONS; sy++) {
                if (!in.readBoolean()) continue;
                BlockSection s = chunk.getBlockSection(sy);
                for (int i = 0; i < BlockSection.VOLUME; i++) {
                    s.set(i & 31, i >> 10, (i >> 5) & 31, ids[in.readShort()]);
                }
            }
            return true;
        } catch (IOException e) {
            LOGGER.atWarning().log("Could not read chunk %s, generating it again: %s", file, e);
            return false;
        }
    }

    /** The columns saved in this world's save folder. */
    public final class ChunkLoader {
        public LongList getIndexes() {
            LongList out = new LongArrayList();
            if (!Files.isDirectory(chunkDir)) return out;
            try (Stream<Path> files = Files.list(chunkDir)) {
                files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".chunk")).forEach(n -> {
                    String[] xz = n.substring(0, n.length() - ".chunk".length()).split("\\.");
                    out.add(ChunkUtil.indexChunk(Integer.parseInt(xz[0]), Integer.parseInt(xz[1])));
                });
            } catch (IOException | RuntimeException e) {
                LOGGER.atWarning().log("Could not list saved chunks: %s", e);
            }
            return out;
        }
    }
}
