/*
 * Plugin entry point that connects ore-generation config, chunk preload handling, player tracking
 * and a retrogen approval flow to the server's events and to one background scheduler thread.
 * setup publishes the singleton, loads configs, registers event handlers and commands, then
 * schedules periodic tasks: config reload, state flushing, retrogen prompting, visited-chunk
 * sampling and sweeps of loaded chunks. The scheduled tasks only collect players and worlds, then
 * pass per-world work to World.execute, so entity-store and chunk access runs on that world's
 * thread. Event threads, world threads and the scheduler all share the concurrent collections and
 * volatile fields below.
 *
 * The rest of the class covers: config validation reports; ore placement on chunk pre-load,
 * inline or deferred to the scheduler; the retrogen approval prompt (join retries, permission
 * checks, applying answers, reporting completion to the initiating player); budgeted sweeps of
 * each world's loaded chunks for pending inject and cleanup work; config reloads that diff
 * per-pack ore snapshots and queue the changes in RetrogenStateStore; and reflection helpers, with
 * per-class hit/miss caches, for save paths, active mod packs and chunk indexes. No sweep pass is
 * synchronized as a whole; reloadConfigs is synchronized so two reloads never interleave. On
 * shutdown, persistent stores are flushed before the scheduler is stopped.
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
import java.lang.reflect.Array;
import java.lang.reflect.Field;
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

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Constants;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.singleplayer.SingleplayerModule;
import com.dranenix.config.ModConfigScanner;
import com.dranenix.model.OreDefinition;
import com.dranenix.model.OreVariant;
import com.dranenix.model.SpawnRule;
import com.dranenix.model.TemplateRule;
import com.dranenix.model.VeinReplaceRule;
import com.dranenix.runtime.BlockIdCache;
import com.dranenix.runtime.OreMultipliers;
import com.dranenix.runtime.OreSnapshot;
import com.dranenix.runtime.PlayerPlacedTrackerSystem;
import com.dranenix.runtime.TeleportMemory;
import com.dranenix.runtime.WorldgenIntrospection;
import com.dranenix.ui.UiUtil;
import com.dranenix.util.PermissionsUtil;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.unimi.dsi.fastutil.longs.LongListIterator;
import org.joml.Vector3d;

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
        String name = world.getName().toLowerCase(Locale.ROOT).replace('_', '-');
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
        if (Constants.SINGLEPLAYER) {
            Path mods = resolveMultiplierSaveMods(world.getSavePath());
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

    /**
     * Checked last by hasRetrogenPromptPermission, after op, singleplayer owner and the configured
     * nodes have all failed.
     */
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
                TeleportMemory.flushIfDirty();
            } catch (Throwable ignored) {}
            try {
                RetrogenStateStore.flushIfDirty();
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
    private final Set<World> queuedRetrogenSweeps = ConcurrentHashMap.newKeySet();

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

    /**
     * Passive recovery: detect unknown ore placeholders in already-loaded chunks near players
     * and restore them using a block scan.
     */
    private boolean runPassiveUnknownOrePlaceholderCleanup(World world) {
        // Each gate returns false, which tells the caller nothing was restored: blacklisted or
        // null world, unreliable detection, no pending ore keys to remove, scan cleanup disabled
        // in config, or no runtime yet.
        if (isWorldBlacklisted(world)) return false;
        if (world == null) return false;
        if (!cleanupDetectionReliable) return false;

        RetrogenStateStore.PendingRetroAction cleanup = RetrogenStateStore.getPendingActionCopy();
        if (cleanup == null || cleanup.autoRemoveOreKeys.isEmpty()) return false;

        // Config gate
        if (retrogenConfig == null || !retrogenConfig.isBlockScanCleanupEnabled()) return false;

        OreGenRuntime rt = runtime;
        if (rt == null) return false;

        // Upper Y bound handed to both the placeholder scan and the restore, so blocks above it
        // are not examined.
        int maxY = retrogenConfig.getRetrogenMaxY();

        // Conservative radius: player chunk + ring1.
        int[][] centerOnly = new int[][]{ {0, 0} };
        // The eight neighbours of the player's chunk, so the two passes cover a 3x3 block of
        // chunks around each player.
        int[][] ringOne = new int[][]{ {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1} };

        // Dedupe chunk candidates across offsets.
        Set<Long> seenCandidates = new HashSet<>();

        // Try center first, then ring.
        if (runPassiveUnknownOrePlaceholderCleanupOffsets(world, rt, maxY, centerOnly, seenCandidates)) return true;
        // Center chunks for every player are tried before any ring chunk; the shared seen set
        // means a chunk already scanned as one player's center is not scanned again as another
        // player's neighbour.
        if (runPassiveUnknownOrePlaceholderCleanupOffsets(world, rt, maxY, ringOne, seenCandidates)) return true;
        return false;
    }

    /**
     * Returns true as soon as one chunk has at least one block restored, so a single call repairs
     * at most one chunk; later chunks wait for the next call.
     */
    private boolean runPassiveUnknownOrePlaceholderCleanupOffsets(World world, OreGenRuntime rt, int maxY, int[][] offsets, Set<Long> seenCandidates) {
        if (world == null || rt == null) return false;
        if (offsets == null || offsets.length == 0) return false;

        // Each player is handled inside its own try, so a failure reading one player's components
        // skips only that player.
        for (PlayerRef pr : connectedPlayers) {
            if (pr == null) continue;
            try {
                Ref<EntityStore> ref = pr.getReference();
                if (ref == null) continue;
                Store<EntityStore> store = ref.getStore();
                if (store == null) continue;

                Object ext = store.getExternalData();
                // Players whose store belongs to a different world are ignored, since only chunks
                // of the given world are scanned.
                if (!(ext instanceof EntityStore es)) continue;
                World pw = es.getWorld();
                // Identity comparison, not equals: the player must be in this exact World
                // instance.
                if (pw == null || pw != world) continue;

                TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) continue;
                Vector3d pos = tc.getPosition();
                if (pos == null) continue;

                // Floor division keeps negative coordinates in the right chunk; for example x = -5
                // gives floor(-0.156) = -1, while a plain int cast would give 0, and x = 70 gives
                // chunk 2.
                int pcx = (int) Math.floor(pos.x / 32.0);
                int pcz = (int) Math.floor(pos.z / 32.0);

                for (int[] off : offsets) {
                    if (off == null || off.length < 2) continue;
                    int cx = pcx + off[0];
                    int cz = pcz + off[1];

                    long ck = RetrogenStateStore.chunkKey(cx, cz);
                    // A chunk key is claimed before the load check, so a chunk that is not loaded
                    // is still not retried for another player in this call.
                    if (seenCandidates != null && !seenCandidates.add(ck)) continue;

                    // Converts the chunk coordinate back to its origin block (chunk 2 becomes
                    // block 64) because the index helper takes block coordinates.
                    long idx = ChunkUtil.indexChunkFromBlock(cx * 32, cz * 32);
                    WorldChunk chunk = getLoadedChunk(world, idx);
                    if (chunk == null) continue;

                    // Scan the chunk for placeholders of removed ores.
                    boolean hasUnknownOrePlaceholders = false;
                    try {
                        // A fresh copy of the pending action is read here rather than reusing the
                        // caller's, so removals cleared meanwhile are honoured; a scan failure
                        // leaves the flag false and the chunk is skipped.
                        RetrogenStateStore.PendingRetroAction pendingCleanup = RetrogenStateStore.getPendingActionCopy();
                        hasUnknownOrePlaceholders = pendingCleanup != null && RetrogenStateStore.chunkHasRemovedOresByBlockScan(
                            world.getName(),
                            chunk,
                            cx,
                            cz,
                            pendingCleanup.autoRemoveOreKeys,
                            maxY,
                            rt::getBlockTypeById
                        );
                    } catch (Throwable ignored) {}

                    // If we found placeholders, attempt a restore.
                    if (hasUnknownOrePlaceholders) {
                        try {
                            RetrogenStateStore.PendingRetroAction pendingCleanup = RetrogenStateStore.getPendingActionCopy();
                            // The pending action is read again before restoring, because it may
                            // have been cleared between the scan and this point; null yields zero
                            // restored.
                            int restored = pendingCleanup == null ? 0 : RetrogenStateStore.restoreRemovedOresByBlockScanInChunk(
                                world.getName(),
                                chunk,
                                cx,
                                cz,
                                pendingCleanup.autoRemoveOreKeys,
                                maxY,
                                rt::getBlockTypeById
                            );
                            if (restored > 0) {
                                LOGGER.atInfo().log("[OreGenLibrary] Restored %d unknown ore placeholder block(s) in loaded chunk %d,%d near player.", restored, cx, cz);
                                // A positive count ends the whole call; a zero count or a thrown
                                // exception moves on to the next offset.
                                return true;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Returns the world last recorded by the worldgen check; otherwise the first connected player
     * with a resolvable world, or null when there is none.
     */
    private World resolveBestWorldForAsyncTasks() {
        try {
            if (lastKnownWorldRef != null) return lastKnownWorldRef;
        } catch (Throwable ignored) {
        }

        // Fall back to a connected player's world.
        if (!connectedPlayers.isEmpty()) {
            // Set iteration order is unspecified, so with players in several worlds any one of
            // them may be returned.
            for (PlayerRef pr : connectedPlayers) {
                if (pr == null) continue;
                try {
                    Ref<EntityStore> ref = pr.getReference();
                    if (ref == null) continue;
                    Store<EntityStore> store = ref.getStore();
                    if (store == null) continue;
                    Object ext = store.getExternalData();
                    if (!(ext instanceof EntityStore es)) continue;
                    World w = es.getWorld();
                    if (w == null) continue;
                    return w;
                } catch (Throwable ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Returns the result of markPlayerVisitedArea, which callers treat as "visited set changed";
     * any missing component or exception yields false.
     */
    private boolean recordVisitedChunksForPlayer(PlayerRef player, Store<EntityStore> store, Ref<EntityStore> ref) {
        if (player == null || store == null || ref == null) return false;
        try {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) return false;
            Vector3d pos = tc.getPosition();
            if (pos == null) return false;

            int cx = (int) Math.floor(pos.x / 32.0);
            int cz = (int) Math.floor(pos.z / 32.0);
            // Fallback world name used when the store does not expose a World, so visits are still
            // recorded under a name.
            String worldName = "world";
            try {
                Object ext = store.getExternalData();
                if (ext instanceof EntityStore es) {
                    World w = es.getWorld();
                    if (w != null) worldName = w.getName();
                }
            } catch (Throwable ignored) {
            }

            // Marks the square of chunks within visitedTrackRadiusChunks of the player's chunk;
            // with the default radius of 2 that is up to 5x5 chunks.
            return RetrogenStateStore.markPlayerVisitedArea(worldName, cx, cz, visitedTrackRadiusChunks);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Called after a visit changed the recorded area; only pending actions that inject ore keys
     * are renormalised, and players are prompted again only while the action still awaits
     * approval.
     */
    private void maybeRefreshPendingRetrogenTargetsFromVisited() {
        RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        if (pending == null) return;

        // Only flows with ore keys to inject need a target refresh.
        if (pending.injectOreKeys == null || pending.injectOreKeys.isEmpty()) return;

        try {
            // A normalisation failure stops here so no prompt is sent for an action that may be
            // half updated.
            normalizePendingRetrogenAction();
        } catch (Throwable ignored) {
            return;
        }

        // Re-read after normalising, since normalisation can change or clear the pending action.
        RetrogenStateStore.PendingRetroAction after = RetrogenStateStore.getPendingActionCopy();
        if (after == null) return;

        // Re-prompt connected players while approval is pending.
        if (after.awaitingApproval) {
            tryPromptPendingRetrogenForConnectedPlayers();
        }
    }

    private void ensurePlayerPlacedTrackerRegistered() {
        try {
            var registry = EntityStore.REGISTRY;
            // The class check keeps a reload from registering a second tracker system in the
            // shared registry.
            if (!registry.hasSystemClass(PlayerPlacedTrackerSystem.class)) {
                registry.registerSystem(new PlayerPlacedTrackerSystem());
            }
        } catch (Throwable ignored) {
            // Best-effort.
        }
    }

    private void ensureSelfAssetPackRegistered() {
        try {
            AssetModule am = AssetModule.get();
            if (am == null) return;

            // The plugin identifier doubles as the asset pack name, which is also how an existing
            // pack is found.
            String packName = String.valueOf(getIdentifier());
            // If pack already exists, skip registering again.
            try {
                // If the lookup itself throws, registration is still attempted instead of giving
                // up.
                if (am.getAssetPack(packName) != null) return;
            } catch (Throwable ignored) {
            }

            Path jarPath = getFile();
            if (jarPath == null) return;

            // AssetModule.registerPack signatures vary across server builds.
            // Prefer registering with a manifest when available, but fall back gracefully.
            String usedSignature = registerPackBestEffort(am, packName, jarPath, getManifest());

            // A null signature means every candidate was skipped or threw, and only a warning is
            // logged.
            if (usedSignature != null) {
                LOGGER.atInfo().log("Registered plugin jar as asset pack: %s (%s) via %s", packName, jarPath, usedSignature);
            } else {
                LOGGER.atWarning().log("Failed to register plugin jar as asset pack (UI will fall back to chat): no compatible registerPack signature");
            }
        } catch (Throwable t) {
            // Best-effort only.
            LOGGER.atWarning().log("Failed to register plugin jar as asset pack (UI will fall back to chat): %s", String.valueOf(t));
        }
    }

    /**
     * Finds registerPack overloads by reflection and calls the first that accepts (String, Path[,
     * manifest[, boolean]]); returns that overload's readable signature, or null when none
     * succeeded.
     */
    private String registerPackBestEffort(AssetModule am, String packName, Path jarPath, Object manifest) {
        List<Method> registerMethods = new ArrayList<>();
        for (Method m : am.getClass().getMethods()) {
            if (!"registerPack".equals(m.getName())) continue;
            registerMethods.add(m);
        }

        // Prefer signatures with more parameters first.
        registerMethods.sort((a, b) -> Integer.compare(b.getParameterCount(), a.getParameterCount()));

        // After the descending sort, a four-parameter overload is tried first, then three, then
        // two; overloads with more than four parameters, or four without a trailing boolean, match
        // no branch and are passed over.
        for (Method m : registerMethods) {
            Class<?>[] p = m.getParameterTypes();
            // The first parameter must be exactly String and the second must be Path or a subtype
            // of it, so the jar path can be passed.
            if (p.length < 2) continue;
            if (p[0] != String.class) continue;
            if (!Path.class.isAssignableFrom(p[1])) continue;

            try {
                if (p.length == 4 && p[3] == boolean.class) {
                    // A non-null manifest must fit the third parameter type; a null manifest is
                    // passed through as null.
                    if (manifest != null && !p[2].isInstance(manifest)) continue;
                    m.invoke(am, packName, jarPath, manifest, true);
                    return methodSignature(m);
                }
                if (p.length == 3) {
                    if (manifest != null && !p[2].isInstance(manifest)) continue;
                    m.invoke(am, packName, jarPath, manifest);
                    return methodSignature(m);
                }
                // The two-parameter form ignores the manifest completely.
                if (p.length == 2) {
                    m.invoke(am, packName, jarPath);
                    return methodSignature(m);
                }
            } catch (Throwable ignored) {
                // Try next signature.
            }
        }
        // Reached when no overload matched or every invocation threw, since each exception moves
        // on to the next candidate.
        return null;
    }

    /**
     * Builds a compact label from simple type names, for example "registerPack(String, Path)",
     * used only in log output.
     */
    private static String methodSignature(Method m) {
        StringBuilder sb = new StringBuilder();
        sb.append(m.getName()).append("(");
        Class<?>[] p = m.getParameterTypes();
        for (int i = 0; i < p.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(p[i].getSimpleName());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Each step has its own try, so a failure flushing one store does not skip the other flush or
     * the scheduler stop; stores are flushed before the executor is stopped.
     */
    protected void shutdown() {
        try {
            // Flush restored-position mappings.
            TeleportMemory.flush();
        } catch (Throwable ignored) {
        }

        try {
            RetrogenStateStore.flush();
        } catch (Throwable ignored) {
        }

        try { scheduler.shutdownNow(); } catch (Exception ignored) {}
        // Cleared last, after the stores have been flushed.
        INSTANCE = null;
    }

    /**
     * Wall-clock timestamp read by shouldDeferImmediateSweepForRecentJoin; both connect and ready
     * events update it.
     */
    private void markPlayerJoinActivity() {
        this.lastPlayerJoinActivityAtMs = System.currentTimeMillis();
    }

    /**
     * True only within joinGraceMs of the last join. With joinGraceMs 3000, a join at time t
     * defers at t+1200 (1200 < 3000) but not at t+3500.
     */
    private boolean shouldDeferImmediateSweepForRecentJoin() {
        final int joinGraceMs;
        try { joinGraceMs = immediateSweepTuning != null ? immediateSweepTuning.joinGraceMs : 0; } catch (Throwable ignored) { return false; }
        // A zero or negative grace disables deferral, and a timestamp of 0 means no join has been
        // seen yet.
        if (joinGraceMs <= 0) return false;
        long lastJoin = this.lastPlayerJoinActivityAtMs;
        if (lastJoin <= 0L) return false;
        long now = System.currentTimeMillis();
        return (now - lastJoin) < joinGraceMs;
    }

    /**
     * Registers the player, runs the one-time startup reload and broadcast, and then performs the
     * same per-world steps as the ready handler; every exception is swallowed so event dispatch
     * continues.
     */
    private void onPlayerConnect(PlayerConnectEvent ev) {
        try {
            PlayerRef pr = ev != null ? ev.getPlayerRef() : null;
            if (pr != null) {
                markPlayerJoinActivity();
                // Removing by UUID first replaces a stale PlayerRef left by an earlier session
                // instead of keeping two entries for one player.
                removeConnectedPlayerByUuid(pr);
                connectedPlayers.add(pr);
                refreshPromptEligibility(pr);
                clearRetrogenPromptSnooze(pr);
            }
            World world = ev != null ? ev.getWorld() : null;

            // Do one-time startup work on the first connect with a known world.
            if (world != null) {
                // Config reload errors are swallowed so the validation broadcast still runs.
                if (didStartupBroadcast.compareAndSet(false, true)) {
                    try { reloadConfigs(world); } catch (Exception ignored) {}
                    broadcastValidationToAllPlayers(world, false);
                }
            }

            // Detect worldgen changes across reinstalls/reloads/rebuilds.
            if (world != null) {
                // Also updates lastKnownWorldRef, which async helpers rely on.
                maybeDetectWorldgenSwapAndBroadcast(world);

                // Best-effort: record visited chunks on the world thread.
                PlayerRef pRef = pr;
                if (pRef != null) {
                    // Component reads go through world.execute so they run on the world thread
                    // rather than the event thread.
                    world.execute(() -> {
                        try {
                            Ref<EntityStore> ref = pRef.getReference();
                            Store<EntityStore> store = ref != null ? ref.getStore() : null;
                            boolean changed = recordVisitedChunksForPlayer(pRef, store, ref);
                            if (changed) maybeRefreshPendingRetrogenTargetsFromVisited();
                        } catch (Throwable ignored) {
                        }
                    });
                }
                // Called even when the player reference is null; the scheduling method is left to
                // handle that.
                scheduleRetrogenPromptOnJoin(world, pr);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Undoes every per-player registration, so nothing about the player survives the session; the
     * snooze is cleared as well.
     */
    private void onPlayerDisconnect(PlayerDisconnectEvent ev) {
        try {
            PlayerRef pr = ev != null ? ev.getPlayerRef() : null;
            if (pr == null) return;
            removeConnectedPlayerByUuid(pr);
            removePromptEligibility(pr);
            clearRetrogenPromptSnooze(pr);
            clearActiveRetrogenPromptPlayerIfSame(pr);
        } catch (Exception ignored) {}
    }

    /**
     * Repeats the connect handler's registration using the PlayerRef component, so whichever event
     * arrives the state ends up the same; the calls are idempotent.
     */
    private void onPlayerReady(PlayerReadyEvent ev) {
        if (ev == null) return;
        try {
            Ref<EntityStore> ref = ev.getPlayerRef();
            if (ref == null) return;
            Store<EntityStore> store = ref.getStore();
            if (store == null) return;

            // The ready event supplies an entity reference, so the PlayerRef is read from the
            // entity's components.
            PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
            if (pr == null) return;

            markPlayerJoinActivity();
            // Remove-then-add leaves one entry per UUID even after the connect handler already
            // added this player.
            removeConnectedPlayerByUuid(pr);
            connectedPlayers.add(pr);
            refreshPromptEligibility(pr);
            clearRetrogenPromptSnooze(pr);

            EntityStore es = null;
            try {
                Object ext = store.getExternalData();
                if (ext instanceof EntityStore) {
                    es = (EntityStore) ext;
                }
            } catch (Throwable ignored) {
            }
            World world = es != null ? es.getWorld() : null;

            // Without a resolvable world, only the player registration above takes effect and no
            // visit recording or prompt is scheduled.
            if (world != null) {
                // Keep world generator identity in sync on join/reload.
                maybeDetectWorldgenSwapAndBroadcast(world);

                // Record visited chunks on the world thread for existing-world retrogen.
                PlayerRef pRef = pr;
                // Runs on the world thread; a recorded change may refresh pending targets and
                // prompt players again.
                world.execute(() -> {
                    try {
                        Ref<EntityStore> pref = pRef.getReference();
                        Store<EntityStore> pstore = pref != null ? pref.getStore() : null;
                        boolean changed = recordVisitedChunksForPlayer(pRef, pstore, pref);
                        if (changed) {
                            maybeRefreshPendingRetrogenTargetsFromVisited();
                        }
                    } catch (Throwable ignored) {
                    }
                });

                scheduleRetrogenPromptOnJoin(world, pr);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes every entry sharing the player's UUID, plus null entries and entries with no UUID;
     * entries whose UUID lookup throws are kept.
     */
    private void removeConnectedPlayerByUuid(PlayerRef player) {
        if (player == null) return;
        UUID target = null;
        try { target = player.getUuid(); } catch (Throwable ignored) {}
        // Without a UUID, falls back to removing by object equality.
        if (target == null) {
            connectedPlayers.remove(player);
            return;
        }
        UUID finalTarget = target;
        connectedPlayers.removeIf(pr -> {
            if (pr == null) return true;
            try {
                UUID id = pr.getUuid();
                return id == null || id.equals(finalTarget);
            } catch (Throwable ignored) {
                // Keeping the entry on error avoids dropping a player the lookup could not
                // identify.
                return false;
            }
        });
    }

    /**
     * Adds or removes the UUID according to canHandleRetrogenPrompt, so a change in capability is
     * applied on each join; players without a UUID are left untouched.
     */
    private void refreshPromptEligibility(PlayerRef player) {
        if (player == null) return;
        UUID uuid = null;
        try { uuid = player.getUuid(); } catch (Throwable ignored) {}
        if (uuid == null) return;
        if (canHandleRetrogenPrompt(player)) {
            promptEligiblePlayerUuids.add(uuid);
        } else {
            promptEligiblePlayerUuids.remove(uuid);
        }
    }

    private void removePromptEligibility(PlayerRef player) {
        if (player == null) return;
        try {
            UUID uuid = player.getUuid();
            if (uuid != null) promptEligiblePlayerUuids.remove(uuid);
        } catch (Throwable ignored) {}
    }

    /**
     * Snooze lasts only for the current session, because both join handlers and disconnect clear
     * it.
     */
    private void markRetrogenPromptSnoozed(PlayerRef player) {
        if (player == null) return;
        try {
            UUID uuid = player.getUuid();
            if (uuid != null) promptSnoozedPlayerUuids.add(uuid);
        } catch (Throwable ignored) {}
    }

    private void clearRetrogenPromptSnooze(PlayerRef player) {
        if (player == null) return;
        try {
            UUID uuid = player.getUuid();
            if (uuid != null) promptSnoozedPlayerUuids.remove(uuid);
        } catch (Throwable ignored) {}
    }

    /**
     * A player without a UUID, or one whose lookup throws, is never treated as snoozed.
     */
    private boolean isRetrogenPromptSnoozed(PlayerRef player) {
        if (player == null) return false;
        try {
            UUID uuid = player.getUuid();
            return uuid != null && promptSnoozedPlayerUuids.contains(uuid);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Broadcasts validation when the world's generator object differs by identity from the last
     * one seen; the first call after load always counts as a change.
     */
    private void maybeDetectWorldgenSwapAndBroadcast(World world) {
        try {
            if (world == null) return;

            // Always refresh a best-effort "current world" reference for background/world-thread helpers.
            lastKnownWorldRef = world;

            // No chunk store or generator leaves the stored identity unchanged, though the world
            // reference is still updated.
            Object gen = world.getChunkStore() != null ? world.getChunkStore().getGenerator() : null;
            if (gen == null) return;

            Object last = lastWorldGenIdentity;
            // The same generator instance means nothing changed since the last check.
            if (last == gen) return;

            // Update identity first to avoid repeated triggers.
            lastWorldGenIdentity = gen;

            // Non-forced, so the per-world limit still applies; a changed generator in an
            // already-announced World instance prints nothing new.
            broadcastValidationToAllPlayers(world, false);
        } catch (Exception ignored) {}
    }

    /**
     * Broadcast current plugin status to all connected players.
     */
    public void broadcastValidationToAllPlayers(World world, boolean force) {
        // Sends the validation lines to every connected player; force skips the once-per-world
        // check but not the two-second duplicate check.
        if (world == null) return;

        // Normal flow: emit at most once per world instance.
        Object worldIdentity = world;
        // Normal calls stop here when this exact World instance has already had its broadcast.
        if (!force && didValidationBroadcastForWorld && lastValidationBroadcastWorldIdentity == worldIdentity) return;

        List<String> lines = buildValidationLines(world);
        if (lines.isEmpty()) return;

        // Dedupe: if the same validation output is emitted again within a short window, skip.
        String joined = String.join("\n", lines);
        // The digest combines the hash of the joined text with the line count, for example
        // "1a2b3c:4" for four lines.
        String digest = Integer.toHexString(joined.hashCode()) + ":" + lines.size();
        long now = System.currentTimeMillis();
        // Identical output is suppressed for 2000 ms: a forced repeat 500 ms later is dropped,
        // while one 2500 ms later is sent again.
        if (!digest.equals(lastValidationBroadcastDigest) || (now - lastValidationBroadcastAtMs) >= 2000L) {
            lastValidationBroadcastDigest = digest;
            lastValidationBroadcastAtMs = now;
        } else {
            return;
        }

        lastValidationBroadcastWorldIdentity = worldIdentity;
        // Forced broadcasts record the world but do not set the flag, so they do not count as the
        // normal per-world broadcast.
        if (!force) {
            didValidationBroadcastForWorld = true;
        }

        // Messages are sent on the world thread with the lines captured now; the player set is
        // read when the task runs, so it reaches whoever is connected at that moment.
        world.execute(() -> {
            for (PlayerRef pr : connectedPlayers) {
                if (pr == null) continue;
                for (String l : lines) {
                    pr.sendMessage(Message.raw(l));
                }
            }
        });
    }

    private List<String> buildValidationLines(World world) {
        final OreConfig config = this.lastConfig;
        if (config == null) {
            // With no config, a single WARN line is returned and no summary line is produced.
            return Collections.singletonList("[OreGenLibrary] WARN: No ore config loaded yet.");
        }

        // Build biome lookup sets
        final Set<String> configuredBiomes = WorldgenIntrospection.getConfiguredBiomeNames(world);
        // Maps each trimmed, lowercased biome name to the first trimmed spelling seen. Because of
        // putIfAbsent, names that differ only in case collapse into one entry. The map's size is
        // what the summary reports as configuredBiomes.
        final Map<String, String> biomeLookup = new LinkedHashMap<>();
        for (String b : configuredBiomes) {
            if (b == null || b.isBlank()) {
                continue;
            }
            biomeLookup.putIfAbsent(b.trim().toLowerCase(Locale.ROOT), b.trim());
        }

        // Counts how many configured biome names contain each underscore-separated lowercase
        // segment. For example, "Zone1_Forest" and "Zone2_Forest" give zone1=1, zone2=1, forest=2.
        // These counts back the generic-token and CamelCase fallbacks for biome includes and
        // excludes.
        final Map<String, Integer> biomeSegmentCounts = new LinkedHashMap<>();
        for (String b : configuredBiomes) {
            if (b == null || b.isBlank()) {
                continue;
            }
            final String bl = b.trim().toLowerCase(Locale.ROOT);
            // split drops trailing empty pieces but keeps leading ones, so "_Forest" gives "" and
            // "forest". The blank check below skips the empty piece.
            for (String s : bl.split("_")) {
                if (s == null || s.isBlank()) {
                    continue;
                }
                biomeSegmentCounts.put(s, biomeSegmentCounts.getOrDefault(s, 0) + 1);
            }
        }

        final List<String> errors = new ArrayList<>();
        final List<String> warns = new ArrayList<>();

        // Include issues collected while loading the config
        try {
            // Loader issues are sorted by their marker text. Lines containing "] ERROR:" become
            // errors and everything else becomes a warning, so unmarked lines are never dropped. A
            // Throwable from getIssues is swallowed, but any lines already added stay in the
            // report.
            final List<String> issues = config.getIssues();
            if (issues != null) {
                for (String line : issues) {
                    if (line == null || line.isBlank()) {
                        continue;
                    }
                    final String l = line.trim();
                    if (l.contains("] ERROR:")) {
                        errors.add(l);
                    } else if (l.contains("] WARN:") || l.contains("] WARNING:")) {
                        warns.add(l);
                    } else {
                        // Unknown severity: keep it visible as a warning.
                        warns.add(l);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Ore + template validation
        final Map<String, String> oreBlockOwner = new LinkedHashMap<>();
        final Set<String> knownOreBlocksLower = new HashSet<>();
        final BlockIdCache idCache = new BlockIdCache();

        // Template anchors are built as "Ore_" + base + "_" + suffix, so base "Copper" is probed
        // as Ore_Copper_Stone, Ore_Copper_Basalt and so on.
        final String[] hostSuffixes = new String[]{"Stone", "Basalt", "Sandstone", "Shale", "Slate", "Volcanic", "Magma"};

        for (OreDefinition def : config.getOres()) {
            if (def == null || def.getId() == null) {
                continue;
            }
            final String oreId = def.getId();

            // Spawn validation
            for (SpawnRule sr : def.getSpawns()) {
                if (sr == null) {
                    continue;
                }

                // Spawn chance sanity
                try {
                    // A value of exactly 1.0 is allowed, and a NaN value fails both comparisons,
                    // so it produces no warning. Between 1 and 100 the value is treated as a
                    // percent in the hint. For example, 5 gives rawStr "5.00", fractionStr "0.05" and
                    // pctStr "5", which yields " (5% = 0.05, not 5.00)". Above 100 only the
                    // generic hint is used.
                    final double rawChance = sr.getChancePerChunkRaw();
                    if (rawChance > 1.0) {
                        final String rawStr = String.format(Locale.ROOT, "%.2f", rawChance);
                        String hint = "";
                        if (rawChance <= 100.0) {
                            final double fraction = rawChance / 100.0;
                            // Formats to six decimals and then strips trailing zeros and a
                            // dangling dot. For example, 12.5 / 100 gives "0.125000", then
                            // "0.125", and 100 / 100 gives "1.000000", then "1.", then "1".
                            final String fractionStr = String.format(Locale.ROOT, "%.6f", fraction)
                                    .replaceAll("0+$", "")
                                    .replaceAll("\\.$", "");
                            // A value within 1e-9 of a whole number is printed without decimals,
                            // such as "25". Otherwise the two-decimal raw string is reused, such
                            // as "12.50".
                            final String pctStr = (Math.abs(rawChance - Math.rint(rawChance)) < 1.0e-9)
                                    ? String.valueOf((long) Math.rint(rawChance))
                                    : rawStr;
                            hint = " (" + pctStr + "% = " + fractionStr + ", not " + rawStr + ")";
                        } else {
                            hint = " (percent must be divided by 100; 100% = 1.0)";
                        }
                        warns.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' has chancePerChunk=" + rawChance
                                + ". This value must be between 0.0 and 1.0 (100% = 1.0)"
                                + hint
                                + ". The value will be clamped to 1.0.");
                    } else if (rawChance < 0.0) {
                        warns.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' has chancePerChunk=" + rawChance
                                + ". This value must be between 0.0 and 1.0. The value will be clamped to 0.0.");
                    }
                } catch (Throwable ignored) {
                }

                // Variant host check
                for (OreVariant v : sr.getVariants()) {
                    if (v == null) {
                        continue;
                    }
                    // A variant counts as having hosts only if at least one entry is non-null and
                    // non-blank. A list holding only blanks is treated like no list and reported
                    // as an error.
                    final List<String> hosts = v.getHosts();
                    boolean any = false;
                    if (hosts != null) {
                        for (String h : hosts) {
                            if (h != null && !h.trim().isEmpty()) {
                                any = true;
                                break;
                            }
                        }
                    }
                    if (!any) {
                        errors.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' spawn '" + safe(sr.getName()) + "' has a <Variant oreBlock=\""
                                + safe(v.getOreBlock()) + "\"> with no <Host> entries. Host blocks are REQUIRED. This variant will be skipped.");
                    }
                }

                // Biome include/exclude warnings
                for (String inc : sr.getBiomeIncludes()) {
                    if (inc == null || inc.isBlank()) {
                        continue;
                    }
                    // An include is accepted by the first of three tests that passes. First, its
                    // lowercase form is an exact configured biome name. Second, the result of
                    // normalizeGenericBiomeToken is a known segment. Third, every CamelCase
                    // segment is a known segment. Only when all three fail is an error added.
                    final String key = inc.trim().toLowerCase(Locale.ROOT);
                    if (biomeLookup.containsKey(key)) {
                        continue;
                    }

                    final String tok = normalizeGenericBiomeToken(inc);
                    if (!tok.isBlank()) {
                        final int count = biomeSegmentCounts.getOrDefault(tok, 0);
                        if (count > 0) {
                            continue;
                        }
                    }

                    // CamelCase fallback: split into segments and verify all segments exist.
                    final String[] camel = splitCamelBiomeSegments(inc);
                    // The CamelCase fallback applies only when the split yields more than one
                    // segment. Each segment only needs to appear in some configured biome, not all
                    // of them in the same biome.
                    if (camel.length > 1) {
                        boolean all = true;
                        for (String t : camel) {
                            if (t == null || t.isBlank()) {
                                all = false;
                                break;
                            }
                            final int count = biomeSegmentCounts.getOrDefault(t, 0);
                            if (count <= 0) {
                                all = false;
                                break;
                            }
                        }
                        if (all) {
                            continue;
                        }
                    }

                    // An unresolved include is an error. The matching cases for excludes and
                    // prefixes below are only warnings.
                    errors.add("[OreGenLibrary] ERROR: Unable to inject ore '" + oreId + "' spawn '" + safe(sr.getName())
                            + "' into biome '" + inc + "' because it is not found in the configured biome list.");
                }
                for (String p : sr.getBiomePrefixIncludes()) {
                    if (p == null || p.isBlank()) {
                        continue;
                    }
                    // Prefixes are compared case-insensitively against the lowercase keys of
                    // biomeLookup. When no biomes are configured, every non-blank prefix triggers
                    // the warning.
                    final String pl = p.trim().toLowerCase(Locale.ROOT);
                    boolean any = false;
                    for (String bKey : biomeLookup.keySet()) {
                        if (bKey.startsWith(pl)) {
                            any = true;
                            break;
                        }
                    }
                    if (!any) {
                        warns.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' has BiomePrefix include='" + p + "' but no configured biome starts with that prefix.");
                    }
                }
                for (String ex : sr.getBiomeExcludes()) {
                    if (ex == null || ex.isBlank()) {
                        continue;
                    }
                    // Excludes use only the exact-name and generic-token tests, with no CamelCase
                    // fallback, so an exclude written in CamelCase can warn where the same include
                    // would pass.
                    final String key = ex.trim().toLowerCase(Locale.ROOT);
                    if (biomeLookup.containsKey(key)) {
                        continue;
                    }

                    final String tok = normalizeGenericBiomeToken(ex);
                    if (!tok.isBlank()) {
                        final int count = biomeSegmentCounts.getOrDefault(tok, 0);
                        if (count > 0) {
                            continue;
                        }
                    }

                    warns.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                            + "' has Biome exclude='" + ex + "' that is not in the configured biome list (check spelling).");
                }
                for (String p : sr.getBiomePrefixExcludes()) {
                    if (p == null || p.isBlank()) {
                        continue;
                    }
                    final String pl = p.trim().toLowerCase(Locale.ROOT);
                    boolean any = false;
                    for (String bKey : biomeLookup.keySet()) {
                        if (bKey.startsWith(pl)) {
                            any = true;
                            break;
                        }
                    }
                    if (!any) {
                        warns.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' has BiomePrefix exclude='" + p + "' but no configured biome starts with that prefix (check spelling).");
                    }
                }

                // Variant oreBlock resolvability + uniqueness warning
                for (OreVariant v : sr.getVariants()) {
                    if (v == null) continue;
                    final String oreBlock = v.getOreBlock();
                    if (oreBlock == null || oreBlock.isBlank()) {
                        continue;
                    }
                    // The ore block is recorded as known before it is resolved. This lets
                    // VeinReplace rules below accept ids defined in this config even when they are
                    // not resolvable as block types.
                    knownOreBlocksLower.add(oreBlock.trim().toLowerCase(Locale.ROOT));
                    final String k = oreBlock.trim().toLowerCase(Locale.ROOT);
                    try {
                        // Integer.MIN_VALUE marks an id that the cache could not resolve. If the
                        // lookup throws, the Throwable is swallowed and no message is added for
                        // this ore block.
                        final int oreBlockId = idCache.getId(oreBlock.trim());
                        if (oreBlockId == Integer.MIN_VALUE) {
                            errors.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                    + "' references oreBlock '" + oreBlock + "' but it is not resolvable as a BlockType."
                                    + " (Often this means the block failed asset validation or the id is misspelled.)");
                        }
                    } catch (Throwable ignored) {
                    }

                    // Host block resolvability (best-effort warning)
                    try {
                        // Unresolvable hosts only produce warnings, while a variant with no hosts
                        // at all was already reported as an error above.
                        final List<String> hosts = v.getHosts();
                        if (hosts != null) {
                            for (String hb : hosts) {
                                if (hb == null || hb.trim().isEmpty()) {
                                    continue;
                                }
                                final int hostId = idCache.getId(hb.trim());
                                if (hostId == Integer.MIN_VALUE) {
                                    warns.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                            + "' variant oreBlock '" + oreBlock + "' has Host '" + hb
                                            + "' but it is not a resolvable BlockType (check spelling).");
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // putIfAbsent returns the first ore that used this ore block, and the
                    // comparison is case-insensitive. An ore reusing its own ore block across
                    // spawns is not reported. With three ores sharing one block, the second and
                    // third each warn against the first.
                    final String owner = oreBlockOwner.putIfAbsent(k, oreId);
                    if (owner != null && !owner.equalsIgnoreCase(oreId)) {
                        warns.add("[OreGenLibrary] WARN: oreBlock id '" + oreBlock + "' is used by multiple <Ore> defs ('" + owner + "' and '" + oreId + "')."
                                + " /cog tp will be ambiguous.");
                    }
                }
            }

            // Template validation
            final TemplateRule tr = def.getTemplate();
            if (tr != null) {
                final String base = tr.getBase();
                if (base == null || base.isBlank()) {
                    errors.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' has <Template> but missing base=\"...\".");
                } else {
                    // Anchor preflight
                    int anchors = 0;
                    // At least one of the seven suffixed anchor names must resolve. These lookups
                    // are not wrapped in a try, so an exception from getId here leaves this
                    // method.
                    for (String suf : hostSuffixes) {
                        final String bn = "Ore_" + base + "_" + suf;
                        int id = idCache.getId(bn);
                        if (id != Integer.MIN_VALUE) {
                            anchors++;
                        }
                    }
                    if (anchors == 0) {
                        errors.add("[OreGenLibrary] ERROR: Template for ore '" + oreId + "' base='" + base + "' could not resolve any anchor blocks (Ore_"
                                + base + "_Stone, Ore_" + base + "_Basalt, ...). Template injection will be skipped.");
                    }
                }
                // Template variants only contribute their ore blocks to the known set. Their hosts
                // and resolvability are not checked in this method.
                if (tr.getVariants() == null || tr.getVariants().isEmpty()) {
                    errors.add("[OreGenLibrary] ERROR: Template for ore '" + oreId + "' has no <Variant> entries. Template injection will be skipped.");
                } else {
                    for (OreVariant v : tr.getVariants()) {
                        if (v == null) {
                            continue;
                        }
                        final String oreBlock = v.getOreBlock();
                        if (oreBlock != null && !oreBlock.isBlank()) {
                            knownOreBlocksLower.add(oreBlock.trim().toLowerCase(Locale.ROOT));
                        }
                    }
                }
            }
        }

        // VeinReplace validation (best-effort)
        int veinReplaceCount = 0;
        // The cap defaults to 4096 and can be overridden by an environment variable. An unparsable
        // value throws before assignment, which keeps the default, and a value of zero or less
        // becomes 1.
        int hardMaxVeinSize = 4096;
        try {
            final String v = System.getenv("DRANENIX_VEIN_REPLACE_HARD_MAX_VEIN_SIZE");
            if (v != null && !v.trim().isEmpty()) {
                hardMaxVeinSize = Integer.parseInt(v.trim());
            }
        } catch (Throwable ignored) {
        }
        hardMaxVeinSize = Math.max(1, hardMaxVeinSize);

        for (VeinReplaceRule vr : config.getVeinReplaces()) {
            // Disabled rules are skipped entirely and are not included in veinReplaceCount.
            if (vr == null || !vr.isEnabled()) {
                continue;
            }
            veinReplaceCount++;
            final String rn = vr.getName() == null || vr.getName().isBlank() ? "(unnamed)" : vr.getName().trim();
            final String host = vr.getHostOre() == null ? "" : vr.getHostOre().trim();
            final String repl = vr.getReplaceWith() == null ? "" : vr.getReplaceWith().trim();

            try {
                final double rawChance = vr.getChanceRaw();
                // This uses the same percent hint as the spawn chance check above. For example, 50
                // gives " (50% = 0.5, not 50.00)".
                if (rawChance > 1.0) {
                    final String rawStr = String.format(Locale.ROOT, "%.2f", rawChance);
                    String hint = "";
                    if (rawChance <= 100.0) {
                        final double fraction = rawChance / 100.0;
                        final String fractionStr = String.format(Locale.ROOT, "%.6f", fraction)
                                .replaceAll("0+$", "")
                                .replaceAll("\\.$", "");
                        final String pctStr = (Math.abs(rawChance - Math.rint(rawChance)) < 1.0e-9)
                                ? String.valueOf((long) Math.rint(rawChance))
                                : rawStr;
                        hint = " (" + pctStr + "% = " + fractionStr + ", not " + rawStr + ")";
                    } else {
                        hint = " (percent must be divided by 100; 100% = 1.0)";
                    }
                    warns.add("[OreGenLibrary] WARN: VeinReplace '" + rn + "' has chance=" + rawChance
                            + ". This value must be between 0.0 and 1.0 (100% = 1.0)"
                            + hint
                            + ". The value will be clamped to 1.0.");
                } else if (rawChance < 0.0) {
                    warns.add("[OreGenLibrary] WARN: VeinReplace '" + rn + "' has chance=" + rawChance
                            + ". This value must be between 0.0 and 1.0. The value will be clamped to 0.0.");
                }
            } catch (Throwable ignored) {
            }

            try {
                final int mv = vr.getMaxVeinSize();
                // Only a value strictly above the cap warns, and only a warning is added here.
                if (mv > hardMaxVeinSize) {
                    warns.add("[OreGenLibrary] WARN: VeinReplace '" + rn + "' maxVeinSize=" + mv
                            + " exceeds hard cap " + hardMaxVeinSize + " (DRANENIX_VEIN_REPLACE_HARD_MAX_VEIN_SIZE). It will be clamped.");
                }
            } catch (Throwable ignored) {
            }

            try {
                final int hostId = idCache.getId(host);
                // A host passes if it resolves as a block type or matches an ore block collected
                // from the ore loop. This is why the VeinReplace loop must run after that loop.
                if (hostId == Integer.MIN_VALUE && !knownOreBlocksLower.contains(host.toLowerCase(Locale.ROOT))) {
                    warns.add("[OreGenLibrary] WARN: VeinReplace '" + rn + "' hostOre='" + host + "' could not be resolved as a BlockType. This rule will be skipped.");
                }
                final int replId = idCache.getId(repl);
                // The replacement is held to a stricter test than the host. It needs both a
                // resolved id and a non-null type; otherwise it must be a known ore block from the
                // config.
                if (replId == Integer.MIN_VALUE || idCache.getType(repl) == null) {
                    // If it's not a runtime BlockType, it must be a known oreBlock id from the config.
                    if (!knownOreBlocksLower.contains(repl.toLowerCase(Locale.ROOT))) {
                        warns.add("[OreGenLibrary] WARN: VeinReplace '" + rn + "' replaceWith='" + repl + "' could not be resolved as a BlockType. This rule will be skipped.");
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // oreCount is the raw list size, so it includes null entries and entries without an id
        // that the checks above skipped. templateCount counts only non-null definitions that have
        // a template.
        final int oreCount = config.getOres().size();
        int templateCount = 0;
        for (OreDefinition d : config.getOres()) {
            if (d != null && d.getTemplate() != null) {
                templateCount++;
            }
        }

        final ArrayList<String> lines = new ArrayList<>();
        lines.add("[OreGenLibrary] Validation: ores=" + oreCount + ", templates=" + templateCount
                + ", veinReplaces=" + veinReplaceCount + ", configuredBiomes=" + biomeLookup.size() + ".");
        // Errors are listed before warnings, and each group keeps the order in which it was
        // collected.
        for (String e : errors) {
            lines.add(e);
        }
        for (String w : warns) {
            lines.add(w);
        }
        if (errors.isEmpty() && warns.isEmpty()) {
            lines.add("[OreGenLibrary] OK: No validation issues detected.");
        } else {
            lines.add("[OreGenLibrary] Tip: Use /cog listbiomes and /cog listknownbiomes (UI) + /cog guide for troubleshooting.");
        }
        return lines;
    }

    private static String safe(String s) {
        // A non-blank name is returned as given, without trimming.
        return (s == null || s.isBlank()) ? "(unnamed)" : s;
    }

    /**
     * Without a world, this method skips biome, block-id, anchor and duplicate checks. Loader
     * issues are copied trimmed and unclassified. Chance warnings carry no percent hint, and it
     * adds a host check for template variants that buildValidationLines does not make. There is no
     * summary line, so the list is empty when the config is null or nothing is found.
     */
    private List<String> buildConfigOnlyIssueLines(OreConfig config) {
        if (config == null) {
            // A null config yields an empty list rather than a warning line, unlike
            // buildValidationLines.
            return Collections.emptyList();
        }
        final ArrayList<String> out = new ArrayList<>();

        // Issues collected while loading the config
        try {
            // A Throwable from getIssues is swallowed, so the ore checks below still run.
            final List<String> issues = config.getIssues();
            if (issues != null) {
                for (String line : issues) {
                    if (line != null && !line.isBlank()) {
                        out.add(line.trim());
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        for (OreDefinition def : config.getOres()) {
            if (def == null || def.getId() == null) {
                continue;
            }
            final String oreId = def.getId();

            for (SpawnRule sr : def.getSpawns()) {
                if (sr == null) {
                    continue;
                }
                // Spawn chance
                try {
                    // Only values outside 0.0..1.0 are reported, so exactly 1.0 and NaN pass
                    // silently here too.
                    final double rawChance = sr.getChancePerChunkRaw();
                    if (rawChance > 1.0) {
                        out.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' has chancePerChunk=" + rawChance
                                + " (expected 0.0..1.0, where 1.0 = 100%).");
                    } else if (rawChance < 0.0) {
                        out.add("[OreGenLibrary] WARN: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' has chancePerChunk=" + rawChance + " (expected 0.0..1.0).");
                    }
                } catch (Throwable ignored) {
                }

                // Variant hosts
                for (OreVariant v : sr.getVariants()) {
                    if (v == null) continue;
                    final List<String> hosts = v.getHosts();
                    boolean any = false;
                    if (hosts != null) {
                        for (String h : hosts) {
                            if (h != null && !h.trim().isEmpty()) { any = true; break; }
                        }
                    }
                    if (!any) {
                        out.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' spawn '" + safe(sr.getName())
                                + "' variant oreBlock='" + safe(v.getOreBlock()) + "' is missing <Host> blocks (required).");
                    }
                }
            }

            final TemplateRule tr = def.getTemplate();
            if (tr != null) {
                // The template base is checked only for presence; no anchor lookup is made here.
                if (tr.getBase() == null || tr.getBase().isBlank()) {
                    out.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' has <Template> but is missing base=\"...\".");
                }
                if (tr.getVariants() == null || tr.getVariants().isEmpty()) {
                    out.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' has <Template> but no <Variant> entries.");
                } else {
                    // Template variants are held to the same non-blank host rule as spawn
                    // variants.
                    for (OreVariant v : tr.getVariants()) {
                        if (v == null) continue;
                        final List<String> hosts = v.getHosts();
                        boolean any = false;
                        if (hosts != null) {
                            for (String h : hosts) {
                                if (h != null && !h.trim().isEmpty()) { any = true; break; }
                            }
                        }
                        if (!any) {
                            out.add("[OreGenLibrary] ERROR: Ore '" + oreId + "' template variant oreBlock='" + safe(v.getOreBlock()) + "' is missing <Host> blocks (required).");
                        }
                    }
                }
            }
        }

        return out;
    }

    /**
     * The digest has the form hexHash:oreCount:sourceCount. Because it rests on a 32-bit
     * String.hashCode, equal digests do not prove equal configs, but a change in ids, sources or
     * label almost always changes it.
     */
    private static String computeConfigLoadDigest(OreConfig config, String scanLabel) {
        if (config == null) {
            // A null config still yields a distinct value per scan label.
            return "null:" + scanLabel;
        }
        final List<String> oreIds = new ArrayList<>();
        for (OreDefinition od : config.getOres()) {
            // Definitions that are null or have no id are left out of both the hash and the count.
            if (od == null || od.getId() == null) continue;
            oreIds.add(od.getId());
        }
        // Sorting makes the digest independent of the order of ores and source files; duplicate
        // ids are kept and do count.
        Collections.sort(oreIds);

        final List<String> sources = new ArrayList<>(config.getSourceFiles());
        Collections.sort(sources);

        // The "||" separators keep the three parts apart. For example, ore ids "a" and "b" with no
        // sources and label L join to "a,b||||L".
        final String joined = String.join(",", oreIds) + "||" + String.join(",", sources) + "||" + scanLabel;
        // 32-bit hash as hex + counts for quick visual cueing.
        return Integer.toHexString(joined.hashCode()) + ":" + oreIds.size() + ":" + sources.size();
    }

    /**
     * Reduces a biome label to one lowercase word: null, blank or any underscore gives an empty
     * string; for example "Zone1 Forests" becomes "zone1 forests", then "forests", then "forest".
     */
    private static String normalizeGenericBiomeToken(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isBlank()) {
            return "";
        }
        if (s.indexOf('_') >= 0) {
            return "";
        }

        // Keep only the trailing run of letters
        Matcher m = Pattern.compile("([a-z]+)\\s*$").matcher(s);
        if (m.find()) {
            s = m.group(1);
        }

        // Correct a known misspelling
        if (s.equals("tempreate")) {
            s = "temperate";
        }

        // Reduce plural forms to singular
        switch (s) {
            case "mountains" -> s = "mountain";
            case "forests" -> s = "forest";
            case "lakes" -> s = "lake";
            case "beaches" -> s = "beach";
            case "trenches" -> s = "trench";
        }

        return s;
    }

    /**
     * Splits a label into lowercase words at non-letters and at lower-to-upper case changes, e.g.
     * "Zone1Forest" gives ["zone", "forest"]; null, blank, underscored or single-word input gives
     * an empty array.
     */
    private static String[] splitCamelBiomeSegments(String raw) {
        if (raw == null) {
            return new String[0];
        }
        String s = raw.trim();
        if (s.isBlank()) {
            return new String[0];
        }
        if (s.indexOf('_') >= 0) {
            return new String[0];
        }

        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char prev = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetter(c)) {
                if (cur.length() > 0) {
                    out.add(cur.toString().toLowerCase(Locale.ROOT));
                    cur.setLength(0);
                }
                prev = 0;
                continue;
            }
            // A split needs a lowercase letter before the capital, so an uppercase run such as
            // "ABCDef" stays one word, "abcdef", and the method returns an empty array.
            if (cur.length() > 0 && Character.isUpperCase(c) && Character.isLowerCase(prev)) {
                out.add(cur.toString().toLowerCase(Locale.ROOT));
                cur.setLength(0);
            }
            cur.append(c);
            prev = c;
        }
        if (cur.length() > 0) {
            out.add(cur.toString().toLowerCase(Locale.ROOT));
        }

        // A single segment is reported the same way as rejected input, so callers only get arrays
        // of two or more words.
        if (out.size() <= 1) {
            return new String[0];
        }
        return out.toArray(new String[0]);
    }

    private void onChunkPreLoad(ChunkPreLoadProcessEvent event) {
        // Blacklisted worlds are skipped before setup, so the save directory comes from the first
        // event of a world that is not blacklisted.
        if (event == null || event.getChunk() == null || isWorldBlacklisted(event.getWorld())) {
            return;
        }
        // compareAndSet lets only one event configure the store; the reload runs on the scheduler,
        // so runtime may still be null for chunks handled meanwhile.
        if (stateConfiguredFromWorld.compareAndSet(false, true)) {
            World world = event.getWorld();
            RetrogenStateStore.configureSaveDirectory(world.getSavePath(), world.getName());
            scheduler.execute(() -> safeReloadConfigs(world));
        }
        ChunkAccess.duringPreLoad(
                event.getWorld(),
                event.getChunk(),
                event.getHolder(),
                () -> processChunkPreLoad(event));
    }

    private void processChunkPreLoad(ChunkPreLoadProcessEvent event) {
        if (event == null) {
            return;
        }
        WorldChunk chunk = event.getChunk();
        if (chunk == null) {
            return;
        }

        boolean newlyGenerated = event.isNewlyGenerated();

        // When the world can't be read, the name "world" is used both for ore-key lookup and for
        // the RetrogenStateStore records.
        World world = null;
        try {
            world = ChunkAccess.getWorld(chunk);
        } catch (Throwable ignored) {
            world = null;
        }
        if (world != null) {
            lastKnownWorldRef = world;
        }
        final String worldName = (world != null) ? world.getName() : "world";

        // Probe the save name at most every five seconds; remember it if it has a mods directory.
        try {
            long now = System.currentTimeMillis();
            if (now - lastSaveNameProbeAtMs > 5000L) {
                lastSaveNameProbeAtMs = now;
                Object w;
                try {
                    w = ChunkAccess.getWorld(chunk);
                } catch (Throwable ignored) {
                    w = null;
                }
                if (w != null) {
                    String saveName = tryResolveSaveNameFromWorld(w);
                    if (saveName != null && !saveName.isBlank()) {
                        // A name is kept only if it resolves to a mods directory, so a failed or
                        // unresolved probe leaves the earlier name in place.
                        if (ModConfigScanner.resolveSaveModsDirectoryByName(saveName) != null) {
                            lastKnownSaveName = saveName;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Newly generated chunks get the generation pass below; chunks loaded from disk get their
        // pending retrogen work.
        if (!deferChunkPreloadWork) {
            OreGenRuntime rt = runtime;
            if (rt == null) {
                return;
            }
            if (newlyGenerated) {
                boolean processed = rt.processNewChunk(chunk, scheduler);
                if (processed) {
                    // The chunk is recorded as injected with its processed ore keys only when
                    // processNewChunk reports success and the world has qualified keys; later
                    // retrogen then sees those keys as done.
                    Set<String> keysForWorld = rt.getAllQualifiedOreKeysSnapshotForWorld(worldName);
                    if (!keysForWorld.isEmpty()) {
                        RetrogenStateStore.markChunkInjected(worldName, chunk.getX(), chunk.getZ());
                        RetrogenStateStore.markChunkOresProcessed(worldName, chunk.getX(), chunk.getZ(), keysForWorld);
                    }
                }
            } else {
                processPendingRetrogenChunk(chunk);
            }
            return;
        }

        // If getIndex throws, x fills the high 32 bits and z's low 32 bits are XORed in, e.g. x=1,
        // z=-1 gives 0x1FFFFFFFF.
        long idx;
        try {
            idx = chunk.getIndex();
        } catch (Throwable t) {
            // Pack the chunk coordinates into an index when the chunk cannot report one
            idx = (((long) chunk.getX()) << 32) ^ (((long) chunk.getZ()) & 0xFFFFFFFFL);
        }

        ChunkWorkKey key = new ChunkWorkKey(world, idx);
        // add returns false when this chunk already has a job outstanding, so a second event for
        // it is dropped.
        if (!deferredChunkWork.add(key)) {
            return;
        }

        try {
            // Pins the chunk until the deferred job ends; each exit below removes the key and then
            // releases this pin.
            chunk.addKeepLoaded();
        } catch (Throwable ignored) {
        }

        try {
            World wExecTmp = null;
            try {
                wExecTmp = ChunkAccess.getWorld(chunk);
            } catch (Throwable ignored) {
            }
            final World wExec = wExecTmp;
            final long idxFinal = idx;
            final WorldChunk chunkFinal = chunk;
            final boolean newlyFinal = newlyGenerated;
            // The scheduler thread asks for the chunk load, and thenRunAsync uses the world as the
            // executor, so the generation itself runs on the world's thread after the load
            // completes.
            scheduler.execute(() -> {
                try {
                    if (wExec != null) {
                        ChunkAccess.loadChunk(wExec, idxFinal).thenRunAsync(
                                () -> runDeferredChunkWork(chunkFinal, idxFinal, newlyFinal, key),
                                wExec).exceptionally(error -> {
                                    // A failed load releases the key and the pin so the chunk can
                                    // be queued again later.
                                    deferredChunkWork.remove(key);
                                    chunkFinal.removeKeepLoaded();
                                    LOGGER.atWarning().withCause(error).log(
                                            "Could not load chunk for deferred ore generation");
                                    return null;
                                });
                    } else {
                        // With no world reference the job runs directly on the scheduler thread.
                        runDeferredChunkWork(chunkFinal, idxFinal, newlyFinal, key);
                    }
                } catch (Throwable ignored) {
                    deferredChunkWork.remove(key);
                    try {
                        chunkFinal.removeKeepLoaded();
                    } catch (Throwable ignored2) {
                    }
                }
            });
        } catch (Throwable t) {
            // Reached when the job can't be submitted, for example if the scheduler has been shut
            // down; the chunk is released here because no job will release it.
            deferredChunkWork.remove(key);
            try {
                chunk.removeKeepLoaded();
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * The finally block releases the key and the pin on every exit, including early returns for a
     * blacklisted world or a null runtime; all errors are swallowed.
     */
    private void runDeferredChunkWork(WorldChunk chunk, long chunkIndex, boolean newlyGenerated, ChunkWorkKey key) {
        try {
            if (isWorldBlacklisted(ChunkAccess.getWorld(chunk))) {
                return;
            }
            OreGenRuntime rt = runtime;
            if (rt == null) {
                return;
            }
            String worldName = "world";
            try {
                World w = ChunkAccess.getWorld(chunk);
                if (w != null) {
                    worldName = w.getName();
                }
            } catch (Throwable ignored) {
            }
            if (newlyGenerated) {
                boolean processed = rt.processNewChunk(chunk, scheduler);
                if (processed) {
                    Set<String> keysForWorld = rt.getAllQualifiedOreKeysSnapshotForWorld(worldName);
                    if (!keysForWorld.isEmpty()) {
                        RetrogenStateStore.markChunkInjected(worldName, chunk.getX(), chunk.getZ());
                        RetrogenStateStore.markChunkOresProcessed(worldName, chunk.getX(), chunk.getZ(), keysForWorld);
                    }
                }
            } else {
                processPendingRetrogenChunk(chunk);
            }
        } catch (Throwable ignored) {
        } finally {
            deferredChunkWork.remove(key);
            try {
                chunk.removeKeepLoaded();
            } catch (Throwable ignored) {
            }
        }
    }

    private boolean processPendingRetrogenChunk(WorldChunk chunk) {
        // Passes false, so the block-scan check for removed ores is never forced from this
        // overload.
        return processPendingRetrogenChunk(chunk, false);
    }

    /**
     * Returns true only when both the inject and auto-remove work for this chunk finished; it
     * returns false when there is nothing to do, when approval is awaited, when sections are still
     * loading, or when the work is only partly done.
     */
    private boolean processPendingRetrogenChunk(WorldChunk chunk, boolean forceAutoRemoveForVisibleChunk) {
        if (chunk == null || !cleanupDetectionReliable || isWorldBlacklisted(ChunkAccess.getWorld(chunk))) {
            return false;
        }
        OreGenRuntime rt = runtime;
        if (rt == null) {
            return false;
        }
        RetrogenStateStore.PendingActionView pending = RetrogenStateStore.getPendingActionView();
        if (pending == null) {
            return false;
        }

        String worldName = "world";
        try {
            World w = ChunkAccess.getWorld(chunk);
            if (w != null) {
                worldName = w.getName();
            }
        } catch (Throwable ignored) {
        }

        // worldKey indexes the pending per-world maps, while worldName keys the per-chunk records
        // in the store.
        String worldKey = resolvePendingWorldKey(pending, worldName);
        int cx = chunk.getX();
        int cz = chunk.getZ();
        long ck = RetrogenStateStore.chunkKey(cx, cz);

        Set<Long> targetSet = pending.targetChunks != null ? pending.targetChunks.get(worldKey) : null;
        boolean hasInjectWork = targetSet != null && targetSet.contains(ck);

        Set<Long> removeSet = pending.autoRemoveChunks != null ? pending.autoRemoveChunks.get(worldKey) : null;
        boolean hasAutoRemoveWork = removeSet != null && removeSet.contains(ck);

        // A chunk also counts as having work if its key is in the world-independent sets, so a
        // world-key mismatch doesn't hide it.
        if (!hasInjectWork && pending.targetChunkKeys != null && pending.targetChunkKeys.contains(ck)) {
            hasInjectWork = true;
        }
        if (!hasAutoRemoveWork && pending.autoRemoveChunkKeys != null && pending.autoRemoveChunkKeys.contains(ck)) {
            hasAutoRemoveWork = true;
        }

        // Without a server config the height limit is 310 and block-scan cleanup is off.
        int maxY = (retrogenConfig != null) ? retrogenConfig.getRetrogenMaxY() : 310;
        boolean enableBlockScanCleanup = (retrogenConfig != null) && retrogenConfig.isBlockScanCleanupEnabled();
        // An unlisted chunk can still need removal if it has recorded ore passes for the removed
        // keys; a block scan is added only when it is enabled and forced.
        if (!hasAutoRemoveWork
                && pending.autoRemoveOreKeys != null
                && !pending.autoRemoveOreKeys.isEmpty()) {
            try {
                hasAutoRemoveWork = RetrogenStateStore.chunkHasOrePassesForOres(worldName, cx, cz, pending.autoRemoveOreKeys);
            } catch (Throwable ignored) {
            }

            if (enableBlockScanCleanup
                    && !hasAutoRemoveWork
                    && forceAutoRemoveForVisibleChunk) {
                try {
                    hasAutoRemoveWork = RetrogenStateStore.chunkHasRemovedOresByBlockScan(
                            worldName,
                            chunk,
                            cx,
                            cz,
                            pending.autoRemoveOreKeys,
                            maxY,
                            rt::getBlockTypeById);
                } catch (Throwable ignored) {
                }
            }
        }
        if (!hasInjectWork && !hasAutoRemoveWork) {
            return false;
        }
        // While approval is awaited, inject-only chunks wait; removal work still goes ahead.
        if (pending.awaitingApproval && !hasAutoRemoveWork) {
            return false;
        }
        // With sections missing, one load is requested, deduplicated by pendingSectionLoads, and
        // false is returned so the chunk stays queued; the callback only clears the key and logs a
        // failure.
        if (!ChunkAccess.hasAllSections(chunk)) {
            World world = ChunkAccess.getWorld(chunk);
            if (world == null) {
                return false;
            }
            ChunkWorkKey loadKey = new ChunkWorkKey(world, chunk.getIndex());
            if (pendingSectionLoads.add(loadKey)) {
                ChunkAccess.loadChunk(world, chunk.getIndex()).whenCompleteAsync(
                        (ref, error) -> {
                            pendingSectionLoads.remove(loadKey);
                            if (error != null) {
                                LOGGER.atWarning().withCause(error).log(
                                        "Could not load sections for pending ore cleanup; chunk remains queued");
                            }
                        }, world);
            }
            return false;
        }
        boolean forceExcludeSurface = (retrogenConfig != null) && retrogenConfig.isForceExcludeSurfaceDuringRetrogen();
        Set<String> inject = pending.injectOreKeys != null ? pending.injectOreKeys : Collections.emptySet();
        Set<String> autoRemove = pending.autoRemoveOreKeys != null ? pending.autoRemoveOreKeys : Collections.emptySet();
        collectRuntimeActiveOreIdsLower(lastConfig);
        Set<String> recordCleanupKeys = autoRemove;
        Set<String> activeBlockKeys = OreSnapshot.activeBlocks(lastConfig);

        Set<String> remainingInject = Collections.emptySet();
        // Only ore keys not yet recorded as processed for this chunk are injected, so a call after
        // a partial pass resumes where the last one stopped.
        if (!pending.awaitingApproval && hasInjectWork && !inject.isEmpty()) {
            remainingInject = RetrogenStateStore.getMissingOreKeysForChunk(worldName, cx, cz, inject);
        }

        // Starts true when there is no removal work, so the final result then depends on inject
        // work alone.
        boolean autoRemoveCompleted = !hasAutoRemoveWork;
        // Restores from placement records first, optionally from a block scan, then checks again;
        // the chunk is marked done only when neither check finds anything left.
        if (hasAutoRemoveWork && !autoRemove.isEmpty()) {
            int restoredFromRecords = 0;
            if (!recordCleanupKeys.isEmpty()) {
                restoredFromRecords = RetrogenStateStore.restoreRemovedOresInChunk(
                        worldName,
                        chunk,
                        cx,
                        cz,
                        recordCleanupKeys,
                        maxY,
                        rt::getBlockTypeById,
                        activeBlockKeys);
            }
            int restoredFromScan = 0;
            if (enableBlockScanCleanup) {
                restoredFromScan = RetrogenStateStore.restoreRemovedOresByBlockScanInChunk(
                        worldName,
                        chunk,
                        cx,
                        cz,
                        autoRemove,
                        maxY,
                        rt::getBlockTypeById);
            }
            boolean stillHasAutoRemoveRecords = !recordCleanupKeys.isEmpty()
                    && RetrogenStateStore.chunkHasPlacementForOres(worldName, ck, recordCleanupKeys, activeBlockKeys);
            boolean stillHasUnknownAutoRemoveBlocks = false;
            if (enableBlockScanCleanup) {
                stillHasUnknownAutoRemoveBlocks = RetrogenStateStore.chunkHasRemovedOresByBlockScan(
                        worldName,
                        chunk,
                        cx,
                        cz,
                        autoRemove,
                        maxY,
                        rt::getBlockTypeById);
            }
            if (!stillHasAutoRemoveRecords && !stillHasUnknownAutoRemoveBlocks) {
                RetrogenStateStore.markPendingAutoRemoveChunkProcessed(worldName, cx, cz);
                autoRemoveCompleted = true;
            } else {
                autoRemoveCompleted = false;
                maybeLogRetrogenCleanupDebug(worldName, chunk, cx, cz, autoRemove, maxY, rt,
                        restoredFromRecords, restoredFromScan, recordCleanupKeys.size(),
                        stillHasAutoRemoveRecords, stillHasUnknownAutoRemoveBlocks);
            }
        } else if (hasAutoRemoveWork) {
            RetrogenStateStore.markPendingAutoRemoveChunkProcessed(worldName, cx, cz);
            autoRemoveCompleted = true;
        }

        boolean injectCompleted = !hasInjectWork;
        if (!pending.awaitingApproval && hasInjectWork && !remainingInject.isEmpty()) {
            // After a partial pass only the finished keys are recorded, so the next call
            // recomputes remainingInject and retries the rest; the chunk leaves the pending set
            // only when all selected keys finish.
            OreGenRuntime.SelectiveChunkPassResult selective = rt.processLoadedChunkSelectiveDetailed(chunk, maxY, remainingInject, true, forceExcludeSurface);
            injectCompleted = selective.isCompletedAllSelected();
            Set<String> finishedInjectKeys = selective.getCompletedOreKeys();

            if (injectCompleted) {
                if (!remainingInject.isEmpty()) {
                    RetrogenStateStore.markChunkOresProcessed(worldName, cx, cz, remainingInject);
                }
            } else if (finishedInjectKeys != null && !finishedInjectKeys.isEmpty()) {
                RetrogenStateStore.markChunkOresProcessed(worldName, cx, cz, finishedInjectKeys);
            }

            if (injectCompleted) {
                RetrogenStateStore.markPendingChunkProcessed(worldName, cx, cz);
            }
        } else if (!pending.awaitingApproval && hasInjectWork) {
            if (!remainingInject.isEmpty()) {
                RetrogenStateStore.markChunkOresProcessed(worldName, cx, cz, remainingInject);
            }
            RetrogenStateStore.markPendingChunkProcessed(worldName, cx, cz);
            injectCompleted = true;
        } else if (hasInjectWork) {
            injectCompleted = false;
        }

        // Once removal is complete, the chunk's processed records for the removed ore keys are
        // cleared.
        HashSet<String> processedKeys = new HashSet<>();
        if (hasAutoRemoveWork && autoRemoveCompleted && !autoRemove.isEmpty()) {
            processedKeys.addAll(autoRemove);
        }
        if (!processedKeys.isEmpty()) {
            RetrogenStateStore.clearChunkOresProcessed(worldName, cx, cz, processedKeys);
        }

        return injectCompleted && autoRemoveCompleted;
    }

    // Debug-only summary of why a chunk still has pending auto-remove work.
    // Gated by DRANENIX_RETROGEN_CLEANUP_DEBUG=true and rate-limited per chunk and globally.
    private void maybeLogRetrogenCleanupDebug(String worldName, WorldChunk chunk, int cx, int cz, Set<String> autoRemove,
                                             int maxY, OreGenRuntime rt, int restoredFromRecords, int restoredFromScan, int recordCleanupKeyCount,
                                             boolean stillHasAutoRemoveRecords, boolean stillHasUnknownAutoRemoveBlocks) {
        if (!retrogenCleanupDebugEnabled) return;
        if (chunk == null || rt == null || autoRemove == null || autoRemove.isEmpty()) return;

        long intervalMs = Math.max(5000L, retrogenCleanupDebugChunkIntervalMs);
        String key = (worldName != null ? worldName : "world") + ":" + cx + ":" + cz;

        long now = System.currentTimeMillis();
        long globalLast = lastRetrogenCleanupDebugGlobalAtMs;
        // The global gate is checked before the per-chunk gate, and both stamps are updated only
        // when a line is logged. With defaults, chunk A logged at t=0 blocks chunk B until t=10s,
        // and A itself stays silent until t=120s.
        if (now - globalLast < retrogenCleanupDebugGlobalIntervalMs) {
            return;
        }
        Long last = lastRetrogenCleanupDebugLogAt.get(key);
        if (last != null && now - last < intervalMs) return;
        lastRetrogenCleanupDebugGlobalAtMs = now;
        lastRetrogenCleanupDebugLogAt.put(key, now);

        String detail;
        try {
            // Any failure in the describer becomes part of the log text, so debug logging can
            // never interrupt the cleanup pass that called it.
            detail = RetrogenStateStore.debugDescribeRemovedOreCleanupChunk(worldName, chunk, cx, cz, autoRemove, maxY, rt::getBlockTypeById);
        } catch (Throwable t) {
            detail = "cleanup-debug failed: " + t;
        }

        LOGGER.atInfo().log("[OreGenLibrary] Auto-remove chunk still pending after pass (world='%s', chunk=%d,%d, restoreKeys=%d/%d, restoredRecords=%d, restoredScan=%d, stillHasRecords=%s, stillHasMatches=%s) %s",
            String.valueOf(worldName),
            Integer.valueOf(cx),
            Integer.valueOf(cz),
            Integer.valueOf(recordCleanupKeyCount),
            Integer.valueOf(autoRemove.size()),
            Integer.valueOf(restoredFromRecords),
            Integer.valueOf(restoredFromScan),
            Boolean.toString(stillHasAutoRemoveRecords),
            Boolean.toString(stillHasUnknownAutoRemoveBlocks),
            detail);
    }

    /**
     * Called when a player joins. The first attempt may post the chat hint at once; the retry
     * chain only posts it again on its tenth attempt.
     */
    private void scheduleRetrogenPromptOnJoin(World world, PlayerRef player) {
        if (world == null || player == null) return;

        // Try right away, then retry a few times on the world thread.
        maybePromptPendingRetrogen(world, player, true);
        scheduleRetrogenPromptRetry(world, player, 1);
    }

    /**
     * Each attempt waits 700 ms on the scheduler and then runs on the world thread. Attempts 1 to
     * 10 cover about seven seconds, and attempt 11 is never scheduled.
     */
    private void scheduleRetrogenPromptRetry(World world, PlayerRef player, int attempt) {
        if (world == null || player == null) return;
        if (attempt > RETROGEN_PROMPT_JOIN_RETRY_ATTEMPTS) return;

        scheduler.schedule(() -> {
            try {
                world.execute(() -> {
                    // The chain ends quietly once nothing awaits approval, the player has snoozed,
                    // another prompt holds the lock, or nobody is connected.
                    if (!shouldRetryRetrogenPrompt(player)) return;
                    boolean allowChatFallback = (attempt >= RETROGEN_PROMPT_JOIN_RETRY_ATTEMPTS);
                    boolean opened = maybePromptPendingRetrogen(world, player, allowChatFallback);
                    if (!opened) {
                        // On a failed open, it also tries the other connected players, so some
                        // permitted player may get the prompt before the chain moves on.
                        tryPromptPendingRetrogenForConnectedPlayers();
                        scheduleRetrogenPromptRetry(world, player, attempt + 1);
                    }
                });
            } catch (Throwable ignored) {
                // ignore
            }
        }, RETROGEN_PROMPT_JOIN_RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * When no action awaits approval it also clears the active prompt player, so a stale holder
     * cannot block later prompts.
     */
    private boolean shouldRetryRetrogenPrompt(PlayerRef player) {
        RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        if (pending == null || !pending.awaitingApproval) {
            clearActiveRetrogenPromptPlayer();
            return false;
        }
        if (isRetrogenPromptSnoozed(player)) return false;
        if (hasActiveRetrogenPromptLock()) return false;
        return !connectedPlayers.isEmpty();
    }

    /**
     * Matches by UUID, so a different PlayerRef instance for the same player still counts. Only
     * when the target's UUID can't be read does it fall back to plain set membership.
     */
    private boolean isPlayerConnected(PlayerRef player) {
        if (player == null) return false;
        UUID target = null;
        try { target = player.getUuid(); } catch (Throwable ignored) {}
        if (target == null) return connectedPlayers.contains(player);
        for (PlayerRef pr : connectedPlayers) {
            if (pr == null) continue;
            try {
                UUID id = pr.getUuid();
                if (target.equals(id)) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Repeats of the same reason are dropped for 5 seconds, but a different reason logs at once
     * and resets the timer. For example, "store/ref not ready" twice within 3 s logs once.
     */
    private void logPromptDiag(String reason) {
        if (!promptDiagEnabled) return;
        if (reason == null || reason.isBlank()) return;

        long now = System.currentTimeMillis();
        if (reason.equals(lastPromptDiag) && now - lastPromptDiagAtMillis < 5000L) {
            return;
        }
        lastPromptDiag = reason;
        lastPromptDiagAtMillis = now;
        LOGGER.atInfo().log("[OreGenLibrary] Retrogen prompt: %s", reason);
    }

    /**
     * Convenience overload that always allows the chat fallback.
     */
    private void maybePromptPendingRetrogen(World world, PlayerRef candidate) {
        maybePromptPendingRetrogen(world, candidate, true);
    }

    /**
     * Returns true only when the prompt page actually opened. It prefers the store reachable from
     * the player's own ref and falls back to the world's entity store when that path is missing or
     * throws.
     */
    private boolean maybePromptPendingRetrogen(World world, PlayerRef candidate, boolean allowChatFallback) {
        if (candidate == null) return false;

        // Fast path: if the PlayerRef already exposes a live store+ref, prefer that.
        try {
            Ref<EntityStore> ref = candidate.getReference();
            if (ref != null) {
                Store<EntityStore> directStore = ref.getStore();
                if (directStore != null) {
                    return maybePromptPendingRetrogenWithStore(candidate, directStore, ref, allowChatFallback);
                }
            }
        } catch (Throwable ignored) {
            // fall through
        }

        if (world == null) return false;
        try {
            EntityStore entityStore = world.getEntityStore();
            Store<EntityStore> store = (entityStore != null ? entityStore.getStore() : null);
            Ref<EntityStore> ref = candidate.getReference();
            return maybePromptPendingRetrogenWithStore(candidate, store, ref, allowChatFallback);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The checks run in this order: an action awaiting approval, no held lock, resolving the
     * player, not snoozed, has permission, store and ref ready, then open the page. Each early
     * exit logs its reason for diagnostics.
     */
    private boolean maybePromptPendingRetrogenWithStore(PlayerRef candidate, Store<EntityStore> store, Ref<EntityStore> ref, boolean allowChatFallback) {
        if (candidate == null) {
            logPromptDiag("skip: candidate null");
            return false;
        }

        RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        if (pending == null || !pending.awaitingApproval) {
            clearActiveRetrogenPromptPlayer();
            logPromptDiag("skip: no pending awaitingApproval action");
            return false;
        }
        if (hasActiveRetrogenPromptLock()) {
            logPromptDiag("skip: active prompt lock");
            return false;
        }

        // Prefers the PlayerRef component stored on the entity, so snooze and permission checks
        // use the store's own player object when there is one.
        PlayerRef promptPlayer = resolvePromptPlayerRef(candidate, store, ref);
        if (promptPlayer == null) promptPlayer = candidate;

        if (isRetrogenPromptSnoozed(promptPlayer)) {
            logPromptDiag("skip: player snoozed retrogen prompt");
            return false;
        }

        if (!canHandleRetrogenPrompt(promptPlayer)) {
            logPromptDiag("skip: player lacks retrogen prompt permission");
            return false;
        }

        try {
            // If no ref was supplied, it borrows the resolved player's ref so the page can still
            // open.
            if (ref == null && promptPlayer != null) {
                try { ref = promptPlayer.getReference(); } catch (Throwable ignored) {}
            }
            if (store == null || ref == null) {
                logPromptDiag("skip: store/ref not ready");
                if (allowChatFallback) {
                    promptPlayer.sendMessage(Message.raw("[OreGenLibrary] Pending retrogen decision required. Use /cog retrogenprompt --accept, --accept-with-declined, or --decline"));
                }
                return false;
            }

                    // When the action carries no summary, getPendingRetrogenSummary supplies one.
                    // hasDeferred tells the page whether earlier declined injection keys exist.
                    String summary = pending.summary != null ? pending.summary : getPendingRetrogenSummary();
                    boolean hasDeferred = pending.deferredInjectOreKeys != null && !pending.deferredInjectOreKeys.isEmpty();
                    boolean opened = UiUtil.openRetrogenPromptPage(store, ref, promptPlayer, this, summary, hasDeferred);
                    if (opened) {
                        // Recording the active prompt player lets that player answer later even
                        // without the permission nodes, and lets retries see the prompt as taken.
                        setActiveRetrogenPromptPlayer(promptPlayer);
                        logPromptDiag("opened UI prompt");
                        return true;
                    }
                logPromptDiag("openRetrogenPromptPage returned false");

                    // The page did not open. The hint is sent only when fallback is allowed, and
                    // the method still returns false.
                    if (allowChatFallback) {
                        promptPlayer.sendMessage(Message.raw("[OreGenLibrary] Pending retrogen decision required. Use /cog retrogenprompt --accept, --accept-with-declined, or --decline"));
                    }
        } catch (Throwable ignored) {
            logPromptDiag("exception while opening retrogen prompt");
        }

        return false;
    }

    private PlayerRef resolvePromptPlayerRef(PlayerRef candidate, Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null) return candidate;
        try {
            PlayerRef resolved = store.getComponent(ref, PlayerRef.getComponentType());
            return (resolved != null ? resolved : candidate);
        } catch (Throwable ignored) {
            return candidate;
        }
    }

    /**
     * A player is allowed if any of these holds, in order: op, singleplayer owner, any configured
     * node (blank entries skipped, others trimmed), or any fallback node. If no config is loaded,
     * it reloads one on each call.
     */
    private boolean hasRetrogenPromptPermission(PlayerRef player) {
        if (player == null) return false;

        if (PermissionsUtil.isOp(player)) return true;
        if (isSingleplayerOwner(player)) return true;

        RetrogenServerConfig cfg = retrogenConfig != null ? retrogenConfig : RetrogenServerConfig.load();
        List<String> nodes = cfg.getPromptPermissionNodes();
        if (nodes != null && !nodes.isEmpty()) {
            for (String n : nodes) {
                if (n == null || n.isBlank()) continue;
                if (PermissionsUtil.hasPermission(player, n.trim())) return true;
            }
        }

        return PermissionsUtil.hasAny(player, RETROGEN_PROMPT_FALLBACK_PERMISSION_NODES);
    }

    /**
     * Only singleplayer owners and server operators may add extra ores.
     */
    public boolean canAddExtraOres(PlayerRef player) {
        return isSingleplayerOwner(player) || PermissionsUtil.isOp(player);
    }

    /**
     * Highest y level for extra ores: the configured retrogen max y, capped at 45.
     */
    public int getExtraOreMaxY() {
        // Result is the smaller of the configured value and 45: a configured 60 gives 45, 30 gives
        // 30, and no config gives 45.
        int configuredMax = retrogenConfig != null ? retrogenConfig.getRetrogenMaxY() : 45;
        return Math.min(45, configuredMax);
    }

    /**
     * Returns false outside singleplayer builds, and also whenever the ownership check throws.
     */
    private boolean isSingleplayerOwner(PlayerRef player) {
        if (player == null) return false;
        try {
            if (!Constants.SINGLEPLAYER) return false;
            return SingleplayerModule.isOwner(player);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean canHandleRetrogenPrompt(PlayerRef player) {
        return hasRetrogenPromptPermission(player);
    }

    public boolean tryOpenRetrogenPromptForPlayer(World world, PlayerRef player) {
        return tryOpenRetrogenPromptForPlayer(world, player, false);
    }

    /**
     * A command call first clears the caller's snooze and the active prompt player, so neither
     * blocks the reopen. The chat fallback stays off because the command caller is answered
     * elsewhere.
     */
    public boolean tryOpenRetrogenPromptForPlayer(World world, PlayerRef player, boolean forceFromCommand) {
        if (player == null) return false;
        if (forceFromCommand) {
            clearRetrogenPromptSnooze(player);
            clearActiveRetrogenPromptPlayer();
        }

        if (world != null) {
            return maybePromptPendingRetrogen(world, player, false);
        }

        // Without a world, only the player's own live ref and store can be used; missing either
        // one means no prompt.
        try {
            Ref<EntityStore> ref = player.getReference();
            if (ref == null) return false;
            Store<EntityStore> store = ref.getStore();
            if (store == null) return false;
            return maybePromptPendingRetrogenWithStore(player, store, ref, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean tryOpenRetrogenPromptForPlayer(Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player) {
        return tryOpenRetrogenPromptForPlayer(store, ref, player, false);
    }

    /**
     * Same as the world-based variant, except the caller supplies the store and ref directly.
     */
    public boolean tryOpenRetrogenPromptForPlayer(Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, boolean forceFromCommand) {
        if (player == null) return false;
        if (forceFromCommand) {
            clearRetrogenPromptSnooze(player);
            clearActiveRetrogenPromptPlayer();
        }
        return maybePromptPendingRetrogenWithStore(player, store, ref, false);
    }

    /**
     * ACCEPT_WITH_DECLINED also pulls in earlier declined injection keys and empties the deferred
     * store; ACCEPT_CURRENT leaves them queued.
     */
    public enum RetrogenPromptDecision {
        ACCEPT_CURRENT,
        ACCEPT_WITH_DECLINED,
        DECLINE
    }

    /**
     * Boolean form: true maps to ACCEPT_CURRENT and false to DECLINE.
     */
    public void handlePendingRetrogenPromptResponse(PlayerRef player, boolean accept) {
        handlePendingRetrogenPromptResponse(player, accept ? RetrogenPromptDecision.ACCEPT_CURRENT : RetrogenPromptDecision.DECLINE);
    }
/**
 * A missing decision is treated as DECLINE. The player whose page is open may answer even without
 * the permission nodes.
 */
public void handlePendingRetrogenPromptResponse(PlayerRef player, RetrogenPromptDecision decision) {
        if (player == null) return;
        if (decision == null) decision = RetrogenPromptDecision.DECLINE;

        if (!hasRetrogenPromptPermission(player) && !isCurrentActiveRetrogenPromptPlayer(player)) {
            player.sendMessage(Message.raw("[OreGenLibrary] You do not have permission to approve retrogen prompts."));
            return;
        }

        // Answering always lifts the player's snooze, including when the answer turns out to be a
        // no-op below.
        clearRetrogenPromptSnooze(player);

        RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        if (pending == null) {
            player.sendMessage(Message.raw("[OreGenLibrary] No pending retrogen prompt."));
            clearActiveRetrogenPromptPlayer();
            return;
        }
        if (!pending.awaitingApproval) {
            player.sendMessage(Message.raw("[OreGenLibrary] Pending retrogen action is already approved."));
            clearActiveRetrogenPromptPlayer();
            return;
        }

        // Both current and previously deferred injection keys go back into the deferred store,
        // with an empty remove set, so a later prompt can offer them again.
        if (decision == RetrogenPromptDecision.DECLINE) {
            HashSet<String> deferredInject = new HashSet<>();
            if (pending.injectOreKeys != null) {
                deferredInject.addAll(pending.injectOreKeys);
            }
            if (pending.deferredInjectOreKeys != null) {
                deferredInject.addAll(pending.deferredInjectOreKeys);
            }

                        // Keep newly-added ore injection work queued for a future prompt.
            RetrogenStateStore.mergeDeferredChanges(deferredInject, Collections.emptySet());

                        // Keep the pending action alive only when there is still non-prompt cleanup work
                        // (auto-remove chunks). Otherwise clear it.
                        pending.injectOreKeys.clear();
                        if (pending.targetChunks != null) pending.targetChunks.clear();
                        pending.awaitingApproval = false;
                        pending.deferredInjectOreKeys.clear();
                        pending.deferredRemoveOreKeys.clear();
                        pending.summary = buildPendingSummary(pending);

                        // The action survives a decline only if it still has auto-remove chunks,
                        // and then it no longer awaits approval, so those chunks keep being
                        // cleaned.
                        boolean hasAutoRemove = (pending.autoRemoveChunks != null && !pending.autoRemoveChunks.isEmpty());
                        if (hasAutoRemove) {
                                RetrogenStateStore.setPendingAction(pending);
                                player.sendMessage(Message.raw("[OreGenLibrary] Retrogen injection declined. New ores were saved for a future prompt; automatic ore cleanup will continue."));
                        } else {
                                RetrogenStateStore.clearPendingAction();
                                player.sendMessage(Message.raw("[OreGenLibrary] Retrogen injection declined. New ores were saved for a future prompt."));
                        }

            // Persistence errors are swallowed so the player still gets the answer and the active
            // prompt is released.
            try {
                RetrogenStateStore.flushIfDirty();
            } catch (Throwable ignored) {
                // ignore
            }
            clearActiveRetrogenPromptPlayer();
            return;
        }

        // Record the approving player's visited chunks before the pending targets are populated.
        try {
            // A missing ref or store is passed through as null; a failure here is ignored so
            // approval still proceeds.
            Ref<EntityStore> ref = player.getReference();
            Store<EntityStore> store = ref != null ? ref.getStore() : null;
            recordVisitedChunksForPlayer(player, store, ref);
        } catch (Throwable ignored) {
            // ignore
        }

        HashSet<String> inject = new HashSet<>();
        if (pending.injectOreKeys != null) {
            inject.addAll(pending.injectOreKeys);
        }

        // Without this flag the deferred store is left alone, and the message further down reports
        // the remaining backlog.
        boolean includeDeferred = decision == RetrogenPromptDecision.ACCEPT_WITH_DECLINED;

        if (includeDeferred) {
            if (pending.deferredInjectOreKeys != null) {
                inject.addAll(pending.deferredInjectOreKeys);
            }
            RetrogenStateStore.clearDeferredChanges();
        }
        // Targets are populated while injectOreKeys still holds only the current keys; the merged
        // set replaces them afterwards.
        RetrogenStateStore.populatePendingTargets(pending);
        pending.injectOreKeys.clear();
        pending.injectOreKeys.addAll(inject);

        // Approved now.
        pending.awaitingApproval = false;
        pending.deferredInjectOreKeys.clear();
        pending.deferredRemoveOreKeys.clear();
        pending.newInjectOreKeys.clear();
        pending.summary = buildPendingSummary(pending);
        // The initiator is tied to the action's creation time rather than to the action object.
        rememberRetrogenInitiatorForPendingAction(player, pending.createdAtMillis);

        boolean hasInjectWork = pending.targetChunks != null && !pending.targetChunks.isEmpty();
        boolean hasAutoRemoveWork = pending.autoRemoveChunks != null && !pending.autoRemoveChunks.isEmpty();
        // Even with no target or auto-remove chunks, the approved action is stored and an
        // immediate scan is scheduled. The recheck receives the creation time so it can tell
        // whether this same action is still in place.
        if (!hasInjectWork && !hasAutoRemoveWork) {
            RetrogenStateStore.setPendingAction(pending);
            long expectedActionCreatedAt = pending.createdAtMillis;
            scheduleImmediatePendingRetrogenAttempt(player);
            player.sendMessage(Message.raw("[OreGenLibrary] Retrogen approved. Scanning loaded explored chunks now..."));
            scheduleRetrogenApprovalStatusRecheck(player, expectedActionCreatedAt);
        } else {
            RetrogenStateStore.setPendingAction(pending);
            scheduleImmediatePendingRetrogenAttempt(player);
            if (includeDeferred) {
                if (hasAutoRemoveWork) {
                    player.sendMessage(Message.raw("[OreGenLibrary] Retrogen approved (including previously declined changes). Injection and automatic cleanup will process as chunks load."));
                } else {
                    player.sendMessage(Message.raw("[OreGenLibrary] Retrogen approved (including previously declined changes). Pending chunks will process as they load."));
                }
            } else {
                // Message choice when deferred changes were not included: cleanup only, then a
                // deferred backlog, then injection plus cleanup, then injection only. For example,
                // targets plus deferred keys plus auto-remove chunks still produce the backlog
                // message.
                RetrogenStateStore.DeferredRetroChanges deferred = RetrogenStateStore.getDeferredChangesCopy();
                boolean hasDeferredInjectBacklog = deferred != null && deferred.injectOreKeys != null && !deferred.injectOreKeys.isEmpty();

                if (!hasInjectWork && inject.isEmpty() && hasAutoRemoveWork) {
                    player.sendMessage(Message.raw("[OreGenLibrary] No new ore injection was needed. Automatic ore cleanup will process as chunks load."));
                } else if (hasDeferredInjectBacklog) {
                    player.sendMessage(Message.raw("[OreGenLibrary] Retrogen approved for current changes. Previously declined new ores remain queued."));
                } else if (hasAutoRemoveWork) {
                    player.sendMessage(Message.raw("[OreGenLibrary] Retrogen approved. Injection and automatic cleanup will process as chunks load."));
                } else {
                    player.sendMessage(Message.raw("[OreGenLibrary] Retrogen approved. Pending chunks will process as they load."));
                }
            }
        }

        // Flushed after the action is stored so the approval survives a restart; failures are
        // ignored.
        try {
            RetrogenStateStore.flushIfDirty();
        } catch (Throwable ignored) {
            // ignore
        }

        // Released last, so the answering player kept the right to answer until the response was
        // fully applied.
        clearActiveRetrogenPromptPlayer();
    }

    /**
     * If the pending action is still awaiting approval, this player is snoozed and releases the
     * prompt slot, and the prompt is offered to the other players. Otherwise the slot is only
     * released. Every error is swallowed.
     */
    public void handleRetrogenPromptDismissed(PlayerRef player) {
        if (player == null) {
            return;
        }
        try {
            RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
            if (pending == null || !pending.awaitingApproval) {
                clearActiveRetrogenPromptPlayerIfSame(player);
                return;
            }

            markRetrogenPromptSnoozed(player);
            clearActiveRetrogenPromptPlayerIfSame(player);
            tryPromptPendingRetrogenForConnectedPlayers();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any exception while reading the UUID counts as "not the active player".
     */
    private boolean isCurrentActiveRetrogenPromptPlayer(PlayerRef player) {
        if (player == null) {
            return false;
        }
        UUID active = activeRetrogenPromptPlayerUuid;
        if (active == null) {
            return false;
        }
        try {
            UUID id = player.getUuid();
            return id != null && id.equals(active);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks ref, store, external data and world; a missing link at any step silently aborts. The
     * attempt itself is queued onto the world's thread rather than run on the caller's.
     */
    private void scheduleImmediatePendingRetrogenAttempt(PlayerRef player) {
        if (player == null) {
            return;
        }
        try {
            Ref<EntityStore> ref = player.getReference();
            if (ref == null) {
                return;
            }
            Store<EntityStore> store = ref.getStore();
            if (store == null) {
                return;
            }
            Object ext = store.getExternalData();
            if (!(ext instanceof EntityStore)) {
                return;
            }
            World world = ((EntityStore) ext).getWorld();
            if (world == null) {
                return;
            }

            world.execute(() -> runImmediatePendingRetrogenAttempt(world));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ignores a null initiator or a non-positive timestamp. The info is recorded under the
     * initiator's current world name, under the configured world name and, only if nothing is
     * there yet, under "world".
     */
    private void rememberRetrogenInitiatorForPendingAction(PlayerRef initiator, long actionCreatedAtMillis) {
        if (initiator == null || actionCreatedAtMillis <= 0L) {
            return;
        }

        UUID uuid = null;
        try {
            uuid = initiator.getUuid();
        } catch (Throwable ignored) {
        }
        if (uuid == null) {
            return;
        }

        RetrogenInitiatorInfo info = new RetrogenInitiatorInfo(uuid, actionCreatedAtMillis);

        String worldName = null;
        try {
            Ref<EntityStore> ref = initiator.getReference();
            Store<EntityStore> store = ref != null ? ref.getStore() : null;
            Object ext = store != null ? store.getExternalData() : null;
            if (ext instanceof EntityStore) {
                World w = ((EntityStore) ext).getWorld();
                if (w != null) {
                    worldName = w.getName();
                }
            }
        } catch (Throwable ignored) {
        }

        if (worldName != null && !worldName.isBlank()) {
            retrogenInitiatorByWorld.put(worldName, info);
        }

        try {
            String configured = RetrogenStateStore.getConfiguredWorldName();
            if (configured != null && !configured.isBlank()) {
                retrogenInitiatorByWorld.put(configured, info);
            }
        } catch (Throwable ignored) {
        }

        // putIfAbsent keeps an earlier initiator stored under the fallback key from being
        // replaced.
        retrogenInitiatorByWorld.putIfAbsent("world", info);
    }

    /**
     * Looks the initiator up under the given world, then the configured world, then "world". For
     * example, a completion for a world with no entry falls through to the configured name.
     */
    private void maybeSendRetrogenCompletionToInitiator(String worldName, long completedActionCreatedAtMillis,
            String message) {
        if (message == null || message.isBlank()) {
            return;
        }

        RetrogenInitiatorInfo info = null;
        if (worldName != null && !worldName.isBlank()) {
            info = retrogenInitiatorByWorld.get(worldName);
        }
        if (info == null) {
            try {
                String configured = RetrogenStateStore.getConfiguredWorldName();
                if (configured != null && !configured.isBlank()) {
                    info = retrogenInitiatorByWorld.get(configured);
                }
            } catch (Throwable ignored) {
            }
        }
        if (info == null) {
            info = retrogenInitiatorByWorld.get("world");
        }

        if (info == null || info.uuid == null) {
            return;
        }

        // A non-positive completed timestamp skips the match check; otherwise a mismatch means the
        // completion belongs to another action, and nothing is sent.
        if (completedActionCreatedAtMillis > 0L && info.actionCreatedAtMillis != completedActionCreatedAtMillis) {
            return;
        }

        // Linear scan by UUID over the connected players; an initiator who is offline gets no
        // message.
        PlayerRef target = null;
        for (PlayerRef pr : connectedPlayers) {
            if (pr == null) {
                continue;
            }
            try {
                UUID id = pr.getUuid();
                if (id == null) {
                    continue;
                }
                if (id.equals(info.uuid)) {
                    target = pr;
                    break;
                }
            } catch (Throwable ignored) {
                continue;
            }
        }

        if (target == null) {
            return;
        }

        try {
            target.sendMessage(Message.raw("[OreGenLibrary] " + message));
        } catch (Throwable ignored) {
        }
    }

    /**
     * After the delay, reruns one attempt on the world thread and then reports status. It reports
     * only when the action with the expected timestamp is no longer awaiting approval and still
     * has inject ore keys.
     */
    private void scheduleRetrogenApprovalStatusRecheck(PlayerRef player, long expectedActionCreatedAt) {
        if (player == null) {
            return;
        }

        long delayMs = Math.max(250L, retrogenApprovalStatusDelayMs);
        scheduler.schedule(() -> {
            try {
                Ref<EntityStore> ref = player.getReference();
                if (ref == null) {
                    return;
                }
                Store<EntityStore> store = ref.getStore();
                if (store == null) {
                    return;
                }
                Object ext = store.getExternalData();
                if (!(ext instanceof EntityStore)) {
                    return;
                }
                World world = ((EntityStore) ext).getWorld();
                if (world == null) {
                    return;
                }

                // The player resolved through the store is preferred for messages, with the
                // original reference as the fallback.
                PlayerRef resolved = resolvePromptPlayerRef(player, store, ref);
                PlayerRef statusPlayer = resolved != null ? resolved : player;

                world.execute(() -> {
                    int processedThisPass = 0;
                    try {
                        processedThisPass = runImmediatePendingRetrogenAttempt(world);
                    } catch (Throwable ignored) {
                    }

                    // Read after the attempt, so the copy reflects any chunks that the attempt
                    // just processed.
                    RetrogenStateStore.PendingRetroAction after = RetrogenStateStore.getPendingActionCopy();
                    if (after == null) {
                        return;
                    }
                    // A different timestamp means the action was replaced meanwhile, so the stale
                    // recheck stays silent.
                    if (expectedActionCreatedAt > 0L && after.createdAtMillis != expectedActionCreatedAt) {
                        return;
                    }
                    if (after.awaitingApproval) {
                        return;
                    }
                    boolean hasInjectBacklog = after.injectOreKeys != null && !after.injectOreKeys.isEmpty();
                    if (!hasInjectBacklog) {
                        return;
                    }

                    // There are three outcomes: chunks were processed in this pass; no inject or
                    // auto-remove chunks remain queued; or targets exist but are not loaded yet.
                    if (processedThisPass > 0) {
                        statusPlayer.sendMessage(Message
                                .raw("[OreGenLibrary] Retrogen is now processing explored chunks."));
                        return;
                    }

                    boolean hasInjectWork = after.targetChunks != null && !after.targetChunks.isEmpty();
                    boolean hasAutoRemoveWork = after.autoRemoveChunks != null && !after.autoRemoveChunks.isEmpty();
                    if (!hasInjectWork && !hasAutoRemoveWork) {
                        statusPlayer.sendMessage(Message.raw("[OreGenLibrary] No explored chunks need updates yet; pending ores will apply as new explored chunks load."));
                        return;
                    }

                    statusPlayer.sendMessage(Message
                            .raw("[OreGenLibrary] Retrogen target chunks found. Processing will continue as chunks load."));
                });
            } catch (Throwable ignored) {
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Fire-and-forget entry point; failures in queuing or in the attempt are swallowed.
     */
    public void pokeImmediatePendingRetrogen(World world) {
        if (world == null) {
            return;
        }
        try {
            world.execute(() -> {
                try {
                    runImmediatePendingRetrogenAttempt(world);
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * This overload and the next accept the two pending-action types, which both carry
     * targetChunks and autoRemoveChunks, and delegate to the map-based version.
     */
    private static String resolvePendingWorldKey(RetrogenStateStore.PendingRetroAction pending, String worldName) {
        if (pending == null) {
            return worldName;
        }
        return resolvePendingWorldKey(pending.targetChunks, pending.autoRemoveChunks, worldName);
    }

    private static String resolvePendingWorldKey(RetrogenStateStore.PendingActionView pending, String worldName) {
        if (pending == null) {
            return worldName;
        }
        return resolvePendingWorldKey(pending.targetChunks, pending.autoRemoveChunks, worldName);
    }

    /**
     * Returns whichever key is present in either map: first the raw name, then canonicalWorldName
     * of it, and otherwise the raw name. A null or blank name becomes "world". For example, if the
     * raw name is absent but its canonical form is a key in autoRemoveChunks, the canonical form
     * is returned.
     */
    private static String resolvePendingWorldKey(Map<String, Set<Long>> targetChunks,
            Map<String, Set<Long>> autoRemoveChunks, String worldName) {
        if (worldName == null || worldName.isBlank()) {
            worldName = "world";
        }
        try {
            if (targetChunks != null && targetChunks.containsKey(worldName)) {
                return worldName;
            }
            if (autoRemoveChunks != null && autoRemoveChunks.containsKey(worldName)) {
                return worldName;
            }
        } catch (Throwable ignored) {
        }

        String canonical = RetrogenStateStore.canonicalWorldName(worldName);
        if (targetChunks != null && targetChunks.containsKey(canonical)) {
            return canonical;
        }
        if (autoRemoveChunks != null && autoRemoveChunks.containsKey(canonical)) {
            return canonical;
        }
        return worldName;
    }

    /**
     * Euclid's algorithm on absolute values, never below 1. Tracing gcd(12, 18): (12,18) becomes
     * (18,12), then (12,6), then (6,0), giving 6. gcd(0,0) gives 1 and gcd(-4,0) gives 4.
     */
    private static int gcdPositive(int a, int b) {
        a = Math.abs(a);
        b = Math.abs(b);
        if (a == 0) {
            return Math.max(1, b);
        }
        if (b == 0) {
            return Math.max(1, a);
        }
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return Math.max(1, a);
    }

    /**
     * Processes at most one chunk per call. All players' own chunks are tried before any ring-one
     * neighbour, and the method returns true as soon as one chunk has been processed.
     */
    private boolean runPriorityPlayerAutoRemovePass(World world, RetrogenStateStore.PendingActionView pending) {
        if (world == null || pending == null) {
            return false;
        }
        if (pending.autoRemoveOreKeys == null || pending.autoRemoveOreKeys.isEmpty()) {
            return false;
        }

        OreGenRuntime rt = runtime;
        if (rt == null) {
            return false;
        }

        Set<String> activeRuntimeOreIdsLower = collectRuntimeActiveOreIdsLower(lastConfig);
        // Placement-record checks use only the auto-remove keys kept after filtering against the
        // ore ids active in the current runtime config.
        Set<String> recordCleanupKeys = filterRecordCleanupOreKeys(pending.autoRemoveOreKeys, activeRuntimeOreIdsLower);

        // Falls back to 310 as the scan ceiling and to no block-scan cleanup when no server config
        // is loaded.
        int maxY = retrogenConfig != null ? retrogenConfig.getRetrogenMaxY() : 310;
        boolean enableBlockScanCleanup = retrogenConfig != null && retrogenConfig.isBlockScanCleanupEnabled();

        String worldName = world.getName();

        // Try each player's own chunk first, then the eight chunks around it.
        int[][] centerOnly = new int[][] { { 0, 0 } };
        int[][] ringOne = new int[][] {
                { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 },
                { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 }
        };

        // Shared by both passes, so a chunk checked as one player's centre is not checked again as
        // another player's neighbour.
        HashSet<Long> seenCandidates = new HashSet<>();
        if (runPriorityPlayerAutoRemoveOffsets(world, worldName, pending, recordCleanupKeys, rt, maxY,
                enableBlockScanCleanup, centerOnly, seenCandidates)) {
            return true;
        }
        return runPriorityPlayerAutoRemoveOffsets(world, worldName, pending, recordCleanupKeys, rt, maxY,
                enableBlockScanCleanup, ringOne, seenCandidates);
    }

    private boolean runPriorityPlayerAutoRemoveOffsets(World world, String worldName,
            RetrogenStateStore.PendingActionView pending,
            Set<String> recordCleanupKeys, OreGenRuntime rt, int maxY, boolean enableBlockScanCleanup,
            int[][] offsets, Set<Long> seenCandidates) {
        if (world == null || pending == null || rt == null || offsets == null || offsets.length == 0) {
            return false;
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
                if (!(ext instanceof EntityStore)) {
                    continue;
                }

                World pw = ((EntityStore) ext).getWorld();
                // Identity comparison: only players in this exact world instance are considered.
                if (pw == null || pw != world) {
                    continue;
                }

                TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) {
                    continue;
                }
                Vector3d pos = tc.getPosition();
                if (pos == null) {
                    continue;
                }

                // Converts the block position to chunk coordinates assuming 32-block chunks.
                // Flooring rounds negatives down, so x = -1 gives chunk -1 and x = 65 gives chunk
                // 2.
                int pcx = (int) Math.floor(pos.x / 32.0);
                int pcz = (int) Math.floor(pos.z / 32.0);

                for (int[] off : offsets) {
                    if (off == null || off.length < 2) {
                        continue;
                    }
                    int cx = pcx + off[0];
                    int cz = pcz + off[1];
                    long ck = RetrogenStateStore.chunkKey(cx, cz);
                    // add returns false for a chunk key that is already seen, which skips
                    // duplicates.
                    if (seenCandidates != null && !seenCandidates.add(ck)) {
                        continue;
                    }
                    // Unloaded chunks are skipped and not forced to load.
                    long idx = ChunkUtil.indexChunkFromBlock(cx * 32, cz * 32);
                    WorldChunk chunk = getLoadedChunk(world, idx);
                    if (chunk == null) {
                        continue;
                    }

                    // The cheaper record lookups run first: placements for the filtered keys, then
                    // ore passes for all auto-remove keys. Each failure is swallowed and treated
                    // as no work.
                    boolean likelyCleanupWork = false;
                    try {
                        if (recordCleanupKeys != null && !recordCleanupKeys.isEmpty()) {
                            likelyCleanupWork = RetrogenStateStore.chunkHasPlacementForOres(worldName, ck,
                                    recordCleanupKeys);
                        }
                        if (!likelyCleanupWork) {
                            likelyCleanupWork = RetrogenStateStore.chunkHasOrePassesForOres(worldName, cx, cz,
                                    pending.autoRemoveOreKeys);
                        }
                    } catch (Throwable ignored) {
                    }

                    // The block scan is the costliest check, so it runs only when both record
                    // checks found nothing and scanning is enabled.
                    if (!likelyCleanupWork && enableBlockScanCleanup) {
                        try {
                            likelyCleanupWork = RetrogenStateStore.chunkHasRemovedOresByBlockScan(worldName, chunk, cx,
                                    cz, pending.autoRemoveOreKeys, maxY, rt::getBlockTypeById);
                        } catch (Throwable ignored) {
                        }
                    }

                    if (likelyCleanupWork) {
                        // Processing the first chunk with likely work and returning at once limits
                        // each call to one chunk.
                        processPendingRetrogenChunk(chunk, true);
                        return true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Both fields are touched only inside the synchronized announceCleanupStatus.
     */
    private Set<String> announcedCleanupOres = Collections.emptySet();
    private boolean cleanupFinishAnnounced;

    /**
     * Announces "started" once per distinct set of auto-remove ore keys while target chunks
     * remain. It announces "finished" once when no targets remain and the key set equals the one
     * announced. For example: keys {a} with chunks give "started"; a repeat call says nothing;
     * emptied chunks give "finished" once; keys {a,b} with chunks give "started" again.
     */
    private synchronized void announceCleanupStatus(RetrogenStateStore.PendingActionView pending) {
        if (connectedPlayers.isEmpty() || pending.autoRemoveOreKeys.isEmpty()) {
            return;
        }

        boolean hasTargets = !pending.autoRemoveChunks.isEmpty() || !pending.autoRemoveChunkKeys.isEmpty();
        String message;
        if (hasTargets) {
            if (announcedCleanupOres.equals(pending.autoRemoveOreKeys)) {
                return;
            }
            // Set.copyOf stores an immutable snapshot, so later changes to the pending keys cannot
            // alter the comparison baseline.
            announcedCleanupOres = Set.copyOf(pending.autoRemoveOreKeys);
            cleanupFinishAnnounced = false;
            message = "Removed ore cleanup started. Remaining chunks will be cleaned as they load.";
        } else {
            if (cleanupFinishAnnounced || !announcedCleanupOres.equals(pending.autoRemoveOreKeys)) {
                return;
            }
            cleanupFinishAnnounced = true;
            message = "Removed ore cleanup finished. All queued chunks were processed.";
        }

        // A send failure for one player does not stop delivery to the rest.
        for (PlayerRef player : connectedPlayers) {
            try {
                player.sendMessage(Message.raw("[OreGenLibrary] " + message));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs one budgeted pass for the pending action and reports how much work it did. It returns 1
     * when the priority player cleanup handled something, otherwise the number of chunks handed to
     * processPendingRetrogenChunk. It returns 0 when there is no action, when approval is needed
     * without auto-removal, when a recent join defers the sweep, or when no chunks are loaded. A
     * zero-result pass that did not run out of time also writes the caught-up notice.
     */
    private int runImmediatePendingRetrogenAttempt(World world) {
        // Skip blacklisted worlds immediately
        if (isWorldBlacklisted(world)) {
            return 0;
        }
if (world == null) return 0;

        // Fast exit: if no pending action, do nothing.
        final long taskStartNs = System.nanoTime();
final RetrogenStateStore.PendingActionView pending = RetrogenStateStore.getPendingActionView();
        // With no pending action the pass returns 0 before touching any cursor, gate or log.
        if (pending == null) return 0;

        // While approval is outstanding, only automatic removals may proceed. An action awaiting
        // approval with no auto-remove ores stops the pass before any chunk is examined.
        final boolean allowAutoRemoveWhileAwaitingApproval =
                pending.awaitingApproval
                        && pending.autoRemoveOreKeys != null
                        && !pending.autoRemoveOreKeys.isEmpty();

        if (pending.awaitingApproval && !allowAutoRemoveWhileAwaitingApproval) return 0;

        // Join-time guard: avoid retrogen/cleanup work immediately after player join.
        if (shouldDeferImmediateSweepForRecentJoin()) return 0;

        // If the pending action itself changed, reset per-pass state.
        try {
            long created = pending.createdAtMillis;
            // Combines the three ore-key set hashes with a multiplier of 31 and counts a null set
            // as 0. Adding or removing any ore key therefore normally changes h, even when the
            // creation time stays the same.
            int h = 1;
            h = 31 * h + (pending.injectOreKeys != null ? pending.injectOreKeys.hashCode() : 0);
            h = 31 * h + (pending.autoRemoveOreKeys != null ? pending.autoRemoveOreKeys.hashCode() : 0);
            h = 31 * h + (pending.removeOreKeys != null ? pending.removeOreKeys.hashCode() : 0);
            if (created != lastPendingActionCreatedAtMs || h != lastPendingActionHash) {
                lastPendingActionCreatedAtMs = created;
                lastPendingActionHash = h;
                // Clearing these restarts every world at cursor 0 and lets the idle and
                // disk-completion notices fire again for the new action.
                immediateSweepCursorByWorld.clear();
                immediateSweepIdleLoggedWorlds.clear();
                retrogenDiskCompleteLoggedByWorld.clear();
            }
        } catch (Throwable ignored) {
            // ignore
        }

final String worldName = world.getName();
        // worldKey indexes the action's per-world chunk target maps, while worldName keys this
        // plugin's own cursor and log maps.
        final String worldKey = resolvePendingWorldKey(pending, worldName);

        announceCleanupStatus(pending);

// Priority cleanup pass for players; runs before the loaded-chunk sweep and its budgets.
try {
// A true result ends the call at once with 1 and skips the loaded-chunk sweep for this call. It
// also re-arms the caught-up notice. An exception thrown here is swallowed, and the normal sweep
// continues.
if (runPriorityPlayerAutoRemovePass(world, pending)) {
immediateSweepIdleLoggedWorlds.remove(worldName);
return 1;
}
} catch (Throwable ignored) {
// ignore
}

// If the action has explicit chunk targets for this world, we treat it as a targeted sweep.
        Set<Long> targetInject = pending.targetChunks != null ? pending.targetChunks.get(worldKey) : null;
        Set<Long> targetRemove = pending.autoRemoveChunks != null ? pending.autoRemoveChunks.get(worldKey) : null;

        // When either target set for this world is non-empty, only those chunks count as work,
        // plus cleanup candidates that still hold passes for removed ores. Otherwise every loaded
        // chunk is checked with RetrogenStateStore.hasPendingWorkForChunk.
        final boolean hasExplicitTargets =
                (targetInject != null && !targetInject.isEmpty())
                        || (targetRemove != null && !targetRemove.isEmpty());

        final int timeBudgetMs = immediateSweepTuning != null ? immediateSweepTuning.timeBudgetMs : 6;
        final int scanBudget   = immediateSweepTuning != null ? immediateSweepTuning.scanBudget   : 2048;
        final int chunkBudget  = immediateSweepTuning != null ? immediateSweepTuning.chunkBudget  : 16;

        long[] loaded = getLoadedChunkIndexes(world);
        final int loadedCount = (loaded != null) ? loaded.length : 0;
        // loadedCount is taken from the same array the loop walks, so the progress and caught-up
        // messages report that same snapshot.
        if (loaded == null || loaded.length == 0) return 0;

        // Snapshot cursor for this world.
        int cursor = 0;
        try {
            cursor = immediateSweepCursorByWorld.getOrDefault(worldName, 0);
        } catch (Throwable ignored) {
            cursor = 0;
        }
        if (cursor < 0) cursor = 0;
        // The saved cursor can be stale when fewer chunks are loaded now. For example, cursor 40
        // with 30 loaded chunks restarts at 0 instead of wrapping.
        if (cursor >= loaded.length) cursor = 0;

        // Time-budgeted loop.
        final long startNs = System.nanoTime();
        // A configured budget of 0 or less still becomes 1 ms (1_000_000 ns), so the budget never
        // reaches zero.
        final long maxNs = Math.max(1, timeBudgetMs) * 1_000_000L;

        int checked = 0;
        int attempted = 0;
        int completed = 0;

        boolean timeExceeded = false;

        // The loop stops at whichever limit comes first: every loaded chunk visited once,
        // scanBudget chunks looked at, chunkBudget chunks processed, or the time budget spent.
        // Chunks without work count toward checked but not toward attempted.
        for (int i = 0; i < loaded.length && checked < scanBudget && attempted < chunkBudget; i++) {

            // Time check: bail out cleanly.
            if ((System.nanoTime() - startNs) >= maxNs) { timeExceeded = true; break; }

            int pos = cursor + i;
            // Wraps the window around the array. With 12 loaded chunks and cursor 10, i = 5 gives
            // pos 15, which becomes 3.
            if (pos >= loaded.length) pos = pos % loaded.length;

            final long idx = loaded[pos];
            checked++;

            final WorldChunk chunk = getLoadedChunk(world, idx);
            // A null chunk still counts as checked, so it uses up scan budget without being
            // processed.
            if (chunk == null) continue;

            // Gate: explicit targets (when present) or the pending-work check for this world.
            boolean hasWork = false;
            if (hasExplicitTargets) {
                // Targets are stored as packed chunk keys, so the chunk's X and Z are packed the
                // same way before the set lookups.
                long ck = RetrogenStateStore.chunkKey(chunk.getX(), chunk.getZ());
                hasWork = (targetInject != null && targetInject.contains(ck))
                        || (targetRemove != null && targetRemove.contains(ck));

                // With cleanup targets queued, also check whether this chunk still has passes for the removed ores.
                if (!hasWork && targetRemove != null && !targetRemove.isEmpty()
                        && pending.autoRemoveOreKeys != null && !pending.autoRemoveOreKeys.isEmpty()) {
                    try {
                        // A lookup failure is treated as no work, so a chunk that cannot be
                        // checked is simply skipped on this pass.
                        hasWork = RetrogenStateStore.chunkHasOrePassesForOres(worldName, chunk.getX(), chunk.getZ(), pending.autoRemoveOreKeys);
                    } catch (Throwable ignored) {
                        hasWork = false;
                    }
                }
            } else {
                try {
                    hasWork = RetrogenStateStore.hasPendingWorkForChunk(worldName, chunk.getX(), chunk.getZ());
                } catch (Throwable ignored) {
                    hasWork = false;
                }
            }

            if (!hasWork) continue;

            attempted++;
            // completed counts chunks for which processPendingRetrogenChunk returned true. It
            // appears only in the progress log and does not change the return value.
            if (processPendingRetrogenChunk(chunk)) completed++;
        }

        // Advance cursor for the next tick.
        // Prevent "getting stuck" in a small orbit cycle when the chunk count shares a common factor with the stride.
        int advance = Math.max(1, checked);
        if (loaded.length > 1) {
            try {
                // Example: 12 loaded chunks with 4 checked gives gcd 4, so candidate 5 (gcd 1) is
                // used. With 6 loaded and 2 checked, candidate 3 has gcd 3, so the stride falls
                // back to 1. A stride coprime with the length keeps successive windows from
                // cycling through the same few start points.
                int g = gcdPositive(loaded.length, advance);
                if (g > 1) {
                    int candidate = advance + 1;
                    if (gcdPositive(loaded.length, candidate) == 1) {
                        advance = candidate;
                    } else {
                        advance = 1;
                    }
                }
            } catch (Throwable ignored) {
                advance = 1;
            }
        }
        int nextCursor = cursor + advance;
        // The next pass starts here; cursor 9 plus advance 5 over 12 chunks starts at 2. The put
        // is best-effort, and if it fails the old cursor stays.
        if (loaded.length > 0) nextCursor = nextCursor % loaded.length;
        try { immediateSweepCursorByWorld.put(worldName, nextCursor); } catch (Throwable ignored) { }

        // If we processed any chunks, keep a light periodic log so progress is visible in logs.
        // Completion logs are sent separately when the loaded-chunk queue for this pending action has no matches left.
        if (attempted > 0) {
            immediateSweepIdleLoggedWorlds.remove(worldName);

            long now = System.currentTimeMillis();
            long last = 0L;
            try { last = lastImmediateSweepProcessedLogAtMs.getOrDefault(worldName, 0L); } catch (Throwable ignored) { }
            // At most one progress line is written per world every ten seconds. loopElapsedMs
            // covers only the chunk loop, while taskElapsedMs covers the whole call, including the
            // earlier checks and the priority pass.
            if ((now - last) > 10_000L) {
                lastImmediateSweepProcessedLogAtMs.put(worldName, now);

                final long loopElapsedMs = (System.nanoTime() - startNs) / 1_000_000L;
                final long taskElapsedMs = (System.nanoTime() - taskStartNs) / 1_000_000L;
                LOGGER.atInfo().log(
                        "Immediate retrogen pass: attempted %d chunk(s), completed %d chunk(s) (world='%s', loaded=%d, scanned=%d/%d, chunkBudget=%d, timeBudgetMs=%d, loopElapsedMs=%d, taskElapsedMs=%d, explicitTargets=%s)",
                        attempted, completed, worldName, loadedCount, checked, scanBudget, chunkBudget, timeBudgetMs,
                        loopElapsedMs, taskElapsedMs, String.valueOf(hasExplicitTargets)
                );
            }

            return attempted;
        }

// Only emit the "queue caught up" completion log once per world until work is found again.
if (!timeExceeded && !immediateSweepIdleLoggedWorlds.contains(worldName)) {
            immediateSweepIdleLoggedWorlds.add(worldName);

            // Used only to choose between the two caught-up wordings. Any queued target in this
            // world selects the message about remaining targets.
            final int explicitCount =
                    (targetInject != null ? targetInject.size() : 0)
                            + (targetRemove != null ? targetRemove.size() : 0);
String completionText = null;
boolean sendCompletionToInitiatorChat = false;

try {
// Any failure in the disk check leaves completionText null, so the caught-up wording is used
// instead.
RetrogenDiskCompletionStatus diskStatus = computeRetrogenDiskCompletionStatus(world, worldKey, pending, targetRemove);
if (diskStatus != null && diskStatus.exact
        && diskStatus.injectRemainingChunks <= 0
        && diskStatus.cleanupRemainingChunks <= 0) {
    // Only notify once per action for each world.
    Long lastLoggedForAction = retrogenDiskCompleteLoggedByWorld.get(worldName);
    // Storing the action's creation time ties the notice to that one action. A newer action in the
    // same world can therefore announce completion again.
    if (lastLoggedForAction == null || lastLoggedForAction.longValue() != pending.createdAtMillis) {
        retrogenDiskCompleteLoggedByWorld.put(worldName, pending.createdAtMillis);
        completionText = String.format(
                Locale.ROOT,
                "Completed RetroGen on all previously explored chunks on disk in world '%s' (generated=%d). "
                        + "Newly generated chunks use normal world generation (not retrogen).",
                worldName,
                Math.max(0, diskStatus.generatedChunksOnDisk)
        );
sendCompletionToInitiatorChat = true;
    }
}
} catch (Throwable ignored) {
}

// The caught-up notices are only logged. Only the disk-complete notice is also sent to the
// initiator's chat.
if (completionText == null) {
if (explicitCount > 0) {
completionText = String.format(
        Locale.ROOT,
        "RetroGen loaded-chunk sweep is currently caught up in world '%s' (loaded=%d). "
                + "Remaining queued retrogen targets will process as those chunks load.",
        worldName,
        loadedCount
);
} else {
completionText = String.format(
        Locale.ROOT,
        "RetroGen loaded-chunk sweep is currently caught up in world '%s' (loaded=%d). "
                + "Retrogen remains pending for other previously explored chunks that load later. "
                + "Newly generated chunks use normal world generation (not retrogen).",
        worldName,
        loadedCount
);
}
}

LOGGER.atInfo().log("%s", completionText);

if (sendCompletionToInitiatorChat) {
maybeSendRetrogenCompletionToInitiator(worldName, pending.createdAtMillis, completionText);
}
}
        return 0;
    }

    /**
     * Records who opened the prompt and when, which starts the two-minute lock window. If reading
     * the UUID throws, both fields are reset so that no half-set lock remains.
     */
    private void setActiveRetrogenPromptPlayer(PlayerRef player) {
        if (player == null) return;
        try {
            this.activeRetrogenPromptPlayerUuid = player.getUuid();
            this.activeRetrogenPromptAtMillis = System.currentTimeMillis();
        } catch (Throwable ignored) {
            this.activeRetrogenPromptPlayerUuid = null;
            this.activeRetrogenPromptAtMillis = 0L;
        }
    }

    private void clearActiveRetrogenPromptPlayer() {
        this.activeRetrogenPromptPlayerUuid = null;
        this.activeRetrogenPromptAtMillis = 0L;
    }

    /**
     * Releases the lock only when this player is the one holding it, so another player's lock is
     * left in place. The volatile field is read once so the comparison uses a single value.
     */
    private void clearActiveRetrogenPromptPlayerIfSame(PlayerRef player) {
        if (player == null) return;
        UUID active = this.activeRetrogenPromptPlayerUuid;
        if (active == null) return;

        try {
            UUID id = player.getUuid();
            if (id != null && id.equals(active)) {
                clearActiveRetrogenPromptPlayer();
            }
        } catch (Throwable ignored) {
            // ignore
        }
    }

    /**
     * Detect whether OreGenLibrary is currently showing its retrogen prompt page.
     *
     * <p>The lock is set via {@link #setActiveRetrogenPromptPlayer(PlayerRef)}; it holds only while that
     * connected player still has the prompt page open, and it expires after a timeout.</p>
     */
    private boolean hasActiveRetrogenPromptLock() {
        // Reading the volatile fields into locals keeps each comparison on a single value even if
        // another call clears the lock in the meantime.
        UUID active = this.activeRetrogenPromptPlayerUuid;
        if (active == null) return false;

        long t = this.activeRetrogenPromptAtMillis;
        if (t <= 0L) {
            clearActiveRetrogenPromptPlayer();
            return false;
        }

        // The lock expires after two minutes.
        if (System.currentTimeMillis() - t > RETROGEN_PROMPT_STALE_MS) {
            clearActiveRetrogenPromptPlayer();
            return false;
        }

        // The holder must be found among connected players, and their current custom page must be
        // the prompt page, compared by class name. Any other outcome for the holder clears the
        // lock, including a failure while reading components.
        for (PlayerRef pr : this.connectedPlayers) {
            if (pr == null) continue;
            try {
                UUID id = pr.getUuid();
                if (id != null && id.equals(active)) {
                    // Confirm the player is still on the RetrogenPromptPage; if not, clear immediately.
                    try {
                        Ref<EntityStore> ref = pr.getReference();
                        Store<EntityStore> store = (ref != null) ? ref.getStore() : null;
                        if (store != null && ref != null) {
                            Player pe = store.getComponent(ref, Player.getComponentType());
                            if (pe != null) {
                                PageManager pm = pe.getPageManager();
                                if (pm != null) {
                                    CustomUIPage current = pm.getCustomPage();
                                    if (current != null && "com.dranenix.ui.RetrogenPromptPage".equals(current.getClass().getName())) {
                                        return true;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                        // If we can't verify, the lock is released below.
                    }

                    clearActiveRetrogenPromptPlayer();
                    return false;
                }
            } catch (Throwable ignored) {
                // ignore
            }
        }

        clearActiveRetrogenPromptPlayer(); // prompting player is no longer connected
        return false;
    }

    /**
     * Returns an empty string when no action is pending. A non-blank stored summary is preferred
     * over one rebuilt from the action's fields.
     */
    public String getPendingRetrogenSummary() {
        RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        if (pending == null) return "";
        if (pending.summary != null && !pending.summary.isBlank()) {
            return pending.summary;
        }
        return buildPendingSummary(pending);
    }

    /**
     * Builds a multi-line explanation: fixed intro lines, then four ore sections from
     * appendSummarySection, then queued chunk counts. The final trim removes the trailing blank
     * lines.
     */
    private String buildPendingSummary(RetrogenStateStore.PendingRetroAction pending) {
        if (pending == null) return "";

        // These counts describe the chunk backlog that is currently queued for this action.
        int injectChunks = 0;
        if (pending.targetChunks != null) {
            for (Set<Long> s : pending.targetChunks.values()) {
                // Totals target sets across all worlds; for example, worlds with 3 and 5 targets
                // give Injection: 8.
                injectChunks += s.size();
            }
        }

        int autoRemoveChunks = 0;
        if (pending.autoRemoveChunks != null) {
            for (Set<Long> s : pending.autoRemoveChunks.values()) {
                autoRemoveChunks += s.size();
            }
        }

        StringBuilder sb = new StringBuilder(1024);

        sb.append("RetroGen explanation:");
        sb.append('\n');
sb.append("- RetroGen applies newly detected ore rules to chunks you have already explored.");
sb.append('\n');
sb.append("- It does not reset the world and does not affect untouched chunks.");
sb.append('\n');
sb.append("- Newly generated chunks always use normal world generation automatically.");
        sb.append('\n');
        sb.append('\n');

        // Ore intent summary (pack-scoped):
        // - which ores were newly detected (need approval)
        // - which ores were previously approved (pending but already approved)
        // - which ores were previously declined
        // - which ores were removed (auto cleanup)
        Set<String> newOres = (pending.newInjectOreKeys != null) ? pending.newInjectOreKeys : Collections.emptySet();
// Already-approved ores are the inject set minus the newly detected ones.
        Set<String> pendingOres = new HashSet<>(pending.injectOreKeys);
        // For example, inject {a, b, c} with newly detected {c} lists a and b as already approved
        // and c under new ores.
        pendingOres.removeAll(newOres);

        // The new-ores and declined sections print "- None" when empty. The approved and cleanup
        // sections are left out entirely when empty.
        appendSummarySection(sb, "New ores to inject (approval required):", newOres, true);
        appendSummarySection(sb, "Pending ores (already approved):", pendingOres, false);
        appendSummarySection(sb, "Previously declined new ores (optional):", pending.deferredInjectOreKeys, true);
        appendSummarySection(sb, "Automatic ore cleanup (no approval needed):", pending.autoRemoveOreKeys, false);

                sb.append('\n');

        // ==========================
        // Chunk targets (numbers)
        // ==========================
        // Injection is labelled as deferred ("low-lag mode") only when no injection chunks are queued yet
        // but the action has an injection backlog (injectOreKeys non-empty); otherwise the count is shown.
        boolean hasInjectBacklogForSummary;
        try {
            hasInjectBacklogForSummary = (pending.injectOreKeys != null) && !pending.injectOreKeys.isEmpty();
        } catch (Throwable ignored) {
            hasInjectBacklogForSummary = false;
        }

        sb.append("Chunk targets (currently queued):");

        // Injection line
        if (injectChunks == 0 && hasInjectBacklogForSummary) {
            sb.append('\n').append("Injection: Calculated after RetroGen is accepted / as chunks load (low-lag mode, prevents server lag)");
        } else {
            sb.append('\n').append("Injection: ").append(injectChunks);
        }

        // Cleanup line (always show)
        sb.append('\n').append("Cleanup: ").append(autoRemoveChunks);

        // Extra note for the deferred injection count.
        if (injectChunks == 0 && hasInjectBacklogForSummary) {
            try {
sb.append('\n');
                sb.append("\n");
sb.append("Note: Injection target counts are calculated after RetroGen is accepted to prevent server lag (low-lag mode). ");
                sb.append("Already-loaded chunks will be processed automatically, and additional explored chunks will be processed as you visit/load them.");
            } catch (Throwable ignored) {
                // ignore
            }
        }

        return sb.toString().trim();
    }

    /**
     * Groups normalized ore keys of the form pack||ore by pack and appends one line per pack. Pack
     * and ore names are both sorted case-insensitively.
     */
    private static void appendSummarySection(StringBuilder sb, String title, Set<String> oreKeys, boolean showWhenEmpty) {
        if (oreKeys == null || oreKeys.isEmpty()) {
            if (showWhenEmpty) {
                sb.append(title).append('\n');
                sb.append("- None").append('\n').append('\n');
            }
            return;
        }

        // The case-insensitive comparator also makes names equal when they differ only by case.
        // Such pack labels or ore names collapse into one entry that keeps the first spelling
        // added.
        Map<String, Set<String>> byPack = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String raw : oreKeys) {
            String key = RetrogenStateStore.normalizeOreKey(raw);
            if (key.isBlank()) continue;
            int idx = key.indexOf("||");
            // Normalized keys without the || separator, or with a blank ore part, are dropped. A
            // normalized key "||iron" lists as "(base game): iron", while "iron" alone is skipped.
            if (idx < 0) continue;
            String pack = key.substring(0, idx).trim();
            String ore = key.substring(idx + 2).trim();
            if (ore.isBlank()) continue;

            String packLabel = pack.isBlank() ? "(base game)" : pack;
            Set<String> ores = byPack.computeIfAbsent(packLabel, __ -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
            ores.add(ore);
        }

        // When every key was skipped, the section is handled exactly as an empty input.
        if (byPack.isEmpty()) {
            if (showWhenEmpty) {
                sb.append(title).append('\n');
                sb.append("- None").append('\n').append('\n');
            }
            return;
        }

        sb.append(title).append('\n');
        for (Map.Entry<String, Set<String>> e : byPack.entrySet()) {
            sb.append("- ").append(e.getKey()).append(": ").append(String.join(", ", e.getValue())).append('\n');
        }
        sb.append('\n');
    }

    /**
     * Records against the world name from RetrogenStateStore.getConfiguredWorldName rather than a
     * world chosen by the caller.
     */
    public void recordPlayerPlacedBlock(int worldX, int worldY, int worldZ, String blockKey) {
        recordPlayerPlacedBlock(RetrogenStateStore.getConfiguredWorldName(), worldX, worldY, worldZ, blockKey);
    }

    public void recordPlayerPlacedBlock(String world, int x, int y, int z, String blockKey) {
        // Null or blank block keys are ignored before reaching the store. The world name is passed
        // through unchecked.
        if (blockKey == null || blockKey.isBlank()) return;
        RetrogenStateStore.recordPlayerPlacedBlock(world, x, y, z, blockKey);
    }

    /**
     * Only Exception subclasses are caught and logged as a warning. An Error thrown by
     * reloadConfigs still propagates to the caller.
     */
    private void safeReloadConfigs(World world) {
        try {
            reloadConfigs(world);
        } catch (Exception e) {
            LOGGER.atWarning().log("OreGenLibrary config reload failed: %s", e.toString());
        }
    }

    /**
     * Reload ore configs and refresh runtime + snapshot.
     * Safe to call multiple times.
     * Detects added/removed ores and queues retro actions.
     *
     * @param world world to process (may be null for startup reloads)
     */
   public synchronized void reloadConfigs(World world) {
         // Worlds for which isForgottenTempleInstance returns true are skipped before any field or
         // store is touched.
         if (isForgottenTempleInstance(world)) {
            return;
         }
         // While reloading configs, suspend destructive cleanup detection until the scan completes cleanly.
         this.cleanupDetectionReliable = false;

         // The save root comes from the world itself when one is given; the name lookups below act
         // as fallbacks.
         Path saveRootPath = null;
         if (world != null) {
            saveRootPath = tryResolveSavePathFromWorld(world);
         }

         String saveName = null;
         if (world != null) {
            saveName = tryResolveSaveNameFromWorld(world);
         }
         // A blank or missing name from the world falls back to the pinned lastKnownSaveName, so
         // reloads started by commands or timers stay on the same save.
         if ((saveName == null || saveName.isBlank()) && this.lastKnownSaveName != null && !this.lastKnownSaveName.isBlank()) {
            saveName = this.lastKnownSaveName;
         }

         // Mods directory priority: derived from the world's save path, then looked up by save
         // name, then the active save's mods directory, with the last one tried only when a world
         // was passed.
         Path saveModsDir = null;
         if (saveRootPath != null) {
            saveModsDir = resolveSaveModsDirFromPath(saveRootPath);
        }
         if (saveModsDir == null && saveName != null && !saveName.isBlank()) {
            // Best-effort fallback based on the known save id.
            Path byName = ModConfigScanner.resolveSaveModsDirectoryByName(saveName);
            if (byName != null) {
               saveModsDir = byName;
            }
         }
         if (saveModsDir == null && world != null) {
            // Best-effort fallback to the active save's mods directory.
            saveModsDir = ModConfigScanner.resolveActiveSaveModsDirectory();
         }

         // Resolve the actual save DATA directory (not ".../mods"), so single + multi are consistent.
         // mods dir is typically ".../<saveName>/mods" -> parent is the save data root
         Path worldDataDir = null;
         // If normalizing the save root throws, the raw path is kept rather than losing the
         // directory.
         if (saveRootPath != null) {
            try {
               worldDataDir = saveRootPath.toAbsolutePath().normalize();
            } catch (Throwable ignored) {
               worldDataDir = saveRootPath;
            }
         }
         // Without a save root, the parent of the mods directory is taken as the data directory,
         // for example a mods folder ending in Alpha/mods gives the Alpha folder.
         if (worldDataDir == null && saveModsDir != null) {
            try {
               Path p = saveModsDir.getParent();
               if (p != null) worldDataDir = p.toAbsolutePath().normalize();
            } catch (Throwable ignored) {
            }
         }

         // Keep the best-known save name pinned so later reloads (command/timer) don't pick a different save.
         if (saveModsDir != null) {
            try {
               Path saveRoot = saveModsDir.getParent();
               if (saveRoot != null && saveRoot.getFileName() != null) {
                  String derived = saveRoot.getFileName().toString();
                  if (derived != null && !derived.isBlank()) {
                     this.lastKnownSaveName = derived;
                     saveName = derived;
                  }
               }
            } catch (Throwable ignored) {
            }
         }

         // Server config is read again on each reload; the instance policy reads the save's mods
         // directory only in singleplayer and otherwise loads with null.
         this.retrogenConfig = RetrogenServerConfig.load();
         this.instanceWorldPolicy = InstanceWorldPolicyConfig.load(Constants.SINGLEPLAYER ? saveModsDir : null);
         this.saveWorldPolicies.clear();
         // Point teleport memory and retrogen state at this save's data directory.
         try {
            // The stores must be pointed at this save before normalizePendingRetrogenAction and
            // detection read pending actions and snapshots from them; with no data directory only
            // the retrogen store is configured, with a null directory and the world name.
            if (worldDataDir != null) {
               TeleportMemory.configureSaveDirectory(worldDataDir);
               RetrogenStateStore.configureSaveDirectory(worldDataDir, world != null ? world.getName() : null);
            } else {
               RetrogenStateStore.configureSaveDirectory(null, world != null ? world.getName() : null);
            }
         } catch (Throwable ignored) {
         }
         // Eligibility is refreshed after the store has switched saves, so players are judged
         // against this save's pending state.
         for (PlayerRef pr : this.connectedPlayers) {
            if (pr != null) refreshPromptEligibility(pr);
         }
         // Normalize any persisted pending action.
         try {
            // Normalization failures are swallowed so a damaged pending action cannot stop the ore
            // config from loading.
            normalizePendingRetrogenAction();
         } catch (Throwable ignored) {
         }

         // An exact list of active mods for the save takes priority over scanning directories.
         List<Path> activeModPaths = resolveActiveModPathsBestEffort(saveModsDir);
         List<String> scanParts = new ArrayList<String>();

         List<ModConfigScanner.LoadedModConfig> loadedModConfigs =Collections.emptyList();
         int scannedModEntryCount = 0;
         OreConfig config;

         if (activeModPaths != null && !activeModPaths.isEmpty()) {
            // If the server provides/records the active mods for this world, use that exact list.
            loadedModConfigs = ModConfigScanner.loadConfigsFromModPaths(activeModPaths);
            config = mergeLoadedModConfigs(loadedModConfigs);
            // With an exact list, each path counts as one scanned entry and is shown as its own
            // part of the scan label.
            scannedModEntryCount = activeModPaths.size();
            for (Path p : activeModPaths) scanParts.add(String.valueOf(p));
         } else {
            // Fallback: broad scan.
            LinkedHashSet<Path> scanSet = new LinkedHashSet<Path>();

            // The directory holding this plugin's own file is added first; all roots are made
            // absolute and normalized, and the LinkedHashSet keeps that order while dropping a
            // directory reached twice.
            try {
               Path selfJar = this.getFile();
               if (selfJar != null) {
                  Path parent = selfJar.toAbsolutePath().normalize().getParent();
                  if (parent != null && Files.isDirectory(parent)) {
                     scanSet.add(parent);
                  }
               }
            } catch (Throwable ignored) {
            }

            for (Path p : ModConfigScanner.resolveModScanDirectories()) {
               if (p != null && Files.isDirectory(p)) {
                  scanSet.add(p.toAbsolutePath().normalize());
                  }
            }
            if (saveModsDir != null && Files.isDirectory(saveModsDir)) {
               scanSet.add(saveModsDir.toAbsolutePath().normalize());
            }

            List<Path> scanRoots = new ArrayList<Path>(scanSet);
            for (Path p : scanRoots) scanParts.add(String.valueOf(p));

            // Mod entries are listed from all roots; if none of them yields a config,
            // loadMergedConfig reads the roots directly as a last resort.
            List<Path> modEntries = ModConfigScanner.listModEntries(scanRoots);
            scannedModEntryCount = modEntries.size();
            loadedModConfigs = ModConfigScanner.loadConfigsFromModPaths(modEntries);
            if(loadedModConfigs != null && !loadedModConfigs.isEmpty()){
               config = mergeLoadedModConfigs(loadedModConfigs);
            }else{
               config = ModConfigScanner.loadMergedConfig(scanRoots);
            }
         }

         // Configure ore multipliers (server-level file: mods/oregenlibrary-data/oregenlibrary-ore-multipliers.ini).
         // In SINGLEPLAYER, each save uses the file in its own oregenlibrary-data folder (loaded once and cached).
         // Otherwise the server-level file is used.
         Path serverMultiplierFile = Path.of("mods", "oregenlibrary-data", "oregenlibrary-ore-multipliers.ini");
         OreMultipliers serverMultipliers = OreMultipliers.load(serverMultiplierFile);
         ConcurrentHashMap<Path, OreMultipliers> saveMultipliers = new ConcurrentHashMap<Path, OreMultipliers>();
         // The multiplier lookup runs per chunk: outside singleplayer, or when the chunk's world
         // or save mods directory is unknown, the server file is used; otherwise the save's own
         // file is loaded once and cached.
         runtime = new OreGenRuntime(config, injectionCallbacks, this.instanceWorldPolicy, chunk -> {
            if (!Constants.SINGLEPLAYER) return serverMultipliers;
            World w = ChunkAccess.getWorld(chunk);
            if (w == null) return serverMultipliers;
            Path mods = resolveMultiplierSaveMods(w.getSavePath());
            if (mods == null) return serverMultipliers;
            Path file = mods.resolve("oregenlibrary-data").resolve("oregenlibrary-ore-multipliers.ini");
            // A save whose data file is the server file itself reuses the already loaded server
            // multipliers instead of a second copy.
            if (file.equals(serverMultiplierFile.toAbsolutePath().normalize())) return serverMultipliers;
            // The cache map is created per reload, so edited save files are read again after the
            // next reload.
            return saveMultipliers.computeIfAbsent(file, OreMultipliers::load);
        });
         // lastConfig must be set before detection runs, because handleRetrogenDetectionAndQueue
         // reads its active blocks.
         lastConfig = config;
         RetrogenStateStore.setActiveOreBlockKeys(OreSnapshot.activeBlocks(config));

         // Log the resolved value back out so it's obvious what happened.
         String scanLabel = scanParts.isEmpty() ? "(none)" : String.join(" | ", scanParts);

         String msg = String.format(Locale.ROOT,
               "Loaded %d ore definitions from %d mod config files (scan dirs: %s)",
               config.getOres().size(),
               config.getSourceFiles().size(),
               scanLabel);
         // The summary is logged on the first reload and afterwards only when its text differs
         // from the last one logged.
         if (!didLogConfigLoad || !msg.equals(lastConfigLoadMessage)) {
            didLogConfigLoad = true;
            lastConfigLoadMessage = msg;
            LOGGER.atInfo().log("%s", msg);
        }
         try {
            List<String> issues = buildConfigOnlyIssueLines(config);
            if (issues != null && !issues.isEmpty()) {
               // The digest is the hex hash of all issue lines joined plus their count, so an
               // unchanged issue list is not warned about on every reload.
               String digest = Integer.toHexString(String.join("\n", issues).hashCode()) + ":" + issues.size();
               if (!digest.equals(lastConfigIssueLogDigest)) {
                  lastConfigIssueLogDigest = digest;
                  for (String l : issues) {
                     LOGGER.atWarning().log("%s", l);
                 }
              }
           }
        } catch (Throwable ignored) {
        }
         // If we scanned mods but found no config files, provide a helpful hint (once).
         boolean foundAnyModConfigFiles = (loadedModConfigs != null && !loadedModConfigs.isEmpty());
         // The no-config hint is shown once and re-armed only after a reload that finds configs
         // again.
         if (!foundAnyModConfigFiles) {
            // Only warn once until config files are found again.
            if (!didLogNoConfigHint) {
               didLogNoConfigHint = true;
               LOGGER.atWarning().log(
                     "No CustomOreTypes.xml files were found after scanning %d mod entries across %d scan directories. "
                     + "Expected path: %s (inside a mod folder/jar/zip). You can override with DRANENIX_MODS_DIR.",
                     scannedModEntryCount,
                     scanParts.size(),
                     "Ore_Gen/CustomOreTypes.xml");

               // With DRANENIX_DEBUG set, the directories that were scanned are also logged at
               // info level.
               boolean debug = getEnvBool("DRANENIX_DEBUG", false);
               if (debug) {
                  LOGGER.atInfo().log("No-config scan dirs: %s", scanLabel);
              }
          }
         } else {
            // If configs appear, allow the hint to be printed again should they disappear later.
            didLogNoConfigHint = false;
        }
         // Detect modular pack ore changes and queue retro jobs on next join.
         try {
            // Detection runs last so it sees the configs loaded and lastConfig set above; any
            // failure is logged as a warning and does not undo the reload.
            handleRetrogenDetectionAndQueue(loadedModConfigs, world);
         } catch (Throwable t) {
            LOGGER.atWarning().log("[OreGenLibrary] Retrogen detection failed: %s", String.valueOf(t));
        }
    }

   /**
    * Collapses the stored pending action into a single consistent form: removeOreKeys,
    * autoRemoveOreKeys and deferredRemoveOreKeys are folded into one set written to both remove
    * fields, the deferred removals are emptied, the inject keys are deduplicated, the targets are
    * rebuilt from the store, the key lists for target and auto-remove chunks are cleared and the
    * summary is rebuilt. For example remove {a}, autoRemove {b} and deferred {a, c} become remove
    * = autoRemove = {a, b, c}. An action with no chunk targets and no inject keys is cleared from
    * the store; any other action is written back.
    */
   private void normalizePendingRetrogenAction() {
         RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
         if (pending == null) {
            return;
         }

         HashSet<String> inject = new HashSet<String>();
         HashSet<String> autoRemove = new HashSet<String>();

         if (pending.injectOreKeys != null) {
            inject.addAll(pending.injectOreKeys);
         }
         if (pending.removeOreKeys != null) {
            autoRemove.addAll(pending.removeOreKeys);
         }
         if (pending.autoRemoveOreKeys != null) {
            autoRemove.addAll(pending.autoRemoveOreKeys);
         }
         if (pending.deferredRemoveOreKeys != null && !pending.deferredRemoveOreKeys.isEmpty()) {
            autoRemove.addAll(pending.deferredRemoveOreKeys);
            pending.deferredRemoveOreKeys.clear();
         }

         // Rebuild the one-shot target maps from the state store.
         RetrogenStateStore.populatePendingTargets(pending);

         // Equivalent keys may appear in different fields. Keep them in one slot so every size
         // check, clear operation and save write uses the same active pending action.
         pending.injectOreKeys.clear();
         pending.injectOreKeys.addAll(inject);
         pending.removeOreKeys.clear();
         pending.removeOreKeys.addAll(autoRemove);
         pending.autoRemoveOreKeys.clear();
         pending.autoRemoveOreKeys.addAll(autoRemove);
         pending.targetChunkKeys.clear();
         pending.autoRemoveChunkKeys.clear();
         pending.summary = buildPendingSummary(pending);

         // Remove only empty actions; an inject backlog stays pending even without chunk targets.
         boolean hasInjectBacklog = pending.injectOreKeys != null && !pending.injectOreKeys.isEmpty();
         boolean mapsEmpty = pending.targetChunks.isEmpty() && pending.autoRemoveChunks.isEmpty();
         if (mapsEmpty && !hasInjectBacklog) {
            RetrogenStateStore.clearPendingAction();
            return;
        }
         RetrogenStateStore.setPendingAction(pending);
    }
   /**
    * Folds each loaded mod config into a fresh OreConfig in list order, passing the mod path as
    * text for the source; null entries and entries without a config are skipped, and a null or
    * empty list gives an empty config.
    */
   private OreConfig mergeLoadedModConfigs(List<ModConfigScanner.LoadedModConfig> loaded) {
         OreConfig merged = new OreConfig();
         if (loaded == null || loaded.isEmpty()) return merged;
         for (ModConfigScanner.LoadedModConfig m : loaded) {
            if (m == null) continue;
            OreConfig cfg = m.getConfig();
            if (cfg == null) continue;
            merged.merge(cfg, String.valueOf(m.getModPath()));
        }
         return merged;
    }

    /**
     * Builds the snapshot of current config and queues retro actions if ores were added or removed.
     * No gameplay blocks are changed here.
     */
   private void handleRetrogenDetectionAndQueue(List<ModConfigScanner.LoadedModConfig> loaded, World world) {
         // Detection is reliable only when the store reports a healthy state and no loaded config
         // has an issue starting with "ERROR:"; a null list counts as having no errors.
         cleanupDetectionReliable = RetrogenStateStore.isStateHealthy() &&
               (loaded == null || loaded.stream().noneMatch(entry -> entry != null
                     && entry.getConfig().getIssues().stream().anyMatch(issue -> issue != null && issue.startsWith("ERROR:"))));
         // Returning here also leaves the stored snapshot untouched, so the changes are still
         // found on the next reload that passes this check.
         if (!cleanupDetectionReliable) {
            LOGGER.atWarning().log("Ore removal detection and cleanup suspended until ore configuration errors are fixed.");
            return;
         }

         Map<String, Map<String, String>> current = buildCurrentSnapshot(loaded);
         Map<String, Map<String, String>> previous = RetrogenStateStore.getModSnapshotCopy();
         // With no stored mod snapshot, the recorded baseline stands in as the previous state.
         if (previous == null || previous.isEmpty()) {
            previous = RetrogenStateStore.getRecordedSnapshotBaseline();
         }
         // This runs before the diff, so cleanup queued for ores that are configured again is
         // dropped even when the diff shows no change.
         reconcileReintroducedCleanup(current);

         // Without a baseline and without a pending action there is nothing to diff against yet.
         if ((previous == null || previous.isEmpty())&& RetrogenStateStore.getPendingActionCopy() == null) {
            RetrogenStateStore.setModSnapshot(current);
            return;
         }

         // With no changes, auto-remove chunk targets are still refreshed from history, and the
         // snapshot is written only when it differs in content, sparing redundant writes.
         SnapshotDiff diff = diffSnapshots(previous, current);
         if (!diff.hasChanges()) {
            try {
               boolean refreshedAutoRemoveTargets = RetrogenStateStore.refreshPendingAutoRemoveTargetsFromHistory();
               if (refreshedAutoRemoveTargets) {
                  LOGGER.atInfo().log("[OreGenLibrary] Refreshed pending auto-remove chunk targets from ore-pass/placement history.");
               }
            } catch (Throwable ignored) {
            }
            if (!Objects.equals(previous, current)) {
                RetrogenStateStore.setModSnapshot(current);
            }
            return;
        }

         RetrogenStateStore.PendingRetroAction action = RetrogenStateStore.getPendingActionCopy();
         // Computed from the stored action before a new one may replace it, so only a backlog that
         // was already approved counts here.
         boolean hadApprovedInjectBacklog = action != null
               && !action.awaitingApproval
               && action.injectOreKeys != null
               && !action.injectOreKeys.isEmpty();

         if (action == null) {
            action = new RetrogenStateStore.PendingRetroAction();
        }

         // Ores that are active again (re-added by the diff, or whose block is active again)
         // are no longer queued for cleanup.
         Set<String> reintroduced = new HashSet<>(diff.injectOreKeys);
         Set<String> activeBlocks = OreSnapshot.activeBlocks(this.lastConfig);
         for (String key : action.autoRemoveOreKeys) {
            String id = extractOreIdFromQualifiedKey(key);
            if (id.startsWith("@block:") && activeBlocks.contains(id.substring(7))) reintroduced.add(key);
        }
         action.autoRemoveOreKeys.removeAll(reintroduced);
         action.removeOreKeys.removeAll(reintroduced);
         action.deferredRemoveOreKeys.removeAll(reintroduced);

         // Merge the new diff into any existing pending action.
         action.injectOreKeys.addAll(diff.injectOreKeys);
         action.newInjectOreKeys.addAll(diff.injectOreKeys);
         action.removeOreKeys.addAll(diff.removeOreKeys);
         action.autoRemoveOreKeys.addAll(diff.removeOreKeys);
         // Ores declined earlier wait in the store's deferred changes; the prompt offers them.
         action.deferredInjectOreKeys.addAll(RetrogenStateStore.getDeferredChangesCopy().injectOreKeys);

         // If a config now removes an ore that was queued for retrogen, the removal wins.
         if (diff.removeOreKeys != null && !diff.removeOreKeys.isEmpty()) {
            action.injectOreKeys.removeAll(diff.removeOreKeys);
            action.deferredInjectOreKeys.removeAll(diff.removeOreKeys);
        }

         // Rebuild one-shot target chunk sets from the state store.
         RetrogenStateStore.populatePendingTargets(action);
         // When ores were removed, seed the automatic cleanup targets from the history on disk.
         if (diff.removeOreKeys != null && !diff.removeOreKeys.isEmpty()) {
            // Only reloads that remove ores seed cleanup chunk targets from the history on disk.
            seedAutomaticCleanupTargetsFromDisk(action, world);
        }
         action.createdAtMillis = System.currentTimeMillis();
         action.summary = buildPendingSummary(action);

         boolean hasInjectTargets = action.targetChunks != null && !action.targetChunks.isEmpty();
         boolean hasAutoRemoveTargets = action.autoRemoveChunks != null && !action.autoRemoveChunks.isEmpty();
         boolean hasInjectBacklog = action.injectOreKeys != null && !action.injectOreKeys.isEmpty();

         // Falls back to loading the server config if the field is null.
         RetrogenServerConfig cfg = this.retrogenConfig != null ? this.retrogenConfig : RetrogenServerConfig.load();
         // In PROMPT mode a backlog that was already approved and is still present is not asked
         // about again, so its rediscovered keys are dropped from newInjectOreKeys and the summary
         // is rebuilt.
         boolean preserveExistingApprovedInject = cfg.getRetroPolicy() == RetrogenServerConfig.RetroPolicy.PROMPT
               && hadApprovedInjectBacklog
               && hasInjectBacklog;
         // In PROMPT mode, an already approved backlog is kept as it is; its rediscovered injections
         // are not treated as new prompt candidates.
         if (preserveExistingApprovedInject
               && action.newInjectOreKeys != null
               && !action.newInjectOreKeys.isEmpty()) {
            action.newInjectOreKeys.clear();
            action.summary = buildPendingSummary(action);
        }

         // AUTO_DECLINE moves all inject keys to the store's deferred changes and clears the
         // inject work, and keeps the action only while cleanup chunks remain.
         if (cfg.getRetroPolicy() == RetrogenServerConfig.RetroPolicy.AUTO_DECLINE) {
            // AUTO_DECLINE: defer the injects and keep only the cleanup work.
            RetrogenStateStore.mergeDeferredChanges(action.injectOreKeys, Collections.emptySet());
            action.injectOreKeys.clear();
            action.targetChunks.clear();
            action.deferredInjectOreKeys.clear();
            action.awaitingApproval = false;
            action.summary = buildPendingSummary(action);
            if (hasAutoRemoveTargets) {
                RetrogenStateStore.setPendingAction(action);
            } else {
                RetrogenStateStore.clearPendingAction();
            }
            RetrogenStateStore.setModSnapshot(current);
            return;
        }

         // Only persist/prompt if there are chunks that need unresolved/removal work.
         if (!hasInjectTargets && !hasAutoRemoveTargets) {
            // Keep a still-unresolved inject backlog even without chunk targets.
            if (!hasInjectBacklog) {
                RetrogenStateStore.clearPendingAction();
            } else {
                action.awaitingApproval = !preserveExistingApprovedInject
                    && cfg.getRetroPolicy() == RetrogenServerConfig.RetroPolicy.PROMPT;
                action.summary = buildPendingSummary(action);
                RetrogenStateStore.setPendingAction(action);
            }
            // Still store the snapshot so we can diff again next time.
            RetrogenStateStore.setModSnapshot(current);
            return;
        }

         // Approval is needed only in PROMPT mode with an inject backlog that was not already
         // approved; otherwise the deferred inject keys are emptied because the work proceeds
         // directly.
         action.awaitingApproval = !preserveExistingApprovedInject && cfg.getRetroPolicy() == RetrogenServerConfig.RetroPolicy.PROMPT && hasInjectBacklog;
         if (!action.awaitingApproval) {
            // Not awaiting approval: the deferred inject entries are no longer needed.
            action.deferredInjectOreKeys.clear();
        }
         RetrogenStateStore.setPendingAction(action);

         // Store snapshot so subsequent reloads don't re-queue unchanged queues.
         RetrogenStateStore.setModSnapshot(current);

         // If policy says prompt, schedule the prompt for connected players.
         if (action.awaitingApproval && hasInjectBacklog) {
            // Prompts go out only when a world is known, and the loop stops as soon as one prompt
            // holds the active prompt lock.
            if (world != null) {
               for (PlayerRef pr : this.connectedPlayers) {
                  if (pr == null) continue;
                  scheduleRetrogenPromptOnJoin(world, pr);
                  if (hasActiveRetrogenPromptLock()) return;
              }
           }
       } else if (!action.awaitingApproval) {
            // Queued automatically: tell players so it doesn't feel "lost".
            for (PlayerRef pr : this.connectedPlayers) {
               try {
                  // The automatic-queue notice is sent only when no cleanup chunks are involved; a
                  // failed send to one player does not stop the others.
                  if (pr != null && !hasAutoRemoveTargets) {
                     pr.sendMessage(Message.raw("[OreGenLibrary] Retrogen queued automatically: " + action.summary));
                 }
              } catch (Throwable ignored) {
              }
          }
       }
    }

   private void reconcileReintroducedCleanup(Map<String,Map<String,String>> current) {
         RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
         if (pending == null || current == null) {
            return;
         }
         Set<String> active = new HashSet<>();
         Set<String> blocks = new HashSet<>();
         for (Map.Entry<String,Map<String,String>> pack : current.entrySet()) {
            for (Map.Entry<String,String> ore : pack.getValue().entrySet()) {
                active.add(qualifiedOreKey(pack.getKey(), ore.getKey()));
                blocks.addAll(OreSnapshot.blocks(ore.getValue()));
            }
        }
         boolean changed = pending.autoRemoveOreKeys.removeIf(key -> active.contains(key) || extractOreIdFromQualifiedKey(key).startsWith("@block:") && blocks.contains(extractOreIdFromQualifiedKey(key).substring(7)));
         changed |= pending.removeOreKeys.removeIf(key -> active.contains(key) || extractOreIdFromQualifiedKey(key).startsWith("@block:") && blocks.contains(extractOreIdFromQualifiedKey(key).substring(7)));
         if (changed) {
            pending.autoRemoveChunks.clear();
            RetrogenStateStore.populatePendingTargets(pending);
            RetrogenStateStore.setPendingAction(pending);
        }
    }

    /**
     * Adds every chunk index that the world's chunk loader reports as stored to
     * action.autoRemoveChunks, under the canonical world name. This happens only when the action
     * has ore keys to remove. An existing set for that world is merged into, not replaced.
     */
    private void seedAutomaticCleanupTargetsFromDisk(RetrogenStateStore.PendingRetroAction action, World world) {
        if (action == null
                || action.autoRemoveOreKeys == null
                || action.autoRemoveOreKeys.isEmpty()) {
            return;
        }
        if (world == null) {
            return;
        }

        try {
            // Indexes are first gathered into a local set, so an exception during enumeration
            // leaves the action's map unchanged, and the warning below is the only effect.
            Set<Long> onDiskChunks = new HashSet<>();
            LongListIterator it = world.getChunkStore().getLoader().getIndexes().iterator();
            while (it.hasNext()) {
                onDiskChunks.add(it.next());
            }
            // With no saved chunks, no empty per-world entry is created in autoRemoveChunks.
            if (onDiskChunks.isEmpty()) {
                return;
            }

            // Keying by canonicalWorldName lets differently spelled names of one world share a
            // single cleanup set.
            Set<Long> addTo = action.autoRemoveChunks.computeIfAbsent(
                    RetrogenStateStore.canonicalWorldName(world.getName()),
                    ignored -> new HashSet<>());

            addTo.addAll(onDiskChunks);
        } catch (Exception error) {
            LOGGER.atWarning().log(
                    "Could not enumerate saved chunks for ore cleanup: %s",
                    error.toString());
        }
    }

    /**
     * Both sets hold qualified keys in the "pack||ore" form built by qualifiedOreKey, so a
     * duplicate add collapses.
     */
    private static final class SnapshotDiff {
        final Set<String> injectOreKeys = new HashSet<>();
        final Set<String> removeOreKeys = new HashSet<>();

        boolean hasChanges() {
            return !injectOreKeys.isEmpty() || !removeOreKeys.isEmpty();
        }
    }

    /**
     * Compares two snapshots shaped pack → (ore id → signature) by key presence only. For example,
     * old {a:{iron,copper}} and new {a:{iron,tin}} give inject a||tin and remove a||copper. A
     * changed signature under an unchanged ore id adds no per-pack key; it only shows up through
     * the block-level pass at the end.
     */
    private SnapshotDiff diffSnapshots(Map<String, Map<String, String>> oldSnap,
                                       Map<String, Map<String, String>> newSnap) {
        // A null snapshot counts as empty, so a null old snapshot makes every ore in the new one
        // an injection.
        Map<String, Map<String, String>> oldMap = oldSnap != null ? oldSnap : Collections.emptyMap();
        Map<String, Map<String, String>> newMap = newSnap != null ? newSnap : Collections.emptyMap();

        SnapshotDiff out = new SnapshotDiff();

        // Packs that disappeared entirely
        for (Map.Entry<String, Map<String, String>> e : oldMap.entrySet()) {
            String pack = e.getKey();
            if (pack == null || pack.isBlank()) continue;
            if (!newMap.containsKey(pack)) {
                Map<String, String> ores = e.getValue();
                if (ores != null) {
                    for (String oreId : ores.keySet()) {
                        String key = qualifiedOreKey(pack, oreId);
                        // qualifiedOreKey returns "" when the ore id normalizes to blank, and
                        // those keys are dropped, not stored as empty strings.
                        if (!key.isBlank()) out.removeOreKeys.add(key);
                    }
                }
            }
        }

        // Per-pack diff
        for (Map.Entry<String, Map<String, String>> e : newMap.entrySet()) {
            String pack = e.getKey();
            if (pack == null || pack.isBlank()) continue;

            Map<String, String> newOres = e.getValue() != null ? e.getValue() : Collections.emptyMap();
            Map<String, String> oldOres = oldMap.get(pack);

            // Newly added pack => treat as to-inject
            if (oldOres == null) {
                for (String oreId : newOres.keySet()) {
                    String key = qualifiedOreKey(pack, oreId);
                    if (!key.isBlank()) out.injectOreKeys.add(key);
                }
                continue;
            }

            // Two set differences over the raw ore ids: added is new minus old, and removed is old
            // minus new.
            Set<String> added = new HashSet<>(newOres.keySet());
            added.removeAll(oldOres.keySet());

            Set<String> removed = new HashSet<>(oldOres.keySet());
            removed.removeAll(newOres.keySet());

            for (String oreId : removed) {
                String key = qualifiedOreKey(pack, oreId);
                if (!key.isBlank()) out.removeOreKeys.add(key);
            }

            if (!added.isEmpty()) {
                for (String oreId : added) {
                    String key = qualifiedOreKey(pack, oreId);
                    if (!key.isBlank()) out.injectOreKeys.add(key);
                }
            }
        }

        // Block-level cleanup for plugin-managed ore definitions.
        Set<String> activeBlocks = new HashSet<>();
        for (Map<String, String> ores : newMap.values()) {
            if (ores == null) continue;
            for (String signature : ores.values()) {
                activeBlocks.addAll(OreSnapshot.blocks(signature));
            }
        }
        for (Map.Entry<String, Map<String, String>> pack : oldMap.entrySet()) {
            if (pack.getValue() == null) continue;
            for (String signature : pack.getValue().values()) {
                for (String block : OreSnapshot.blocks(signature)) {
                    if (!activeBlocks.contains(block)) {
                        // Each retired block becomes a removal key with the synthetic ore id
                        // "@block:" + block under the old pack. For example, pack a losing its
                        // only use of Ore_Iron yields the normalized form of a||@block:Ore_Iron.
                        out.removeOreKeys.add(qualifiedOreKey(pack.getKey(), "@block:" + block));
                    }
                }
            }
        }

        return out;
    }

    /**
     * Returns trimmed ore ids in lower case, with blank and null ids skipped. Locale.ROOT keeps
     * the lowering the same on every server locale. A null or empty config yields an empty mutable
     * set.
     */
    private static Set<String> collectRuntimeActiveOreIdsLower(OreConfig cfg) {
        HashSet<String> out = new HashSet<>();
        if (cfg == null || cfg.getOres() == null || cfg.getOres().isEmpty()) return out;

        for (OreDefinition od : cfg.getOres()) {
            if (od == null || od.getId() == null || od.getId().isBlank()) continue;
            String id = od.getId().trim().toLowerCase(Locale.ROOT);
            if (!id.isBlank()) out.add(id);
        }

        return out;
    }

    /**
     * Returns the given set itself when it is non-null and an immutable empty set otherwise, so
     * callers should not mutate the result.
     */
    private static Set<String> filterRecordCleanupOreKeys(Set<String> autoRemoveKeys,
                                                          Set<String> activeOreIdsLower) {
        return autoRemoveKeys != null ? autoRemoveKeys : Collections.emptySet();
    }

    /**
     * Returns the trimmed text after the first "||". For example, "pack||iron" gives "iron". With
     * no separator, or one at the very end, the whole trimmed key is returned: "iron" stays "iron"
     * and "pack||" stays "pack||".
     */
    private static String extractOreIdFromQualifiedKey(String key) {
        if (key == null || key.isBlank()) return "";

        int sep = key.indexOf("||");
        String oreId = (sep >= 0 && sep + 2 < key.length()) ? key.substring(sep + 2) : key;
        if (oreId == null) return "";
        return oreId.trim();
    }

    /**
     * Builds pack → (ore id → signature) from the loaded configs. Packs whose configs yield no
     * entries are left out, so the diff treats them as removed. When several entries share a pack
     * id, the one with the newest modification time wins. A tie goes to the later entry, because
     * only a strictly older candidate is skipped.
     */
    private Map<String, Map<String, String>> buildCurrentSnapshot(List<ModConfigScanner.LoadedModConfig> loaded) {
        HashMap<String, Map<String, String>> out = new HashMap<>();
        if (loaded == null || loaded.isEmpty()) return out;

        HashMap<String, Long> chosenMtimeByPack = new HashMap<>();
        HashMap<String, String> chosenSourceByPack = new HashMap<>();
        HashSet<String> duplicatePackIds = new HashSet<>();

        for (ModConfigScanner.LoadedModConfig mc : loaded) {
            if (mc == null) continue;
            // Packs are keyed by their normalized id, so directories that normalize to the same id
            // compete for one slot.
            String pack = RetrogenStateStore.normalizePackId(mc.getPackId());
            if (pack == null || pack.isBlank()) continue;

            OreConfig cfg = mc.getConfig();
            if (cfg == null) continue;

            HashMap<String, String> oreSigs = new HashMap<>();
            for (OreDefinition od : cfg.getOres()) {
                if (od == null || od.getId() == null || od.getId().isBlank()) continue;
                String oreId = od.getId().trim();
                oreSigs.put(oreId, buildOreSignature(od));
            }
            // Vein replace rules are stored under their ore definition id with a "vein" signature
            // of the replacement block. Because they are put after the ores, a rule overwrites an
            // ore definition that has the same id.
            for (VeinReplaceRule rule : cfg.getVeinReplaces()) {
                oreSigs.put(rule.getOreDefinitionId(),
                        OreSnapshot.encode("vein", Set.of(rule.getReplaceWith())));
            }
            if (!oreSigs.isEmpty()) {
                // The file time is read only for packs that contribute something. For example,
                // entry A at time 100 followed by B at time 200 keeps B; B followed by A skips A.
                long candidateMtime = safeSnapshotSourceLastModifiedMillis(mc.getModPath());
                Long chosenMtime = chosenMtimeByPack.get(pack);
                String candidateSource = String.valueOf(mc.getModPath());

                // If multiple directories map to same pack id, prefer the newest source file.
                if (chosenMtime != null && candidateMtime < chosenMtime) {
                    duplicatePackIds.add(pack);
                    continue;
                }
                if (chosenMtime != null) {
                    duplicatePackIds.add(pack);
                }
                chosenMtimeByPack.put(pack, candidateMtime);
                chosenSourceByPack.put(pack, candidateSource);
                out.put(pack, oreSigs);
            }
        }

        if (!duplicatePackIds.isEmpty()) {
            // Copied into a TreeSet so the duplicate warnings log in a stable, sorted order.
            for (String pack : new TreeSet<>(duplicatePackIds)) {
                String src = chosenSourceByPack.getOrDefault(pack, "(unknown)");
                LOGGER.atWarning().log(
                        "[OreGenLibrary] Multiple mod entries resolved to the same pack id '%s' during retrogen snapshot scan. Using newest source for diffing: %s",
                        pack,
                        src);
            }
        }

        return out;
    }

    /**
     * Tries the file time first, then the hash of the normalized absolute path string, then
     * Long.MIN_VALUE. A null path always sorts as oldest.
     */
    private static long safeSnapshotSourceLastModifiedMillis(Path p) {
        if (p == null) return Long.MIN_VALUE;
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (Throwable ignored) {
            try {
                return p.toAbsolutePath().normalize().toString().hashCode();
            } catch (Throwable ignored2) {
                return Long.MIN_VALUE;
            }
        }
    }

    /**
     * Joins the normalized pack and ore ids with "||". A null pack becomes "", giving "||ore", and
     * a blank ore gives "" so callers can drop it.
     */
    private static String qualifiedOreKey(String packId, String oreId) {
        String pack = RetrogenStateStore.normalizePackId(packId);
        String ore = RetrogenStateStore.normalizeOreId(oreId);
        if (ore == null || ore.isBlank()) return "";
        if (pack == null) pack = "";
        return pack + "||" + ore;
    }

    /**
     * Writes every field that affects generation into canonical text, with spawns, variants, hosts
     * and filter lists sorted, so reordering alone changes nothing. The text is then reduced to
     * hex hashCode plus length, such as "1a2b3c4d:412", and encoded together with the definition's
     * blocks.
     */
    private static String buildOreSignature(OreDefinition od) {
        if (od == null) return "";

        StringBuilder sb = new StringBuilder(512);
        sb.append("id=").append(od.getId() != null ? od.getId().trim() : "").append('|');

        // Collections are sorted so that ordering changes alone don't alter the signature.
        List<SpawnRule> spawns = od.getSpawns() != null ? new ArrayList<>(od.getSpawns()) : Collections.emptyList();
        // Sorting is by lower-cased name, with null spawns and null names sorting as "". List.sort
        // is stable, so ties keep the config's order.
        spawns.sort(Comparator.comparing(s -> s == null || s.getName() == null ? "" : s.getName().toLowerCase(Locale.ROOT)));
        for (SpawnRule sr : spawns) {
            if (sr == null) continue;
            sb.append("spawn{");
            // The name is written in its original case, so renaming only the casing still changes
            // the signature.
            sb.append("name=").append(sr.getName() != null ? sr.getName() : "").append(';');
            sb.append("chance=").append(sr.getChancePerChunkRaw()).append(';');
            sb.append("y=").append(sr.getMinY()).append(',').append(sr.getMaxY()).append(';');
            sb.append("veins=").append(sr.getVeinsMin()).append(',').append(sr.getVeinsMax()).append(';');
            sb.append("size=").append(sr.getVeinSizeMin()).append(',').append(sr.getVeinSizeMax()).append(';');
            // Crust and surface settings are part of the signature, so toggling crustOnly or
            // changing crustDepth marks the ore as changed.
            sb.append("surf=").append(sr.isCrustOnly()).append(',').append(sr.getCrustDepth()).append(',').append(sr.isExcludeSurface()).append(';');

            appendListSig(sb, "bi", sr.getBiomeIncludes());
            appendListSig(sb, "bx", sr.getBiomeExcludes());
            appendListSig(sb, "bpi", sr.getBiomePrefixIncludes());
            appendListSig(sb, "bpx", sr.getBiomePrefixExcludes());
            appendListSig(sb, "zi", sr.getZoneIncludes());
            appendListSig(sb, "zx", sr.getZoneExcludes());
            appendListSig(sb, "zpi", sr.getZonePrefixIncludes());
            appendListSig(sb, "zpx", sr.getZonePrefixExcludes());
            appendListSig(sb, "ci", sr.getCategoryIncludes());
            appendListSig(sb, "cx", sr.getCategoryExcludes());
            sb.append("instOpt=").append(sr.isIncludeSpecificInstanceWorldInjection()).append(';');
            appendListSig(sb, "ii", sr.getInstanceIncludes());
            appendListSig(sb, "ix", sr.getInstanceExcludes());

            List<OreVariant> vars = sr.getVariants() != null ? new ArrayList<>(sr.getVariants()) : Collections.emptyList();
            // Variants are ordered by lower-cased ore block id, with null blocks first as "".
            vars.sort(Comparator.comparing(v -> v == null || v.getOreBlock() == null ? "" : v.getOreBlock().toLowerCase(Locale.ROOT)));
            for (OreVariant v : vars) {
                if (v == null) continue;
                sb.append("var(")
                        .append(v.getOreBlock() != null ? v.getOreBlock() : "")
                        .append('|')
                        .append(v.getChance())
                        .append('|');
                List<String> hosts = v.getHosts() != null ? new ArrayList<>(v.getHosts()) : Collections.emptyList();
                // Hosts are ordered case-insensitively but written trimmed in their original case,
                // so a change of casing still alters the text.
                hosts.sort(String.CASE_INSENSITIVE_ORDER);
                for (String h : hosts) {
                    if (h == null) continue;
                    sb.append(h.trim()).append(',');
                }
                sb.append(')');
            }
            sb.append("}");
        }

        // Template rule, if present.
        TemplateRule tr = od.getTemplate();
        // The template section is appended only when a template exists, so a definition without
        // one gets no "tmpl{" text at all.
        if (tr != null) {
            sb.append("tmpl{");
            sb.append("base=").append(tr.getBase() != null ? tr.getBase() : "").append(';');
            sb.append("r=").append(tr.getRadius()).append(';');
            sb.append("n=").append(tr.getNearChance()).append(';');
            sb.append("m=").append(tr.getMaxExtraPerVein()).append(';');
            sb.append("y=").append(tr.getMinY()).append(',').append(tr.getMaxY()).append(';');
            sb.append("surf=").append(tr.isCrustOnly()).append(',').append(tr.getCrustDepth()).append(',').append(tr.isExcludeSurface()).append(';');
            List<OreVariant> vars = tr.getVariants() != null ? new ArrayList<>(tr.getVariants()) : Collections.emptyList();
            vars.sort(Comparator.comparing(v -> v == null || v.getOreBlock() == null ? "" : v.getOreBlock().toLowerCase(Locale.ROOT)));
            for (OreVariant v : vars) {
                if (v == null) continue;
                sb.append("tvar(")
                        .append(v.getOreBlock() != null ? v.getOreBlock() : "")
                        .append('|')
                        .append(v.getChance())
                        .append('|');
                List<String> hosts = v.getHosts() != null ? new ArrayList<>(v.getHosts()) : Collections.emptyList();
                hosts.sort(String.CASE_INSENSITIVE_ORDER);
                for (String h : hosts) {
                    if (h == null) continue;
                    sb.append(h.trim()).append(',');
                }
                sb.append(')');
            }
            sb.append('}');
        }

        // Integer.toHexString prints a negative hash as its unsigned 8-digit form. Appending the
        // length makes two different texts collide only if both hash and length match.
        return OreSnapshot.encode(
                Integer.toHexString(sb.toString().hashCode()) + ":" + sb.length(),
                OreSnapshot.blocks(od));
    }

    /**
     * Writes "key=v1,v2,;" with blank entries dropped and the values trimmed and sorted
     * case-insensitively. For example, ["Desert", " forest"] gives "bi=Desert,forest,;". A null
     * list and an empty list both give "key=;".
     */
    private static void appendListSig(StringBuilder sb, String key, List<String> values) {
        sb.append(key).append('=');
        if (values == null || values.isEmpty()) {
            sb.append(';');
            return;
        }
        ArrayList<String> c = new ArrayList<>();
        for (String v : values) {
            if (v != null && !v.isBlank()) c.add(v.trim());
        }
        c.sort(String.CASE_INSENSITIVE_ORDER);
        for (String v : c) sb.append(v).append(',');
        sb.append(';');
    }

    /**
     * Returns the plugin's own scheduler, so tasks submitted here share the single reloader
     * thread.
     */
    public ScheduledExecutorService getSchedulerUnsafe() {
        return scheduler;
    }

    /**
     * Returns whatever runtime is currently installed, which may be null.
     */
    public OreGenRuntime getRuntimeUnsafe() {
        return runtime;
    }

    public OreConfig getLastConfigUnsafe() {
        return lastConfig;
    }

    /**
     * Runs ore generation on the loaded chunks around a point.
     *
     * The Y cap and chunk budget are read from env vars:
     * - DRANENIX_CLEAR_MAXY (default 45)
     * - DRANENIX_CLEAR_BUDGET_CHUNKS (default 400)
     *
     * @return number of chunks processed
     */
    public int forceGenerateAround(World world, int centerBlockX, int centerBlockZ, int radiusChunks) {
        // A variable that is unset, blank or not an integer falls back to the default shown here.
        int clearMaxY = getEnvInt("DRANENIX_CLEAR_MAXY", 45);
        int budgetChunks = getEnvInt("DRANENIX_CLEAR_BUDGET_CHUNKS", 400);
        return forceGenerateAround(world, centerBlockX, centerBlockZ, radiusChunks, clearMaxY, budgetChunks);
    }

    /**
     * Visits each chunk position in a square of side 2r+1 around the center and processes only
     * chunks that are already loaded, recording each one as seen and processed. It returns the
     * number of chunks processed.
     */
    public int forceGenerateAround(World world, int centerBlockX, int centerBlockZ, int radiusChunks, int maxY, int budgetChunks) {
        if (isWorldBlacklisted(world)) return 0;
        if (world == null) return 0;
        OreGenRuntime rt = runtime;
        if (rt == null) return 0;

        // Stepping block coordinates by 32 moves exactly one chunk per step. For example, center x
        // 100 with dx 1 probes x 132.
        final int chunkSize = 32;
        int processed = 0;

        // The Y cap is clamped to [0, 310]: 500 becomes 310 and -5 becomes 0.
        final int yCap = Math.max(0, Math.min(maxY, 310));
        // A negative budget is clamped to 0, which means no limit.
        int budget = Math.max(0, budgetChunks);

        // The radius is clamped to [0, 32], so at most 65 × 65 = 4225 positions are probed.
        int r = Math.max(0, Math.min(radiusChunks, 32));
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // A budget of 0 means no limit.
                if (budget > 0 && processed >= budget) return processed;

                int bx = centerBlockX + dx * chunkSize;
                int bz = centerBlockZ + dz * chunkSize;
                long idx = ChunkUtil.indexChunkFromBlock(bx, bz);
                // No chunk is loaded or generated here; unloaded positions are simply skipped.
                WorldChunk chunk = getLoadedChunk(world, idx);
                if (chunk == null) continue;

                rt.processLoadedChunk(chunk, yCap);
                // The chunk is marked only after processLoadedChunk returns. It is stamped with
                // the world's full current set of qualified ore keys, so the store treats every
                // current ore as already applied to it.
                RetrogenStateStore.markChunkSeen(world.getName(), chunk.getX(), chunk.getZ());
                RetrogenStateStore.markChunkOresProcessed(world.getName(),
                    chunk.getX(),
                    chunk.getZ(),
                    rt.getAllQualifiedOreKeysSnapshotForWorld(world.getName()));
                processed++;
            }
        }
        return processed;
    }

    private static WorldChunk getLoadedChunk(World world, long idx) {
        if (world == null) return null;
        return ChunkAccess.getLoadedChunk(world, idx);
    }

    /**
     * First tries the folder that holds the save's mods directory, then the first non-blank String
     * from the listed getters in order. It returns null when nothing matches.
     */
    private static String tryResolveSaveNameFromWorld(Object world) {
        if (world == null) return null;
        Path savePath = tryResolveSavePathFromWorld(world);
        if (savePath != null) {
            try {
                Path mods = resolveSaveModsDirFromPath(savePath);
                if (mods != null) {
                    Path saveRoot = mods.getParent();
                    Path n = saveRoot != null ? saveRoot.getFileName() : null;
                    String s = n != null ? n.toString() : null;
                    if (s != null && !s.isBlank()) return s;
                }
            } catch (Throwable ignored) {}
        }

        String[] methods = {"getSaveName", "getWorldName", "getName", "getDisplayName", "getFolderName"};
        for (String m : methods) {
            Object v = tryInvoke(world, m);
            if (v instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }

    private static Path tryResolveSavePathFromWorld(Object world) {
        if (world == null) return null;

        // Tries getSavePath, getSaveDirectory and getWorldPath in that order, keeping the first
        // that returns a Path, made absolute and normalized.
        Object v = tryInvoke(world, "getSavePath");
        if (v instanceof Path p) return p.toAbsolutePath().normalize();

        v = tryInvoke(world, "getSaveDirectory");
        if (v instanceof Path p2) return p2.toAbsolutePath().normalize();

        v = tryInvoke(world, "getWorldPath");
        if (v instanceof Path p3) return p3.toAbsolutePath().normalize();

        return null;
    }

    /**
     * Walks upward until the parent is a folder named Saves (case-insensitive) and returns that
     * save folder plus "mods", without checking that it exists. For example, /x/Saves/W/universe
     * gives /x/Saves/W/mods. With no Saves ancestor, it falls back to the existence-based search.
     */
    private static Path resolveMultiplierSaveMods(Path worldPath) {
        if (worldPath == null) return null;
        Path path = worldPath.toAbsolutePath().normalize();
        while (path.getParent() != null) {
            Path parentName = path.getParent().getFileName();
            if (parentName != null && parentName.toString().equalsIgnoreCase("Saves")) {
                return path.resolve("mods");
            }
            path = path.getParent();
        }
        return resolveSaveModsDirFromPath(worldPath);
    }

    /**
     * Checks at most 10 levels, from the path itself upward. At each level it returns the level if
     * it is an existing directory named mods, or else its existing mods child. For example,
     * /s/mods/p/f finds /s/mods at the third level.
     */
    private static Path resolveSaveModsDirFromPath(Path anyPath) {
        if (anyPath == null) return null;

        Path p;
        try { p = anyPath.toAbsolutePath().normalize(); } catch (Throwable ignored) { p = anyPath; }
        if (p == null) return null;

        for (int i = 0; i < 10 && p != null; i++, p = p.getParent()) {
            try {
                // If the path itself is inside "<save>/mods/...", return that mods dir.
                Path name = p.getFileName();
                if (name != null && name.toString().equalsIgnoreCase("mods") && Files.isDirectory(p)) {
                    return p.toAbsolutePath().normalize();
                }

                // If a parent contains "mods", prefer that.
                Path mods = p.resolve("mods");
                if (Files.isDirectory(mods)) {
                    return mods.toAbsolutePath().normalize();
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * getMethod finds only public no-argument methods. setAccessible lets them be called even when
     * declared on a non-public class. A missing method and one that throws both yield null.
     */
    private static Object tryInvoke(Object target, String methodName) {
        try {
            Method m = target.getClass().getMethod(methodName);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Parses the trimmed value of the variable. Any missing, blank or non-numeric value returns
     * the fallback, never an exception.
     */
    private static int getEnvInt(String key, int fallback) {
        try {
            String v = System.getenv(key);
            if (v == null || v.trim().isEmpty()) return fallback;
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Parses an environment flag. Unset, blank or unreadable values give the fallback, and "1" and
     * "0" are mapped directly. Anything else goes through Boolean.parseBoolean, so only a
     * case-insensitive "true" is true: "yes" gives false, not the fallback.
     */
    private static boolean getEnvBool(String key, boolean fallback) {
        try {
            String v = System.getenv(key);
            if (v == null) return fallback;
            v = v.trim();
            if (v.isEmpty()) return fallback;
            if ("1".equals(v)) return true;
            if ("0".equals(v)) return false;
            return Boolean.parseBoolean(v);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    // Best-effort: return active mod pack paths from AssetModule.
    private List<Path> resolveActiveModPathsBestEffort(Path saveModsDir) {
        // A LinkedHashSet keeps the first-seen order and drops a pack that several getters or
        // fields report twice, since every entry is normalized before it is added.
        LinkedHashSet<Path> out = new LinkedHashSet<>();

        // Always include our own jar path first.
        try {
            Path selfJar = this.getFile();
            if (selfJar != null) {
                out.add(selfJar.toAbsolutePath().normalize());
            }
        } catch (Throwable ignored) {
            // ignore
        }

        try {
            AssetModule am = AssetModule.get();
            if (am == null) return new ArrayList<>(out);

            List<Object> packObjs = new ArrayList<>();

            // Try known getter names first; stop at the first one returning a map, iterable or array.
            String[] getterNames = new String[]{
                    "getLoadedPacks",
                    "getLoadedAssetPacks",
                    "getAssetPacks",
                    "getPacks",
                    "getAllPacks"
            };
            // getMethod sees only public methods, inherited ones included. A getter that returns
            // null, or a value that is not a Map, Iterable or array, falls through to the next
            // name.
            for (String mn : getterNames) {
                try {
                    Method m = am.getClass().getMethod(mn);
                    Object r = m.invoke(am);
                    if (r == null) continue;
                    if (r instanceof Map<?, ?> map) {
                        // For a map only the values are packs, because the keys are ignored here.
                        packObjs.addAll(map.values());
                        break;
                    } else if (r instanceof Iterable<?> it) {
                        for (Object o : it) packObjs.add(o);
                        break;
                    } else if (r.getClass().isArray()) {
                        int n = Array.getLength(r);
                        for (int i = 0; i < n; i++) packObjs.add(Array.get(r, i));
                        break;
                    }
                } catch (Throwable ignored) {
                    // ignore
                }
            }

            // Fallback: scan fields for a Map<String, ?>
            if (packObjs.isEmpty()) {
                try {
                    // getDeclaredFields lists only this class's own fields, not superclass ones.
                    // The try wraps the whole loop, so one field that refuses setAccessible or get
                    // ends the scan.
                    for (Field f : am.getClass().getDeclaredFields()) {
                        if (!Map.class.isAssignableFrom(f.getType())) continue;
                        f.setAccessible(true);
                        Object r = f.get(am);
                        if (!(r instanceof Map<?, ?> map)) continue;

                        // A map counts only if at least one key is a String, which skips maps
                        // keyed by other types. An empty map also fails this test, since it has no
                        // key to check.
                        boolean hasStringKey = false;
                        for (Object k : map.keySet()) {
                            if (k instanceof String) { hasStringKey = true; break; }
                        }
                        if (!hasStringKey) continue;

                        packObjs.addAll(map.values());
                        break;
                    }
                } catch (Throwable ignored) {
                    // ignore
                }
            }

            // Each pack is resolved to a Path either directly or through the first getter that
            // returns a Path or String. The public "path" field is the last resort, and a failure
            // on one pack only skips that pack.
            for (Object pack : packObjs) {
                try {
                    Path p = null;
                    if (pack instanceof Path pp) p = pp;
                    else if (pack != null) {
                        String[] pathGetters = new String[]{"getPackLocation", "getPath", "getPackPath", "getRoot", "getRootPath", "getFile", "getSourcePath", "getSource", "path"};
                        for (String pn : pathGetters) {
                            try {
                                Method m = pack.getClass().getMethod(pn);
                                Object r = m.invoke(pack);
                                if (r instanceof Path rp) {
                                    p = rp;
                                    break;
                                }
                                if (r instanceof String s) {
                                    p = Paths.get(s);
                                    break;
                                }
                            } catch (Throwable ignored) {
                                // ignore
                            }
                        }
                        if (p == null) {
                            try {
                                Field pf = pack.getClass().getField("path");
                                Object r = pf.get(pack);
                                if (r instanceof Path rp) p = rp;
                                if (r instanceof String s) p = Paths.get(s);
                            } catch (Throwable ignored) {
                                // ignore
                            }
                        }
                    }

                    if (p == null) continue;
                    try {
                        // Paths from a non-default provider, such as entries inside a zip file
                        // system, are skipped because they are not files on disk. Paths that no
                        // longer exist are skipped too.
                        if (!"file".equalsIgnoreCase(p.getFileSystem().provider().getScheme())) continue;
                        if (!Files.exists(p)) continue;
                    } catch (Throwable ignored) {
                        continue;
                    }
                    if (!p.isAbsolute()) {
                        try {
                            // A relative path is resolved against the process working directory,
                            // so "mods/x.jar" becomes <cwd>/mods/x.jar. If that throws, the
                            // relative form is kept.
                            p = Paths.get("").toAbsolutePath().resolve(p).normalize();
                        } catch (Throwable ignored) {
                            // ignore
                        }
                    } else {
                        p = p.toAbsolutePath().normalize();
                    }

                    // Reject obvious non-mod paths.
                    if (!looksLikeUserModPackPath(p)) {
                        continue;
                    }

                    // Folders need a manifest or custom ore types file; archives must be jar/zip.
                    try {
                        boolean directoryPack = Files.isDirectory(p);
                        boolean archivePack = Files.isRegularFile(p);
                        if (directoryPack) {
                            // A directory accepted at this point only because it lies under a mods
                            // folder must still hold a manifest or an Ore_Gen/CustomOreTypes.xml.
                            // A mods directory with neither is dropped.
                            if (!Files.exists(p.resolve("manifest.json")) && !Files.exists(p.resolve("Ore_Gen/CustomOreTypes.xml"))) {
                                continue;
                            }
                        } else if (archivePack) {
                            // A regular file must be a .jar or .zip. Entries that are neither a
                            // directory nor a regular file pass through unchecked.
                            String n = String.valueOf(p.getFileName()).toLowerCase(Locale.ROOT);
                            if (!(n.endsWith(".jar") || n.endsWith(".zip"))) {
                                continue;
                            }
                        }
                    } catch (Throwable ignored) {
                        continue;
                    }

                    out.add(p);
                } catch (Throwable ignored) {
                    // ignore
                }
            }
        } catch (Throwable ignored) {
            // ignore
        }

        return new ArrayList<>(out);
    }

    /**
     * Accepts a .jar or .zip file, or a directory with a manifest.json, outright. Otherwise the
     * path must have a name element equal to "mods", compared without case. For example
     * /srv/game/Mods/pack passes, /srv/game/assets/pack fails, and any I/O error counts as a
     * rejection.
     */
    private static boolean looksLikeUserModPackPath(Path p) {
        if (p == null) return false;
        try {
            // Direct mod container files/folders are the safest signal.
            if (Files.isRegularFile(p)) {
                String n = String.valueOf(p.getFileName()).toLowerCase(Locale.ROOT);
                if (n.endsWith(".jar") || n.endsWith(".zip")) return true;
            }
            if (Files.isDirectory(p)) {
                if (Files.exists(p.resolve("manifest.json"))) return true;
            }

            // Otherwise accept only paths within a mods/ tree.
            for (Path part : p) {
                if ("mods".equalsIgnoreCase(String.valueOf(part))) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the result of the first listed public no-arg method that invokes without throwing.
     * The winning Method is cached for the target's class, and a class where no name works is
     * added to the miss set and returns null from then on without probing. A cached method that
     * throws is evicted, then the names are probed again unless the class is already marked as a
     * miss.
     */
    private static Object tryInvokeCachedNoArg(Object target, String[] methodNames,
                                               Map<Class<?>, Method> cache,
                                               Set<Class<?>> missCache) {
        if (target == null) return null;
        Class<?> cls = target.getClass();

        try {
            Method cached = cache.get(cls);
            if (cached != null) {
                return cached.invoke(target);
            }
        } catch (Throwable ignored) {
            cache.remove(cls);
        }

        if (missCache.contains(cls)) return null;

        // The method is put in the cache before it is invoked, so a name found here is reused for
        // every later target of the same class.
        for (String m : methodNames) {
            try {
                Method mm = cls.getMethod(m);
                mm.setAccessible(true);
                cache.put(cls, mm);
                return mm.invoke(target);
            } catch (Throwable ignored) {
                // try next
            }
        }

        missCache.add(cls);
        return null;
    }

                /**
                 * Turns an index container into a long array. A long array is returned as the same
                 * instance, not copied. Otherwise it tries toLongArray(), then toArray(), then
                 * iteration, and null or an unusable object gives an empty array.
                 */
                private static long[] toLongArrayBestEffort(Object idxObj) {
	                if (idxObj == null) return new long[0];
	                if (idxObj instanceof long[] arr) return arr;
	
	                // Common Java containers.
	                try {
	                    Method toLongArray = idxObj.getClass().getMethod("toLongArray");
	                    toLongArray.setAccessible(true);
	                    Object v = toLongArray.invoke(idxObj);
	                    if (v instanceof long[] arr) return arr;
	                } catch (Exception ignored) {
	                    // ignore, try next
	                }
	
	                try {
	                    Method toArray = idxObj.getClass().getMethod("toArray");
	                    toArray.setAccessible(true);
	                    Object v = toArray.invoke(idxObj);
	                    if (v instanceof long[] arr) return arr;
	                    if (v instanceof Object[] oa) {
	                        long[] out = new long[oa.length];
	                        int n = 0;
	                        for (Object o : oa) {
	                            // Non-numeric elements are skipped, and the array is trimmed to
	                            // fit. For example [1L, "x", 3] fills two slots, n is 2 against a
	                            // length of 3, and the result is [1, 3].
	                            if (o instanceof Long l) out[n++] = l;
	                            else if (o instanceof Number num) out[n++] = num.longValue();
	                        }
	                        return (n == out.length) ? out : Arrays.copyOf(out, n);
	                    }
	                } catch (Exception ignored) {
	                    // ignore, try next
	                }
	
	                // Fallback: object might be Iterable or Collection of Long.
	                try {
	                    // Reached when neither method exists or returns a usable type. An object
	                    // that is not iterable ends up as an empty array.
	                    ArrayList<Long> values = new ArrayList<>();
	                    if (idxObj instanceof Iterable<?> it) {
	                        for (Object o : it) {
	                            if (o instanceof Long l) values.add(l);
	                            else if (o instanceof Number num) values.add(num.longValue());
	                        }
	                    } else if (idxObj instanceof Collection<?> c) {
	                        for (Object o : c) {
	                            if (o instanceof Long l) values.add(l);
	                            else if (o instanceof Number num) values.add(num.longValue());
	                        }
	                    }
	                    long[] out = new long[values.size()];
	                    for (int i = 0; i < values.size(); i++) out[i] = values.get(i);
	                    return out;
	                } catch (Exception ignored) {
	                    return new long[0];
	                }
	            }

    // Best-effort: return the loaded chunk indexes (packed longs) for a world, using method-name based reflection.
    private static long[] getLoadedChunkIndexes(World world) {
        // The result is empty whenever any step fails: no world, no store getter, or no index
        // getter. A world with no loaded chunks also gives an empty array, so the two cases cannot
        // be told apart.
        if (world == null) return new long[0];

        String[] storeMethods = new String[]{"getChunkStore", "getChunkCache", "getChunkProvider", "getChunkManager"};
        Object store = tryInvokeCachedNoArg(world, storeMethods, LOADED_CHUNK_STORE_GETTER_CACHE, LOADED_CHUNK_STORE_GETTER_MISS);
        if (store == null) return new long[0];

        String[] idxMethods = new String[]{"getChunkIndexes", "getLoadedChunkIndexes", "getTickingChunkIndexes", "getLoadedIndexes", "getAllChunkIndexes"};
        Object idxObj = tryInvokeCachedNoArg(store, idxMethods, LOADED_CHUNK_INDEXES_GETTER_CACHE, LOADED_CHUNK_INDEXES_GETTER_MISS);
        if (idxObj == null) return new long[0];

        return toLongArrayBestEffort(idxObj);
    }

    /**
     * Holds disk-based retrogen progress. The flag exact is true only when the on-disk index set
     * was read and the pending-ore lookup succeeded. Otherwise the counts are partial and the two
     * remaining counts are zero.
     */
    private static final class RetrogenDiskCompletionStatus {
        final boolean exact;
        final int generatedChunksOnDisk;
        final int injectRemainingChunks;
        final int cleanupRemainingChunks;

        /**
         * Negative inputs are clamped to zero, so consumers can treat every count as non-negative.
         */
        RetrogenDiskCompletionStatus(boolean exact, int generatedChunksOnDisk, int injectRemainingChunks, int cleanupRemainingChunks) {
            this.exact = exact;
            this.generatedChunksOnDisk = Math.max(0, generatedChunksOnDisk);
            this.injectRemainingChunks = Math.max(0, injectRemainingChunks);
            this.cleanupRemainingChunks = Math.max(0, cleanupRemainingChunks);
        }
    }

    /**
     * Gets the chunk store from the world, an optional reported total from the store, and the
     * on-disk index set through the store's loader. It then asks RetrogenStateStore which
     * generated chunks still lack any pending inject ore. Any missing link returns an inexact
     * status carrying whatever count was already known.
     */
    private RetrogenDiskCompletionStatus computeRetrogenDiskCompletionStatus(World world, String worldKey,
                                                                             RetrogenStateStore.PendingActionView pending,
                                                                             Set<Long> currentWorldAutoRemoveTargets) {
        if (world == null || pending == null) {
            return new RetrogenDiskCompletionStatus(false, 0, 0, 0);
        }

        Object store = tryInvokeCachedNoArg(
                world,
                new String[]{"getChunkStore", "getChunkCache", "getChunkProvider", "getChunkManager"},
                LOADED_CHUNK_STORE_GETTER_CACHE,
                LOADED_CHUNK_STORE_GETTER_MISS
        );
        if (store == null) {
            return new RetrogenDiskCompletionStatus(false, 0, 0, 0);
        }

        int reportedGeneratedCount = 0;
        try {
            // The try here guards only the Number conversion, because tryInvokeCachedNoArg already
            // swallows invocation failures and returns null.
            Object countObj = tryInvokeCachedNoArg(
                    store,
                    new String[]{"getTotalGeneratedChunksCount"},
                    CHUNK_STORE_TOTAL_GENERATED_COUNT_GETTER_CACHE,
                    CHUNK_STORE_TOTAL_GENERATED_COUNT_GETTER_MISS
            );
            if (countObj instanceof Number n) {
                reportedGeneratedCount = Math.max(0, n.intValue());
            }
        } catch (Throwable ignored) {
            // ignore and fall back to indexes
        }

        Object loader = tryInvokeCachedNoArg(
                store,
                new String[]{"getLoader"},
                CHUNK_STORE_LOADER_GETTER_CACHE,
                CHUNK_STORE_LOADER_GETTER_MISS
        );
        if (loader == null) {
            return new RetrogenDiskCompletionStatus(false, reportedGeneratedCount, 0, 0);
        }

        Object idxObj = tryInvokeCachedNoArg(
                loader,
                new String[]{"getIndexes", "getChunkIndexes"},
                CHUNK_LOADER_INDEXES_GETTER_CACHE,
                CHUNK_LOADER_INDEXES_GETTER_MISS
        );
        long[] generatedIdx = toLongArrayBestEffort(idxObj);
        // If no index set could be read, or the store reports generated chunks but the set is
        // empty, the set would be wrongly empty. The status is therefore marked inexact instead
        // of exact with zero remaining.
        if (idxObj == null || (generatedIdx.length == 0 && reportedGeneratedCount > 0)) {
            return new RetrogenDiskCompletionStatus(false, reportedGeneratedCount, 0, 0);
        }

        HashSet<Long> generated = new HashSet<>();
        for (long v : generatedIdx) generated.add(v);
        // The reported total is preferred over the set size. For example, a reported count of 0
        // with indexes {a, b, c} gives 3, while a reported count of 10 with the same indexes gives
        // 10.
        int generatedCount = reportedGeneratedCount > 0 ? reportedGeneratedCount : generated.size();

        int injectRemaining = 0;
        try {
            // The lookup is skipped when there are no inject keys or no generated chunks, which
            // leaves injectRemaining at 0.
            if (pending.injectOreKeys != null && !pending.injectOreKeys.isEmpty() && !generated.isEmpty()) {
                injectRemaining = RetrogenStateStore
                        .getChunksMissingAnyOre(worldKey, generated, pending.injectOreKeys)
                        .size();
            }
        } catch (Throwable ignored) {
            // A failure in the state store lookup makes the whole result inexact, not just the
            // inject count.
            return new RetrogenDiskCompletionStatus(false, generatedCount, 0, 0);
        }

        int cleanupRemaining = 0;
        try {
            if (currentWorldAutoRemoveTargets != null && !currentWorldAutoRemoveTargets.isEmpty()) {
                for (Long ck : currentWorldAutoRemoveTargets) {
                    if (ck == null) continue;
                    // A target counts when it is on disk, or whenever the generated set is empty,
                    // because then every target is assumed to remain. For example, targets {a, d}
                    // against generated {a, b} give 1, and against an empty set give 2.
                    if (generated.isEmpty() || generated.contains(ck)) {
                        cleanupRemaining++;
                    }
                }
            }
        } catch (Throwable ignored) {
            // ignore
        }

        return new RetrogenDiskCompletionStatus(true, generatedCount, injectRemaining, cleanupRemaining);
    }

    /**
     * Does nothing unless deferred inject keys exist. It reuses the pending action, or starts a
     * new one, and adds the keys to both the full and the new inject sets. The action is then
     * marked as awaiting approval, and its targets and summary are rebuilt before it is stored.
     */
    public void requeueDeclinedOres() {
        RetrogenStateStore.DeferredRetroChanges deferred = RetrogenStateStore.getDeferredChangesCopy();
        if (deferred == null || deferred.injectOreKeys == null || deferred.injectOreKeys.isEmpty()) {
            return;
        }
        RetrogenStateStore.PendingRetroAction pending = RetrogenStateStore.getPendingActionCopy();
        if (pending == null) {
            pending = new RetrogenStateStore.PendingRetroAction();
        }
        pending.injectOreKeys.addAll(deferred.injectOreKeys);
        pending.newInjectOreKeys.addAll(deferred.injectOreKeys);
        pending.awaitingApproval = true;
        RetrogenStateStore.populatePendingTargets(pending);
        pending.summary = buildPendingSummary(pending);
        RetrogenStateStore.setPendingAction(pending);
        // Deferred changes are cleared only after the pending action has been stored, so an
        // exception in an earlier step leaves the deferred keys in place.
        RetrogenStateStore.clearDeferredChanges();
    }
}
