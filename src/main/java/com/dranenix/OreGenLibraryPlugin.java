/*
 * Plugin entry point that connects ore-generation config, chunk preload handling, player tracking
 * and a retrogen approval flow to the server's events and to one background scheduler thread.
 * setup publishes the singleton, loads configs, registers event handlers and commands, then
 * schedules periodic tasks: config reload, state flushing, retrogen prompting, visited-chunk
 * sampling and sweeps of loaded chunks. The scheduled tasks only collect players and worlds, then
 * pass per-world work to World.execute, so entity-store and chunk access runs on that world's
 * thread. Event threads, world threads and the scheduler all share the concurrent collections and
 * volatile fields below.
 */
package com.dranenix;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventPriority;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.event.events.BootEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.commands.CustomOreGenCommand;
import com.dranenix.commands.MoreOresCommand;
import com.dranenix.model.OreConfig;
import com.dranenix.runtime.ChunkAccess;
import com.dranenix.runtime.InjectionCallbacks;
import com.dranenix.runtime.InstanceWorldPolicyConfig;
import com.dranenix.runtime.OreGenRuntime;
import com.dranenix.runtime.ProspectorCompass;
import com.dranenix.runtime.RetrogenServerConfig;
import com.dranenix.runtime.RetrogenStateStore;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class OreGenLibraryPlugin extends JavaPlugin {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Set at the start of setup, so getInstance returns null before then; volatile so other
     * threads see the assignment.
     */
    private static volatile OreGenLibraryPlugin INSTANCE;
    /**
     * One thread runs every periodic task in turn, so a slow task delays the others. It is a
     * daemon thread, so it never keeps the JVM alive on its own.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "OreGenLibrary-ConfigReloader");
        t.setDaemon(true);
        return t;
    });
    private volatile OreGenRuntime runtime;
    private volatile OreConfig lastConfig;
    private volatile boolean cleanupDetectionReliable = true;
    private volatile String lastKnownSaveName;
    private volatile long lastSaveNameProbeAtMs = 0L;
    /**
     * Every periodic task iterates this set. ConcurrentHashMap key-set iteration is weakly
     * consistent, so a player connecting or leaving mid-loop does not throw.
     */
    private final Set<PlayerRef> connectedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Caches the UUIDs that passed canHandleRetrogenPrompt. When it is empty while players are
     * connected, tryPromptPendingRetrogenForConnectedPlayers re-evaluates everyone.
     */
    private final Set<UUID> promptEligiblePlayerUuids = ConcurrentHashMap.newKeySet();
    private final Set<UUID> promptSnoozedPlayerUuids = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean didStartupBroadcast = new AtomicBoolean(false);
    private volatile Object lastWorldGenIdentity;
    private volatile World lastKnownWorldRef = null;
    private volatile long lastValidationBroadcastAtMs = 0L;
    private volatile String lastValidationBroadcastDigest = "";
    private volatile Object lastValidationBroadcastWorldIdentity;
    private volatile boolean didValidationBroadcastForWorld = false;
    private volatile String lastConfigLoadMessage = "";
    private volatile boolean didLogConfigLoad = false;
    private volatile boolean didLogNoConfigHint = false;
    private volatile String lastConfigIssueLogDigest = "";
    /**
     * Read once at construction and defaults to true when the environment variable is absent.
     */
    private final boolean deferChunkPreloadWork =
        getEnvBool("DRANENIX_DEFER_CHUNK_PRELOAD", true);

    /**
     * Keys chunk work by world and chunk index together, so the same index in two worlds gives two
     * distinct keys under record equality.
     */
    private record ChunkWorkKey(World world, long index) {
    }

    private final Set<ChunkWorkKey> deferredChunkWork = ConcurrentHashMap.newKeySet();
    private final Set<ChunkWorkKey> pendingSectionLoads = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean stateConfiguredFromWorld = new AtomicBoolean();

    /**
     * Loaded at construction; volatile so a replacement config is visible to callback threads
     * without locking.
     */
    private volatile RetrogenServerConfig retrogenConfig = RetrogenServerConfig.load();

    /** Per-save world policies, keyed by the save's mods folder (singleplayer only). */
    private final Map<Path, InstanceWorldPolicyConfig> saveWorldPolicies = new ConcurrentHashMap<>();

    /**
     * Matches the exact name or a numbered variant after normalising case and underscores. For
     * example "Instance_Forgotten_Temple_2" becomes "instance-forgotten-temple-2" and matches the
     * prefix, while "instance-forgotten-templex" matches neither test.
     */
    private static boolean isForgottenTempleInstance(World world) {
        if (world == null) {
            return false;
        }
        String name = world.getName().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
        return name.equals("instance-forgotten-temple")
                || name.startsWith("instance-forgotten-temple-");
    }

    /**
     * Checks in a fixed order. The temple instance is always blacklisted. In singleplayer, a
     * resolvable save mods folder decides alone through its own policy. Otherwise the global
     * instanceWorldPolicy decides.
     */
    public boolean isWorldBlacklisted(World world) {
        if (world == null) {
            return false;
        }
        if (isForgottenTempleInstance(world)) {
            return true;
        }
        if (com.hypixel.hytale.server.core.Constants.SINGLEPLAYER) {
            java.nio.file.Path mods = resolveMultiplierSaveMods(world.getSavePath());
            if (mods != null) {
                // computeIfAbsent loads each save's policy once and keeps it in the map. Nothing
                // here removes entries, so this map does not re-read that policy later.
                return saveWorldPolicies
                    .computeIfAbsent(mods, InstanceWorldPolicyConfig::load)
                    .isBlacklistedWorld(world.getName());
            }
        }
        // Reads the field declared just below; instance fields can be used from methods regardless
        // of declaration order.
        return instanceWorldPolicy.isBlacklistedWorld(world.getName());
    }

    private volatile InstanceWorldPolicyConfig instanceWorldPolicy = InstanceWorldPolicyConfig.load();

    private volatile UUID activeRetrogenPromptPlayerUuid = null;

    private volatile long activeRetrogenPromptAtMillis = 0L;

    /**
     * 120_000 ms is two minutes.
     */
    private static final long RETROGEN_PROMPT_STALE_MS = 120_000L;

    private static final String[] RETROGEN_PROMPT_FALLBACK_PERMISSION_NODES = {
            "dtapgaming.oregenlibrary.command.customoregen.retrogenprompt",
            "dtapgaming.oregenlibrary.command.customoregen",
            "dranenix.cog.retrogenprompt",
            "dranenix.cog"
    };
    /**
     * With 10 attempts spaced 700 ms apart, the retries span about 7 seconds.
     */
    private static final int RETROGEN_PROMPT_JOIN_RETRY_ATTEMPTS = 10;
    private static final long RETROGEN_PROMPT_JOIN_RETRY_DELAY_MS = 700L;

    /**
     * Negative values from the environment are clamped to 0; the default is 2 chunks.
     */
    private final int visitedTrackRadiusChunks = Math.max(
            0,
            getEnvInt("DRANENIX_VISITED_TRACK_RADIUS_CHUNKS", 2)
    );

    /**
     * Clamped to at least 250 ms, so a setting of 100 becomes 250; the default is 2000 ms.
     */
    private final long retrogenApprovalStatusDelayMs = Math.max(
            250L,
            getEnvInt("DRANENIX_RETROGEN_APPROVAL_STATUS_DELAY_MS", 2000)
    );

    /**
     * Its periodMs field sets the loaded-chunk sweep interval in setup.
     */
    private final RetrogenServerConfig.ImmediateSweepTuning immediateSweepTuning = RetrogenServerConfig.loadImmediateSweepTuningLocked();

    private final boolean promptDiagEnabled = getEnvBool("DRANENIX_PROMPT_DIAG", false);

    private volatile long lastPromptDiagAtMillis = 0L;
    private volatile String lastPromptDiag = "";

    private final boolean retrogenCleanupDebugEnabled = getEnvBool("DRANENIX_RETROGEN_CLEANUP_DEBUG", false);

    /**
     * At least 5 seconds (default 120 seconds). The global interval below is at least 1 second
     * (default 10 seconds).
     */
    private final long retrogenCleanupDebugChunkIntervalMs = Math.max(
            5_000L,
            getEnvInt("DRANENIX_RETROGEN_CLEANUP_DEBUG_CHUNK_INTERVAL_MS", 120_000)
    );
    private final long retrogenCleanupDebugGlobalIntervalMs = Math.max(
            1_000L,
            getEnvInt("DRANENIX_RETROGEN_CLEANUP_DEBUG_GLOBAL_INTERVAL_MS", 10_000)
    );

    /**
     * These per-world maps are keyed by world name, not by World instance.
     */
    private final Map<String, Integer> immediateSweepCursorByWorld = new ConcurrentHashMap<>();

    private final Set<String> immediateSweepIdleLoggedWorlds = ConcurrentHashMap.newKeySet();

    private final Map<String, Long> lastImmediateSweepProcessedLogAtMs = new ConcurrentHashMap<>();

    private final Map<String, RetrogenInitiatorInfo> retrogenInitiatorByWorld = new ConcurrentHashMap<>();

    private final Map<String, Long> retrogenDiskCompleteLoggedByWorld = new ConcurrentHashMap<>();

    private final Map<String, Long> lastRetrogenCleanupDebugLogAt = new ConcurrentHashMap<>();
    private volatile long lastRetrogenCleanupDebugGlobalAtMs = 0L;

    private volatile long lastPlayerJoinActivityAtMs = 0L;
    /**
     * -1 means no pending action creation time has been recorded yet.
     */
    private volatile long lastPendingActionCreatedAtMs = -1L;
    private volatile int lastPendingActionHash = 0;

    // Reflection lookup caches: resolved getters per class, and classes known to lack them.
    private static final Map<Class<?>, Method> LOADED_CHUNK_STORE_GETTER_CACHE = new ConcurrentHashMap<>();
    private static final Set<Class<?>> LOADED_CHUNK_STORE_GETTER_MISS = ConcurrentHashMap.newKeySet();
    private static final Map<Class<?>, Method> LOADED_CHUNK_INDEXES_GETTER_CACHE = new ConcurrentHashMap<>();
    private static final Set<Class<?>> LOADED_CHUNK_INDEXES_GETTER_MISS = ConcurrentHashMap.newKeySet();
    private static final Map<Class<?>, Method> CHUNK_STORE_LOADER_GETTER_CACHE = new ConcurrentHashMap<>();
    private static final Set<Class<?>> CHUNK_STORE_LOADER_GETTER_MISS = ConcurrentHashMap.newKeySet();
    private static final Map<Class<?>, Method> CHUNK_LOADER_INDEXES_GETTER_CACHE = new ConcurrentHashMap<>();
    private static final Set<Class<?>> CHUNK_LOADER_INDEXES_GETTER_MISS = ConcurrentHashMap.newKeySet();
    private static final Map<Class<?>, Method> CHUNK_STORE_TOTAL_GENERATED_COUNT_GETTER_CACHE = new ConcurrentHashMap<>();
    private static final Set<Class<?>> CHUNK_STORE_TOTAL_GENERATED_COUNT_GETTER_MISS = ConcurrentHashMap.newKeySet();

    /**
     * Immutable pairing of a player's UUID with the creation time of the pending action; stored
     * per world name in retrogenInitiatorByWorld.
     */
    private static final class RetrogenInitiatorInfo {
        final UUID uuid;
        final long actionCreatedAtMillis;

        RetrogenInitiatorInfo(UUID uuid, long actionCreatedAtMillis) {
            this.uuid = uuid;
            this.actionCreatedAtMillis = actionCreatedAtMillis;
        }
    }

    /**
     * Each method comes in two overloads. The coordinate-only overloads use RetrogenStateStore's
     * configured world name. The chunk overloads resolve the world from the chunk itself.
     */
    private final InjectionCallbacks injectionCallbacks = new InjectionCallbacks() {
        @Override
        public boolean shouldSkipRetrogenAt(int worldX, int worldY, int worldZ) {
            // If the field is null, a fresh config is loaded on every call instead of being
            // cached.
            RetrogenServerConfig cfg = retrogenConfig != null ? retrogenConfig : RetrogenServerConfig.load();
            int radius = cfg.getPlayerPlacedExclusionRadius();
            return RetrogenStateStore.isNearPlayerPlaced(
                RetrogenStateStore.getConfiguredWorldName(),
                worldX,
                worldY,
                worldZ,
                radius
            );
        }

        @Override
        public void onPlaced(
            String oreDefId,
            String sourcePackId,
            int worldX,
            int worldY,
            int worldZ,
            int oreBlockId,
            int replacedHostBlockId
        ) {
            // The pack is trimmed and lower-cased, while the ore id is only trimmed. Pack " Core "
            // with id "iron_ore" gives "core||iron_ore". A null pack gives "||iron_ore".
            String pack = sourcePackId != null ? sourcePackId.trim().toLowerCase(Locale.ROOT) : "";
            String id = oreDefId != null ? oreDefId.trim() : "";
            // A blank ore id means the placement is not recorded at all.
            if (id.isBlank()) {
                return;
            }

            String oreKey = pack + "||" + id;

            RetrogenStateStore.recordPlacement(
                RetrogenStateStore.getConfiguredWorldName(),
                worldX,
                worldY,
                worldZ,
                oreKey,
                oreBlockId,
                replacedHostBlockId
            );
        }

        @Override
        public boolean shouldSkipRetrogenAt(WorldChunk chunk, int x, int y, int z) {
            // Without a resolvable world, the answer is to skip retrogen at this position.
            World world = ChunkAccess.getWorld(chunk);
            if (world == null) {
                return true;
            }
            RetrogenServerConfig cfg = retrogenConfig != null ? retrogenConfig : RetrogenServerConfig.load();
            return RetrogenStateStore.isNearPlayerPlaced(world.getName(), x, y, z, cfg.getPlayerPlacedExclusionRadius());
        }

        @Override
        public void onPlaced(WorldChunk chunk, String oreId, String packId, int x, int y, int z, int ore, int host) {
            World world = ChunkAccess.getWorld(chunk);
            // Placements in blacklisted worlds are not recorded; the coordinate-only overload
            // above has no such check.
            if (world == null || isWorldBlacklisted(world)) {
                return;
            }
            RetrogenStateStore.recordPlacement(world.getName(), x, y, z, qualifiedOreKey(packId, oreId), ore, host);
        }
    };

    public OreGenLibraryPlugin(JavaPluginInit init) {
        super(init);
    }

    public static OreGenLibraryPlugin getInstance() {
        return INSTANCE;
    }

    /**
     * INSTANCE is assigned before anything else, so code reached during setup can use getInstance.
     * Configs load once here and again on BootEvent. Periodic tasks are scheduled last.
     */
    @Override
    protected void setup() {
        INSTANCE = this;
        LOGGER.atInfo().log("OreGenLibrary v%s starting...", getManifest().getVersion().toString());

        ensurePlayerPlacedTrackerRegistered();

        ProspectorCompass.register(this);

        ensureSelfAssetPackRegistered();

        // No world is available yet, so the reload gets null.
        reloadConfigs(null);

        getEventRegistry().register(BootEvent.class, event -> safeReloadConfigs(null));

        getEventRegistry().registerGlobal(
            EventPriority.LATE,
            ChunkPreLoadProcessEvent.class,
            this::onChunkPreLoad
        );

        // The async registration runs onPlayerConnect inside the future chain and passes the event
        // on unchanged.
        getEventRegistry().registerAsyncGlobal(EventPriority.NORMAL, PlayerConnectEvent.class,
            future -> future.thenApply(event -> {
                onPlayerConnect(event);
                return event;
            }));
        getEventRegistry().registerGlobal(EventPriority.NORMAL, PlayerDisconnectEvent.class,
            this::onPlayerDisconnect);

        getEventRegistry().registerGlobal(EventPriority.LATE, PlayerReadyEvent.class,
            this::onPlayerReady);

        getCommandRegistry().registerCommand(new CustomOreGenCommand(this));
        getCommandRegistry().registerCommand(new MoreOresCommand(this));

        // Zero or negative disables auto-reload; the default is 30 seconds.
        int reloadSeconds = getEnvInt("DRANENIX_RELOAD_SECONDS", 30);
        if (reloadSeconds > 0) {
            // Fixed delay means a slow reload pushes the next one back instead of stacking runs.
            scheduler.scheduleWithFixedDelay(
                    () -> safeReloadConfigs(resolveBestWorldForAsyncTasks()), reloadSeconds, reloadSeconds, TimeUnit.SECONDS);
            LOGGER.atInfo().log("Config auto-reload: every %ds (set DRANENIX_RELOAD_SECONDS=0 to disable)", reloadSeconds);
        } else {
            LOGGER.atInfo().log("Config auto-reload: DISABLED (DRANENIX_RELOAD_SECONDS=0)");
        }

        // Each flush is caught separately, so a failure in one still lets the other run. An
        // exception escaping a ScheduledExecutorService task would cancel all later runs of that
        // task.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                com.dranenix.runtime.TeleportMemory.flushIfDirty();
            } catch (Throwable ignored) {}
            try {
                com.dranenix.runtime.RetrogenStateStore.flushIfDirty();
            } catch (Throwable ignored) {}
        }, 10, 10, TimeUnit.SECONDS);

        scheduler.scheduleAtFixedRate(() -> {
            try {
                tryPromptPendingRetrogenForConnectedPlayers();
            } catch (Throwable ignored) {}
        }, 2, 2, TimeUnit.SECONDS);

        // Starts 1 second in and repeats every 2 seconds, which offsets it from the 2-second
        // prompt task.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                sampleConnectedPlayerVisitedChunks();
            } catch (Throwable ignored) {}
        }, 1, 2, TimeUnit.SECONDS);

        // Defaults to 500 ms and is floored at 50 ms, so a tuned period of 20 becomes 50.
        int sweepPeriodMs = 500;
        try {
            sweepPeriodMs = (immediateSweepTuning != null) ? immediateSweepTuning.periodMs : 500;
        } catch (Throwable ignored) {}
        final int sweepPeriodMsFinal = Math.max(50, sweepPeriodMs);

        // Fixed delay after a 1-second start, so queuing sweeps never overlaps itself.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                processApprovedPendingRetrogenOnLoadedChunks();
            } catch (Throwable ignored) {}
        }, 1000L, sweepPeriodMsFinal, TimeUnit.MILLISECONDS);

        LOGGER.atInfo().log("OreGenLibrary setup complete.");
    }

    /**
     * Returns early when no pending action awaits approval or a prompt lock is held. Otherwise it
     * finds the first connected player who resolves to a world, is not snoozed and can handle the
     * prompt, queues the prompt on that world's thread, and stops. At most one player is prompted
     * per run.
     */
    private void tryPromptPendingRetrogenForConnectedPlayers() {
        RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        if (pending == null || !pending.awaitingApproval) {
            return;
        }

        if (hasActiveRetrogenPromptLock()) {
            return;
        }

        // Refills the eligibility cache only when it is empty, instead of rechecking every player
        // on every run.
        if (promptEligiblePlayerUuids.isEmpty() && !connectedPlayers.isEmpty()) {
            for (PlayerRef pr : connectedPlayers) {
                if (pr == null) {
                    continue;
                }
                refreshPromptEligibility(pr);
            }
        }

        // Prompt only the first eligible player whose world is reachable.
        for (PlayerRef pr : connectedPlayers) {
            if (pr == null) {
                continue;
            }

            try {
                Ref<EntityStore> ref = pr.getReference();
                if (ref == null) {
                    continue;
                }

                Store<EntityStore> store = ref.getStore();
                if (store == null) {
                    continue;
                }

                Object ext = store.getExternalData();
                if (!(ext instanceof EntityStore es)) {
                    continue;
                }

                World world = es.getWorld();
                if (world == null) {
                    continue;
                }

                // A null result falls back to the connected PlayerRef itself.
                PlayerRef promptPlayer = resolvePromptPlayerRef(pr, store, ref);
                if (promptPlayer == null) {
                    promptPlayer = pr;
                }

                // A UUID that cannot be read stays null. That player is then never cached as
                // eligible, but can still be prompted below.
                UUID uuid = null;
                try {
                    uuid = promptPlayer.getUuid();
                } catch (Throwable ignored) {
                    uuid = null;
                }
                // This loop only adds to the cache; it never removes anyone.
                if (uuid != null && !promptEligiblePlayerUuids.contains(uuid)) {
                    if (canHandleRetrogenPrompt(promptPlayer)) {
                        promptEligiblePlayerUuids.add(uuid);
                    }
                }

                if (isRetrogenPromptSnoozed(promptPlayer)) {
                    continue;
                }

                if (!canHandleRetrogenPrompt(promptPlayer)) {
                    continue;
                }

                final PlayerRef finalPromptPlayer = promptPlayer;
                // The store and ref are touched inside the world's own thread.
                world.execute(() -> maybePromptPendingRetrogenWithStore(finalPromptPlayer, store, ref, false));
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * For each connected player, queues a visited-chunk record on that player's world thread. It
     * refreshes pending retrogen targets only when the record reports a change, so the refresh can
     * run once per changed player in the same cycle.
     */
    private void sampleConnectedPlayerVisitedChunks() {
        if (connectedPlayers.isEmpty()) {
            return;
        }

        for (PlayerRef pr : connectedPlayers) {
            if (pr == null) {
                continue;
            }
            try {
                Ref<EntityStore> ref = pr.getReference();
                if (ref == null) {
                    continue;
                }
                Store<EntityStore> store = ref.getStore();
                if (store == null) {
                    continue;
                }
                Object ext = store.getExternalData();
                if (!(ext instanceof EntityStore es)) {
                    continue;
                }
                World world = es.getWorld();
                if (world == null) {
                    continue;
                }

                PlayerRef samplePlayer = resolvePromptPlayerRef(pr, store, ref);
                if (samplePlayer == null) {
                    samplePlayer = pr;
                }
                final PlayerRef finalSamplePlayer = samplePlayer;
                final Ref<EntityStore> sampleRef = ref;
                final Store<EntityStore> sampleStore = store;

                // Captured copies are used because the lambda needs effectively final variables.
                world.execute(() -> {
                    boolean changed = recordVisitedChunksForPlayer(finalSamplePlayer, sampleStore, sampleRef);
                    if (changed) {
                        maybeRefreshPendingRetrogenTargetsFromVisited();
                    }
                });
            } catch (Throwable ignored) {
            }
        }
    }

    /** Worlds with a sweep already queued on their thread, so at most one is pending per world. */
    private final java.util.Set<World> queuedRetrogenSweeps = ConcurrentHashMap.newKeySet();

    /**
     * Collects distinct worlds from the last known world and from each connected player's store;
     * the HashSet removes duplicates. It then queues at most one sweep per world.
     */
    private void processApprovedPendingRetrogenOnLoadedChunks() {
        HashSet<World> worlds = new HashSet<>();
        if (lastKnownWorldRef != null) {
            worlds.add(lastKnownWorldRef);
        }
        if (!connectedPlayers.isEmpty()) {
            for (PlayerRef pr : connectedPlayers) {
                if (pr == null) {
                    continue;
                }
                try {
                    Ref<EntityStore> ref = pr.getReference();
                    if (ref == null) {
                        continue;
                    }
                    Store<EntityStore> store = ref.getStore();
                    if (store == null) {
                        continue;
                    }
                    Object ext = store.getExternalData();
                    if (!(ext instanceof EntityStore es)) {
                        continue;
                    }
                    World w = es.getWorld();
                    if (w != null) {
                        worlds.add(w);
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        for (World w : worlds) {
            if (w == null) {
                continue;
            }
            // add returns false while a sweep for this world is still queued. This stops tasks
            // from piling up when a world thread falls behind the sweep period.
            if (queuedRetrogenSweeps.add(w)) {
                try {
                    w.execute(() -> {
                        try {
                            int attempted = runImmediatePendingRetrogenAttempt(w);
                            // Placeholder cleanup runs only on cycles where the immediate attempt
                            // reported zero or fewer attempts.
                            if (attempted <= 0) {
                                runPassiveUnknownOrePlaceholderCleanup(w);
                            }
                        } finally {
                            queuedRetrogenSweeps.remove(w);
                        }
                    });
                } catch (Throwable ignored) {
                    // If execute itself throws, the task never runs, so the marker is cleared
                    // here; otherwise this world could never be queued again.
                    queuedRetrogenSweeps.remove(w);
                }
            }
        }
    }
}
