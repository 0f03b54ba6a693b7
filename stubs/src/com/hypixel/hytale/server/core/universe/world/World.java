/* Stand-in for the game server's API (not the real server): a world with its own thread, chunk store, entity store and save folder. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class World implements Executor {
    private static final HytaleLogger LOGGER = HytaleLogger.get("World");

    private final String name;
    private final Path savePath;
    private final WorldConfig config;
    private final ExecutorService thread;
    private volatile Thread worldThread;
    private final ChunkStore chunkStore;
    private final EntityStore entityStore;

    public World(String name, Path savePath, long seed) {
        this.name = name;
        this.savePath = savePath;
        this.config = new WorldConfig(seed);
        this.thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            worldThread = t;
            return t;
        });
        this.chunkStore = new ChunkStore(this, new ChunkGenerator(seed), savePath.resolve("chunks"));
        this.entityStore = new EntityStore(this);
    }

    /** Queues the task on the world thread; a failing task is logged. */
    @Override
    public void execute(Runnable task) {
        if (thread.isShutdown()) return;
        thread.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.atSevere().withCause(t).log("Task on world thread of '%s' failed", name);
            }
        });
    }

    public boolean isInThread() {
        return Thread.currentThread() == worldThread;
    }

    /** Runs the task on the world thread and waits for it (inline when already there). */
    public void runAndWait(Runnable task) {
        if (isInThread()) {
            task.run();
        } else {
            CompletableFuture.runAsync(task, this).join();
        }
    }

    public String getName() {
        return name;
    }

    public Path getSavePath() {
        return savePath;
    }

    public WorldConfig getWorldConfig() {
        return config;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    /** Runs the ticking systems once, on the world thread. */
    public void tick(float dt) {
        runAndWait(() -> entityStore.getStore().tick(dt));
    }

    /** Saves every changed column and stops the world's threads. */
    public void stop() {
        try {
            runAndWait(chunkStore::saveDirty);
        } catch (RuntimeException e) {
            LOGGER.atWarning().log("Could not save world '%s': %s", name, e);
        }
        chunkStore.stop();
        thread.shutdown();
        try {
            thread.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
