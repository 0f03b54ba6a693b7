/*
 * Keeps the record of ore retrogeneration for one save: injected chunks, ore passes per chunk,
 * every placed ore block with its host, cells players changed, and deferred and pending ore-key
 * jobs. All state lives in static maps guarded by IO_LOCK. File writes and save-root switches also
 * take PERSIST_LOCK, and always take it first. configureSaveDirectory must run before anything
 * persists: it flushes the old root, resets memory, and loads a checkpoint, legacy per-world files
 * or older split files. Mutators only set DIRTY; flushIfDirty copies state under IO_LOCK and
 * writes it after releasing that lock. The restore methods turn removed ore blocks back into rock
 * hosts.
 */
package com.dranenix.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.dranenix.config.ModConfigScanner;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntFunction;

/**
 * Every member is static and the constructor is private, so the class is used only through its
 * static methods and never instantiated.
 */
public final class RetrogenStateStore {
    // ============================================================
    // Overview:
    // Persists retrogen state (injected chunks, ore passes, placement records,
    // player-placed blocks, deferred and pending actions).
    //
    // State is stored inside the active save folder:
    // - <Save>/oregenlibrary/retrogen_state.json
    // ============================================================
    private RetrogenStateStore() {}

    /**
     * One ore block written by retrogen. The block keys are asset ids resolved when the record is
     * made; the numeric ids are the indexes at that time. Several records may share one coordinate
     * when a later ore replaced an earlier one, and restore follows hostBlockKey through such
     * stacks. The fields map one-to-one to JSON keys, and restore rewrites the two keys in place
     * after a successful write.
     */
    public static final class PlacementRecord {
        public String world;
        public String oreBlockKey;
        public String hostBlockKey;
        public int worldX;
        public int worldY;
        public int worldZ;
        public String oreKey;
        public int oreBlockId;
        public int hostBlockId;
    }

    /**
     * One cell a player placed or changed. recordPlayerPlacedBlock keeps at most one entry per
     * coordinate in a chunk list, and isNearPlayerPlaced uses these coordinates to keep restore
     * writes away from player work.
     */
    public static final class PlayerPlacedBlock {
        public String world;
        public int worldX;
        public int worldY;
        public int worldZ;
        public String blockKey;
        public long timestampMillis;
    }

    /**
     * A retrogen job: which ore keys to inject or remove and which chunks still need work. The
     * per-world maps are the live work lists. copyPending moves the flat key sets into the
     * configured world's map entry. The sets start empty so an object read from JSON that lacks a
     * field still has non-null collections.
     */
    public static final class PendingRetroAction {
        /**
         * While true, hasPendingWorkForChunk ignores injection targets but still reports removal
         * targets.
         */
        public boolean awaitingApproval;
        public String summary;
        public long createdAtMillis;
        /**
         * While injectOreKeys is non-empty, isPendingComplete reports false, and
         * hasPendingWorkForChunk falls back to checking ore-pass history for these keys.
         */
        public Set<String> injectOreKeys = new HashSet<>();
        public Set<String> removeOreKeys = new HashSet<>();
        public Set<String> deferredInjectOreKeys = new HashSet<>();
        public Set<String> deferredRemoveOreKeys = new HashSet<>();
        public Set<String> autoRemoveOreKeys = new HashSet<>();
        public Set<String> newInjectOreKeys = new HashSet<>();
        /**
         * Chunk keys here carry no world name; copyPending files them under the configured world.
         */
        public Set<Long> targetChunkKeys = new HashSet<>();
        public Set<Long> autoRemoveChunkKeys = new HashSet<>();
        /**
         * World name to chunkKey values still needing injection. markPendingChunkProcessed removes
         * entries and drops a world once its set is empty.
         */
        public Map<String, Set<Long>> targetChunks = new HashMap<>();
        /**
         * World name to chunkKey values still needing removal cleanup. populatePendingTargets and
         * refreshPendingAutoRemoveTargetsFromHistory fill it from placement and pass history.
         */
        public Map<String, Set<Long>> autoRemoveChunks = new HashMap<>();
    }

    /**
     * Read-only snapshot returned by getPendingActionView. The ore-key and flat chunk sets are
     * fresh copies. The two per-world maps are PENDING_INDEX's own maps, which
     * rebuildPendingIndexLocked replaces rather than edits.
     */
    public static final class PendingActionView {
        public final boolean awaitingApproval;
        public final long createdAtMillis;

        public final Set<String> injectOreKeys;
        public final Set<String> autoRemoveOreKeys;
        public final Set<String> removeOreKeys;
        public final Set<Long> targetChunkKeys;
        public final Set<Long> autoRemoveChunkKeys;

        // Per-world chunk targets, encoded by chunkKey(x,z).
        // Treat as immutable views.
        public final Map<String, Set<Long>> targetChunks;
        public final Map<String, Set<Long>> autoRemoveChunks;

        /**
         * Null arguments become empty immutable collections, so readers of the view never need
         * null checks.
         */
        PendingActionView(boolean awaitingApproval,
                          long createdAtMillis,
                          Set<String> injectOreKeys,
                          Set<String> autoRemoveOreKeys,
                          Set<String> removeOreKeys,
                          Set<Long> targetChunkKeys,
                          Set<Long> autoRemoveChunkKeys,
                          Map<String, Set<Long>> targetChunks,
                          Map<String, Set<Long>> autoRemoveChunks) {
            this.awaitingApproval = awaitingApproval;
            this.createdAtMillis = createdAtMillis;

            this.injectOreKeys = injectOreKeys != null ? injectOreKeys : Collections.emptySet();
            this.autoRemoveOreKeys = autoRemoveOreKeys != null ? autoRemoveOreKeys : Collections.emptySet();
            this.removeOreKeys = removeOreKeys != null ? removeOreKeys : Collections.emptySet();

            this.targetChunkKeys = targetChunkKeys != null ? targetChunkKeys : Collections.emptySet();
            this.autoRemoveChunkKeys = autoRemoveChunkKeys != null ? autoRemoveChunkKeys : Collections.emptySet();

            this.targetChunks = targetChunks != null ? targetChunks : Collections.emptyMap();
            this.autoRemoveChunks = autoRemoveChunks != null ? autoRemoveChunks : Collections.emptyMap();
        }
    }

    /**
     * Ore keys whose inject or remove work was postponed. mergeDeferredChanges stores normalized
     * keys; setDeferredChanges stores whatever it is given after copying. updatedAtMillis changes
     * only when a merge adds a key or a clear removes some.
     */
    public static final class DeferredRetroChanges {
        public long updatedAtMillis;
        public Set<String> injectOreKeys = new HashSet<>();
        public Set<String> removeOreKeys = new HashSet<>();
    }

    /**
     * JSON form of one ORE_PASSES_BY_CHUNK entry. chunk is a world:x:z string from
     * chunkKeyToString, and oreKeys is capped at MAX_PERSISTED_ORE_KEYS_PER_CHUNK when written.
     */
    private static final class ChunkOreHistory {
        String chunk;
        List<String> oreKeys = new ArrayList<>();
    }

    /**
     * Checkpoint layout of retrogen_state.json; field names are the JSON keys. schema defaults to
     * 6, so a freshly built state, including a merged legacy one, counts as current. Only schemas
     * below 6 make the loader read the separate snapshot and pending files.
     */
    private static final class DiskState {
        int schema = 6;
        List<String> injectedChunks = new ArrayList<>();
        List<String> seenChunks = new ArrayList<>();
        List<String> playerVisitedChunks = new ArrayList<>();
        List<ChunkOreHistory> chunkOreHistory = new ArrayList<>();
        List<PlacementRecord> placements = new ArrayList<>();
        List<PlayerPlacedBlock> playerPlacedBlocks = new ArrayList<>();
        Map<String, Map<String, String>> modSnapshot = new HashMap<>();
        DeferredRetroChanges deferred = new DeferredRetroChanges();
        /**
         * Null when no job is pending. Each flush mirrors it into pending_retrogen.json, or
         * deletes that file when it is null.
         */
        PendingRetroAction pending;
    }

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Guards every static map, PENDING, DEFERRED, MOD_SNAPSHOT and the path fields. flushIfDirty
     * holds it only while copying memory, not while writing.
     */
    private static final Object IO_LOCK = new Object();
    /**
     * Serializes file writes and save-root switches. It is taken before IO_LOCK and never while
     * IO_LOCK is held, so the two locks cannot deadlock.
     */
    private static final Object PERSIST_LOCK = new Object();

    /**
     * Lowercased names that normalizeWorld maps to configuredWorldName. It is replaced as a whole
     * unmodifiable set, so normalizeWorld can read it without IO_LOCK.
     */
    private static volatile Set<String> WORLD_ALIASES_LOWER = Collections.emptySet();

    // Cache for expensive host inference on massive removals.
    private record RemovedSuffixHostCache(String key, Map<String, Integer> hosts) {}

    /**
     * Single-entry cache holding the suffix-to-host map for the most recent world and removal-key
     * signature. resetInMemory clears it, but new placements do not, so within one signature later
     * records leave the cached result unchanged.
     */
    private static volatile RemovedSuffixHostCache removedSuffixHostCache = null;

    /**
     * Null until a save root is configured. While it is null, stateFile is also null and flushes
     * write nothing.
     */
    private static volatile Path configuredSaveRoot = null;
    private static volatile Path stateFile = null;
    private static volatile Path snapshotFile = null;
    private static volatile Path pendingAuxFile = null;
    private static volatile String configuredWorldName = "world";
    /**
     * Schema of the checkpoint last loaded, or 0 when none was found. Values below 6 make
     * configureSaveDirectoryLocked read the separate snapshot and pending files.
     */
    private static volatile int loadedSchema = 0;
    /**
     * Cleared when a checkpoint or legacy migration cannot be read. While false, flushes return
     * early so the unread file is not overwritten, and every restore and detection scan returns 0
     * or false. It is set back to true only when a new save root is configured.
     */
    private static volatile boolean stateHealthy = true;

    /**
     * Ore block ids still used by current content, set through setActiveOreBlockKeys. The removal
     * block scan never restores a block whose id is in this set. It is read without a lock and
     * replaced as a whole immutable set.
     */
    private static volatile Set<String> activeOreBlockKeys = Collections.emptySet();

    /**
     * Lock-free copy of PENDING's chunk targets for hasPendingWorkForChunk. Its maps are private
     * copies built by rebuildPendingIndexLocked and never changed afterwards, so readers may
     * iterate them without IO_LOCK.
     */
    private static final class PendingIndex {
        final boolean awaitingApproval;
        final Map<String, Set<Long>> injectChunks;
        final Map<String, Set<Long>> removeChunks;

        PendingIndex(boolean awaitingApproval,
                     Map<String, Set<Long>> injectChunks,
                     Map<String, Set<Long>> removeChunks) {
            this.awaitingApproval = awaitingApproval;
            this.injectChunks = injectChunks != null ? injectChunks : Collections.emptyMap();
            this.removeChunks = removeChunks != null ? removeChunks : Collections.emptyMap();
        }
    }

    /**
     * Everything one write needs, captured under IO_LOCK so the disk write can run after the lock
     * is released. The paths are captured too, so a write finishes against the root that was
     * current at capture time.
     */
    private static final class FlushSnapshot {
        final Path stateFile;
        final Path snapshotFile;
        final Path pendingAuxFile;
        final DiskState diskState;
        final Map<String, Map<String, String>> modSnapshot;
        final PendingRetroAction pendingAction;

        FlushSnapshot(Path stateFile,
                      Path snapshotFile,
                      Path pendingAuxFile,
                      DiskState diskState,
                      Map<String, Map<String, String>> modSnapshot,
                      PendingRetroAction pendingAction) {
            this.stateFile = stateFile;
            this.snapshotFile = snapshotFile;
            this.pendingAuxFile = pendingAuxFile;
            this.diskState = diskState;
            this.modSnapshot = modSnapshot;
            this.pendingAction = pendingAction;
        }
    }

    /**
     * World name to chunkKey values that received an injection. Like every map below, it is
     * guarded by IO_LOCK and keyed by normalizeWorld output.
     */
    private static final Map<String, Set<Long>> INJECTED_CHUNKS = new HashMap<>();
    /**
     * Chunks with known retrogen activity. Because seenChunks is written empty, this is rebuilt on
     * load from injected chunks and placement records.
     */
    private static final Map<String, Set<Long>> SEEN_CHUNKS = new HashMap<>();
    /**
     * Buffer filled by markChunkSeen without touching DIRTY. drainPendingSeenChunksLocked moves it
     * into SEEN_CHUNKS before reads and flushes.
     */
    private static final Map<String, Set<Long>> SEEN_CHUNKS_PENDING = new HashMap<>();

    /**
     * Chunks players have been near. toDiskState writes this list empty, so entries are not
     * carried into new checkpoints.
     */
    private static final Map<String, Set<Long>> PLAYER_VISITED_CHUNKS = new HashMap<>();

    /**
     * World to chunk to the normalized ore keys whose pass has run there. An absent or empty set
     * means no history, which the query methods read as every ore still missing.
     */
    private static final Map<String, Map<Long, Set<String>>> ORE_PASSES_BY_CHUNK = new HashMap<>();

    /**
     * World to chunk to placement records in insertion order, oldest first. The per-chunk cap
     * removes from the front, and restore walks each list backwards.
     */
    private static final Map<String, Map<Long, List<PlacementRecord>>> PLACEMENTS_BY_CHUNK = new HashMap<>();
    /**
     * World to chunk to player-changed cells, with one entry per coordinate.
     */
    private static final Map<String, Map<Long, List<PlayerPlacedBlock>>> PLAYER_PLACED_BY_CHUNK = new HashMap<>();
    /**
     * Pack id to ore id to signature string. It is either empty or stored through
     * deepCopySnapshot, so pack ids are lowercase and ore ids trimmed.
     */
    private static Map<String, Map<String, String>> MOD_SNAPSHOT = new HashMap<>();

    /**
     * Replaced by copies on set and on load, so callers never hold the live instance.
     */
    private static DeferredRetroChanges DEFERRED = new DeferredRetroChanges();
    /**
     * Current pending job, or null. Every assignment goes through copyPending, so the stored
     * object belongs to the store and its chunk targets live in the per-world maps.
     */
    private static PendingRetroAction PENDING = null;
    /**
     * Rebuilt after every change this class makes to PENDING's targets. It is published through
     * the volatile write, so hasPendingWorkForChunk can read it without locking.
     */
    private static volatile PendingIndex PENDING_INDEX = new PendingIndex(false, Collections.emptyMap(), Collections.emptyMap());

    /**
     * Running total of records across all worlds, used for the MAX_TOTAL_PLACEMENT_RECORDS cap.
     * Every add or remove under IO_LOCK adjusts it, and resetInMemory sets it back to 0.
     */
    private static long PLACEMENT_RECORD_COUNT = 0L;
    /**
     * Set by every mutation and cleared when a write is captured or succeeds. It is atomic so
     * flushIfDirty can test it before taking IO_LOCK.
     */
    private static final AtomicBoolean DIRTY = new AtomicBoolean(false);

    // Flags for the SetBlock calls made by this store.
    // Default is 541; override via env var DRANENIX_SETBLOCK_FLAGS (decimal or 0x-prefixed hex).
    private static final int SETBLOCK_FLAGS = parseSetBlockFlags();

    /**
     * Reads the override once, when the class loads. A value with a 0x or 0X prefix is parsed as
     * hex, so 0x10 gives 16. Anything unparsable, blank or missing falls back to the default
     * instead of failing class initialization.
     */
    private static int parseSetBlockFlags() {
        int def = 541;
        String v = System.getenv("DRANENIX_SETBLOCK_FLAGS");
        if (v == null || v.isBlank()) return def;
        try {
            v = v.trim();
            if (v.startsWith("0x") || v.startsWith("0X")) {
                return Integer.parseInt(v.substring(2), 16);
            }
            return Integer.parseInt(v);
        } catch (Exception ignored) {
            return def;
        }
    }

    /**
     * Returns the variable's integer value clamped to at least 1, or the clamped default when the
     * variable is missing, blank or not a number. For example, 0 or -5 become 1, and 12x becomes
     * the default. The cap constants read it once, so a change takes effect only after a restart.
     */
    private static int parsePositiveEnvInt(String key, int def) {
        try {
            String v = System.getenv(key);
            if (v == null || v.isBlank()) return Math.max(1, def);
            return Math.max(1, Integer.parseInt(v.trim()));
        } catch (Throwable ignored) {
            return Math.max(1, def);
        }
    }

    /**
     * Records beyond this many in one chunk are pruned from the oldest end, both when recording
     * and when loading.
     */
    private static final int MAX_PLACEMENTS_PER_CHUNK = parsePositiveEnvInt("DRANENIX_MAX_PLACEMENTS_PER_CHUNK", 4096);
    /**
     * In-memory total. Once it is reached, recordPlacement drops new records instead of evicting
     * old ones, and fromDiskState stops loading further records.
     */
    private static final int MAX_TOTAL_PLACEMENT_RECORDS = parsePositiveEnvInt("DRANENIX_MAX_TOTAL_PLACEMENT_RECORDS", 800_000);
    /**
     * The MAX_PERSISTED caps limit what toDiskState writes, not what memory keeps, so entries
     * beyond a cap are gone after the next load. HashMap iteration order decides which entries
     * fall past the cap.
     */
    private static final int MAX_PERSISTED_PLACEMENT_RECORDS = parsePositiveEnvInt("DRANENIX_MAX_PERSISTED_PLACEMENT_RECORDS", 500_000);
    private static final int MAX_PERSISTED_PLAYER_PLACED_RECORDS = parsePositiveEnvInt("DRANENIX_MAX_PERSISTED_PLAYER_PLACED_RECORDS", 250_000);
    private static final int MAX_PERSISTED_INJECTED_CHUNKS = parsePositiveEnvInt("DRANENIX_MAX_PERSISTED_INJECTED_CHUNKS", 500_000);
    private static final int MAX_PERSISTED_ORE_HISTORY_CHUNKS = parsePositiveEnvInt("DRANENIX_MAX_PERSISTED_ORE_HISTORY_CHUNKS", 300_000);
    /**
     * At most this many ore keys are written for each chunk history entry.
     */
    private static final int MAX_PERSISTED_ORE_KEYS_PER_CHUNK = parsePositiveEnvInt("DRANENIX_MAX_PERSISTED_ORE_KEYS_PER_CHUNK", 64);

    /**
     * Minimum spacing between I/O warnings with the same key. Values under 1000 are raised to 1000
     * ms.
     */
    private static final long IO_WARN_INTERVAL_MS = Math.max(1_000L, parsePositiveEnvInt("DRANENIX_IO_WARN_INTERVAL_MS", 60_000));
    /**
     * Time of the last placement-cap warning. All placement-cap messages share it, so at most one
     * of them is logged per minute.
     */
    private static volatile long LAST_PLACEMENT_CAP_WARN_AT = 0L;
    private static volatile long LAST_PERSIST_CAP_WARN_AT = 0L;
    /**
     * Time of the last warning for each key, used by logIoWarningRateLimited.
     */
    private static final ConcurrentHashMap<String, Long> LAST_IO_WARN_AT = new ConcurrentHashMap<>();

    /**
     * Logs at most once every 60 seconds across all placement-cap messages. A suppressed message
     * is dropped, not queued.
     */
    private static void maybeLogPlacementCapWarning(String message) {
        long now = System.currentTimeMillis();
        long last = LAST_PLACEMENT_CAP_WARN_AT;
        if (now - last < 60_000L) return;
        LAST_PLACEMENT_CAP_WARN_AT = now;
        LOGGER.atWarning().log("%s", message);
    }

    /**
     * Uses the same 60-second gate as the placement warning but its own timestamp, so a recent
     * placement warning does not hide a persist-cap warning.
     */
    private static void maybeLogPersistCapWarning(String message) {
        long now = System.currentTimeMillis();
        long last = LAST_PERSIST_CAP_WARN_AT;
        if (now - last < 60_000L) return;
        LAST_PERSIST_CAP_WARN_AT = now;
        LOGGER.atWarning().log("%s", message);
    }

    /**
     * Rate-limits per key, and a null or blank key falls into the shared io bucket. Two different
     * keys, such as flush_state and write_temp, can each log within the same interval.
     */
    private static void logIoWarningRateLimited(String key, String format, Object... args) {
        if (key == null || key.isBlank()) key = "io";
        long now = System.currentTimeMillis();
        Long last = LAST_IO_WARN_AT.get(key);
        if (last != null && now - last < IO_WARN_INTERVAL_MS) return;
        LAST_IO_WARN_AT.put(key, now);
        LOGGER.atWarning().log(format, args);
    }

    /**
     * Configures from the mods directory that ModConfigScanner reports as active;
     * normalizeSaveRoot turns that mods path into its save root. Any failure, or no directory
     * found, leaves the current configuration as it is.
     */
    public static void configureFromActiveSaveHeuristic() {
        try {
            Path mods = ModConfigScanner.resolveActiveSaveModsDirectory();
            if (mods == null) return;
            configureSaveDirectory(mods);
        } catch (Throwable ignored) {}
    }

    /**
     * Configures without an explicit world name, so the save folder name becomes the canonical
     * world.
     */
    public static void configureSaveDirectory(Path saveDir) {
        configureSaveDirectory(saveDir, null);
    }

    // Optional world-name aliasing for callers that already know which world they are operating on.
    public static void configureSaveDirectory(Path saveDir, String worldName) {
        // PERSIST_LOCK is taken first so a save switch cannot interleave with a flush that is
        // writing the old root's files.
        synchronized (PERSIST_LOCK) {
            configureSaveDirectoryLocked(saveDir, worldName);
        }
    }

    /**
     * Switches the store to a save root. A null root takes effect only when nothing is configured
     * yet, and then leaves persistence off. For a new root it flushes the old root's state, then
     * sets the paths and world aliases before loading anything, because fromDiskState keys
     * everything through normalizeWorld. Configuring the same root again does nothing and does not
     * reload.
     */
    private static void configureSaveDirectoryLocked(Path saveDir, String worldName) {
        Path newRoot = normalizeSaveRoot(saveDir);

        if (newRoot == null) {
            synchronized (IO_LOCK) {
                // Keeps an existing configuration: a null root never unconfigures a store that
                // already has files.
                if (configuredSaveRoot != null) return;

                configuredSaveRoot = null;
                stateFile = null;
                snapshotFile = null;
                pendingAuxFile = null;

                // Without a root there is no folder name, so the canonical name is the given world
                // name, or world.
                final String canonical = (worldName == null || worldName.isBlank()) ? "world" : worldName.trim();
                configuredWorldName = canonical;

                final HashSet<String> aliases = new HashSet<>();
                aliases.add(canonical.toLowerCase(Locale.ROOT));
                if (worldName != null && !worldName.isBlank()) {
                    aliases.add(worldName.trim().toLowerCase(Locale.ROOT));
                }
                WORLD_ALIASES_LOWER = Collections.unmodifiableSet(aliases);

                loadedSchema = 0;
                // Drops whatever was in memory. The unconfigured store starts empty and, with
                // stateFile null, never writes.
                resetInMemory();
                return;
            }
        }

        // Example: root /srv/saves/Alpha gives /srv/saves/Alpha/oregenlibrary/retrogen_state.json,
        // with the legacy pending file under oregenlibrary/oregen-data.
        Path newState = newRoot.resolve("oregenlibrary").resolve("retrogen_state.json");
        Path newPending = newRoot.resolve("oregenlibrary").resolve("oregen-data").resolve("pending_retrogen.json");
        // Resolved before taking IO_LOCK because it may probe the filesystem and ModConfigScanner.
        // Here it is used only to import a legacy shared snapshot.
        final Path sharedDataDir = resolveSharedDataDir(newRoot);
        Path newSnapshot = newRoot.resolve("oregenlibrary").resolve("mod_snapshot.json");

        synchronized (IO_LOCK) {
            // The same root is already active, so in-memory state is kept as it is rather than
            // reloaded from disk.
            if (configuredSaveRoot != null && configuredSaveRoot.equals(newRoot)) return;

            try {
                // Writes unsaved state to the previous root before the path fields change.
                // Failures are ignored so the switch always proceeds.
                flushLocked();
            } catch (Throwable ignored) {}

            configuredSaveRoot = newRoot;
            stateFile = newState;
            snapshotFile = newSnapshot;
            pendingAuxFile = newPending;

            // World name selection:
            // prefer the explicit world name, then the save folder name, then "world".
            String folderName = null;
            try {
                if (newRoot.getFileName() != null) {
                    folderName = newRoot.getFileName().toString();
                }
            } catch (Throwable ignored) {}

            // Example: root /srv/saves/Alpha with no world name gives canonical Alpha and aliases
            // {alpha}, so normalizeWorld maps ALPHA or alpha to Alpha.
            final String canonical = worldName != null && !worldName.isBlank()
                    ? worldName.trim()
                    : (folderName != null && !folderName.isBlank() ? folderName.trim() : "world");
            configuredWorldName = canonical;
            final HashSet<String> aliases = new HashSet<>();
            aliases.add(canonical.toLowerCase(Locale.ROOT));
            if (worldName != null && !worldName.isBlank()) {
                aliases.add(worldName.trim().toLowerCase(Locale.ROOT));
            }
            WORLD_ALIASES_LOWER = Collections.unmodifiableSet(aliases);
            loadedSchema = 0;

            // A new root gets a fresh chance to load even if the previous root's checkpoint could
            // not be read.
            stateHealthy = true;
            try {
                // Directory creation failures are ignored here; writeJsonWithAtomicReplace creates
                // the parent again and reports any failure when it writes.
                Files.createDirectories(stateFile.getParent());
                if (snapshotFile != null && snapshotFile.getParent() != null) {
                    Files.createDirectories(snapshotFile.getParent());
                }
                Files.createDirectories(pendingAuxFile.getParent());
            } catch (Exception ignored) {
            }

            // Clears the previous root's data before loading, so nothing carries over between
            // saves.
            resetInMemory();
            boolean migrated = false;
            // An existing checkpoint always takes precedence. Legacy per-world files are consulted
            // only when retrogen_state.json is absent.
            if (Files.exists(stateFile)) {
                loadInternal();
            } else {
                DiskState legacy = collectLegacyWorldStates(newRoot);
                if (legacy != null) {
                    // The merged DiskState keeps its default schema 6, so the below-6 branch is
                    // skipped and the merged pending job and snapshot are kept.
                    fromDiskState(legacy);
                    migrated = true;
                }
            }

            // Runs for checkpoints older than schema 6, and also when nothing was loaded, because
            // loadedSchema then stays 0. It replaces MOD_SNAPSHOT and PENDING with the separate
            // files' contents, or with empty and null when those files are missing.
            if (stateHealthy && loadedSchema < 6) {
                // A legacy shared snapshot is copied next to the checkpoint only when an old
                // checkpoint exists and no snapshot file is there yet; Files.copy refuses to
                // overwrite an existing target.
                if (!Files.exists(newSnapshot) && Files.exists(newState) && sharedDataDir != null) {
                    Path legacySnapshot = sharedDataDir.resolve("mod_snapshot.json");
                    if (Files.exists(legacySnapshot)) {
                        try {
                            Files.copy(legacySnapshot, newSnapshot);
                        } catch (Exception e) {
                            LOGGER.atWarning().log("Could not import legacy ore snapshot: %s", e.toString());
                        }
                    }
                }
                loadSnapshotInternalLocked();
                // If legacy pending actions existed in pending_retrogen.json, load them from disk.
                // New saves store pending actions in the monolithic checkpoint.
                loadPendingFromAuxLocked();
            }

            // The loads above may have replaced PENDING, so the lock-free index is rebuilt last.
            rebuildPendingIndexLocked();
            // Only a migration leaves memory different from disk, so only a migration marks the
            // store dirty. flushLocked then writes the merged state at once, and the next start
            // reads the new file.
            DIRTY.set(migrated);
            if (migrated) flushLocked();
        }
    }

    /**
     * Read under IO_LOCK so a caller does not see the name in the middle of a switch while
     * configureSaveDirectoryLocked is rewriting paths and aliases.
     */
    public static String getConfiguredWorldName() {
        synchronized (IO_LOCK) {
            return configuredWorldName;
        }
    }

    /**
     * Maps a mods folder or a world folder to its save root. For example, /srv/saves/Alpha/mods
     * becomes /srv/saves/Alpha, and /srv/universe/worlds/default becomes /srv/universe because its
     * parent is named worlds. Both name checks ignore case. Any other path is only made absolute
     * and normalized.
     */
    static Path normalizeSaveRoot(Path input) {
        if (input == null) return null;
        Path p = input;
        try {
            Path name = p.getFileName();
            if (name != null && name.toString().equalsIgnoreCase("mods")) {
                Path parent = p.getParent();
                if (parent != null) p = parent;
            }
        } catch (Throwable ignored) {}
        p = p.toAbsolutePath().normalize();
        if (p.getParent() != null
                && p.getParent().getFileName() != null
                && p.getParent().getFileName().toString().equalsIgnoreCase("worlds")) {
            p = p.getParent().getParent();
        }
        return p;
    }

    /**
     * Merges every worlds/<name>/oregenlibrary/retrogen_state.json under the root into one
     * DiskState, giving entries without a usable world name the directory's name. Returns null
     * when the worlds folder or every legacy file is missing. Any read or parse error aborts the
     * whole merge, clears stateHealthy and returns null, so nothing partial is loaded and no new
     * checkpoint is written.
     */
    private static DiskState collectLegacyWorldStates(Path universe) {
        Path worlds = universe.resolve("worlds");
        if (!Files.isDirectory(worlds)) return null;

        DiskState merged = new DiskState();
        boolean found = false;
        try (DirectoryStream<Path> directories = Files.newDirectoryStream(worlds)) {
            for (Path worldDir : directories) {
                String world = worldDir.getFileName().toString();
                Path legacy = worldDir.resolve("oregenlibrary/retrogen_state.json");
                if (!Files.isRegularFile(legacy)) continue;

                // A file whose JSON parses to null is skipped and does not count as found.
                DiskState old = GSON.fromJson(Files.readString(legacy), DiskState.class);
                if (old == null) continue;
                found = true;

                for (PlacementRecord record : old.placements) {
                    // Records that carry no world name take the directory name.
                    if (record.world == null || record.world.isBlank()) record.world = world;
                    merged.placements.add(record);
                }
                for (PlayerPlacedBlock record : old.playerPlacedBlocks) {
                    if (record.world == null || record.world.isBlank()) record.world = world;
                    merged.playerPlacedBlocks.add(record);
                }

                // Example: 12:-3 in directory Alpha parses with world name world, which
                // legacyWorldName replaces, giving Alpha:12:-3.
                for (String chunk : old.injectedChunks) merged.injectedChunks.add(legacyWorldChunk(chunk, world));
                for (ChunkOreHistory history : old.chunkOreHistory) {
                    history.chunk = legacyWorldChunk(history.chunk, world);
                    merged.chunkOreHistory.add(history);
                }
                // A later directory overwrites an earlier one's entries for the same pack; the
                // filesystem decides the directory order.
                merged.modSnapshot.putAll(old.modSnapshot);
                merged.deferred.injectOreKeys.addAll(old.deferred.injectOreKeys);
                merged.deferred.removeOreKeys.addAll(old.deferred.removeOreKeys);

                PendingRetroAction pending = old.pending;
                Path pendingPath = worldDir.resolve("oregenlibrary/oregen-data/pending_retrogen.json");
                // Schema 6 files keep the pending job inside the checkpoint. Older files keep it
                // in the separate pending file, which then replaces the embedded value.
                if (old.schema < 6 && Files.isRegularFile(pendingPath)) {
                    pending = GSON.fromJson(Files.readString(pendingPath), PendingRetroAction.class);
                }
                if (pending == null) continue;
                if (merged.pending == null) merged.pending = new PendingRetroAction();
                PendingRetroAction target = merged.pending;
                // Pending jobs from several worlds merge into one: approval is needed if any job
                // needed it, the newest creation time is kept, and key sets are unioned.
                target.awaitingApproval |= pending.awaitingApproval;
                target.createdAtMillis = Math.max(target.createdAtMillis, pending.createdAtMillis);
                target.injectOreKeys.addAll(pending.injectOreKeys);
                target.removeOreKeys.addAll(pending.removeOreKeys);
                target.autoRemoveOreKeys.addAll(pending.autoRemoveOreKeys);
                target.deferredInjectOreKeys.addAll(pending.deferredInjectOreKeys);
                target.deferredRemoveOreKeys.addAll(pending.deferredRemoveOreKeys);
                target.newInjectOreKeys.addAll(pending.newInjectOreKeys);
                for (Map.Entry<String, Set<Long>> entry : pending.targetChunks.entrySet()) {
                    target.targetChunks.computeIfAbsent(legacyWorldName(entry.getKey(), world),
                            key -> new HashSet<>()).addAll(entry.getValue());
                }
                for (Map.Entry<String, Set<Long>> entry : pending.autoRemoveChunks.entrySet()) {
                    target.autoRemoveChunks.computeIfAbsent(legacyWorldName(entry.getKey(), world),
                            key -> new HashSet<>()).addAll(entry.getValue());
                }
                // Flat target keys carry no world, so they are filed under this directory's world.
                target.targetChunks.computeIfAbsent(world, key -> new HashSet<>()).addAll(pending.targetChunkKeys);
                target.autoRemoveChunks.computeIfAbsent(world, key -> new HashSet<>())
                        .addAll(pending.autoRemoveChunkKeys);
            }
            // The shared mods-side snapshot is read as a fallback only when no legacy file carried
            // a snapshot.
            if (found && merged.modSnapshot.isEmpty()) {
                Path shared = resolveSharedDataDir(universe);
                Path snapshot = shared == null ? null : shared.resolve("mod_snapshot.json");
                if (snapshot != null && Files.isRegularFile(snapshot)) {
                    Type type = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
                    merged.modSnapshot = deepCopySnapshot(GSON.fromJson(Files.readString(snapshot), type));
                }
            }
        } catch (Exception error) {
            stateHealthy = false;
            LOGGER.atWarning().withCause(error).log(
                    "Legacy retrogen migration failed; persistence and cleanup suspended");
            return null;
        }
        return found ? merged : null;
    }

    /**
     * Keeps a recorded world name unless it is blank or world in any case, the name
     * parseChunkKeyString gives legacy x:z keys; those take the directory name. Example: (world,
     * Alpha) gives Alpha, and (Beta, Alpha) gives Beta.
     */
    private static String legacyWorldName(String recorded, String directoryWorld) {
        return recorded != null && !recorded.isBlank() && !recorded.equalsIgnoreCase("world")
                ? recorded : directoryWorld;
    }

    /**
     * Rewrites one chunk string into world:x:z with the corrected world. A string that cannot be
     * parsed is returned unchanged.
     */
    private static String legacyWorldChunk(String chunk, String world) {
        ParsedKey key = parseChunkKeyString(chunk);
        return key == null ? chunk : chunkKeyToString(legacyWorldName(key.world, world), key.key);
    }

    /**
     * Finds the oregenlibrary-data folder inside the mods directory, used for the legacy shared
     * snapshot. The mods directory is searched near the save root first, then taken from
     * ModConfigScanner, and finally assumed to be saveRoot/mods even if that folder does not
     * exist.
     */
    private static Path resolveSharedDataDir(Path saveRoot) {
        if (saveRoot == null) return null;

        Path modsDir = resolveModsDirForSaveRoot(saveRoot);
        if (modsDir == null) {
            try {
                modsDir = ModConfigScanner.resolveActiveSaveModsDirectory();
            } catch (Throwable ignored) {
                modsDir = null;
            }
        }

        if (modsDir == null) {
            try {
                modsDir = saveRoot.resolve("mods");
            } catch (Throwable ignored) {
                modsDir = null;
            }
        }

        if (modsDir == null) return null;
        try {
            return modsDir.toAbsolutePath().normalize().resolve("oregenlibrary-data");
        } catch (Throwable ignored) {
            return modsDir.resolve("oregenlibrary-data");
        }
    }

    /**
     * Walks from the root upward at most 10 levels. At each level it returns the path itself if it
     * is an existing directory named mods, otherwise its mods child if that exists. Example: for
     * /srv/saves/Alpha it tries /srv/saves/Alpha/mods, then /srv/saves/mods, and so on. Returns
     * null when nothing is found.
     */
    private static Path resolveModsDirForSaveRoot(Path saveRoot) {
        if (saveRoot == null) return null;
        Path p;
        try {
            p = saveRoot.toAbsolutePath().normalize();
        } catch (Throwable ignored) {
            p = saveRoot;
        }
        for (int i = 0; i < 10 && p != null; i++, p = p.getParent()) {
            try {
                Path name = p.getFileName();
                if (name != null && name.toString().equalsIgnoreCase("mods") && Files.isDirectory(p)) {
                    return p.toAbsolutePath().normalize();
                }
                Path direct = p.resolve("mods");
                if (Files.isDirectory(direct)) return direct.toAbsolutePath().normalize();
            } catch (Throwable ignored) {}
        }
        return null;
    }


    /**
     * Records both the injection and the seen mark in one lock hold. DIRTY is set only when either
     * set actually grew, so repeated calls cause no write.
     */
    public static void markChunkInjected(String world, int chunkX, int chunkZ) {
        final String w = normalizeWorld(world);
        synchronized (IO_LOCK) {
            long key = chunkKey(chunkX, chunkZ);

            Set<Long> set = INJECTED_CHUNKS.computeIfAbsent(w, unused -> new HashSet<>());
            if (set.add(key)) DIRTY.set(true);

            Set<Long> seen = SEEN_CHUNKS.computeIfAbsent(w, unused -> new HashSet<>());
            if (seen.add(key)) DIRTY.set(true);
        }
    }

    /**
     * Returns a copy so callers can iterate while other threads keep recording. An unknown world
     * gives an empty mutable set.
     */
    public static Set<Long> getInjectedChunkKeysSnapshot(String world) {
        final String w = normalizeWorld(world);
        synchronized (IO_LOCK) {
            Set<Long> s = INJECTED_CHUNKS.get(w);
            return s != null ? new HashSet<>(s) : new HashSet<>();
        }
    }


    // ------------------------------------------------------------
    // Player-pass: track which chunks were actually visited by a player.
    // ------------------------------------------------------------
    public static boolean markPlayerVisitedChunk(String world, int chunkX, int chunkZ) {
        final String w = normalizeWorld(world);
        synchronized (IO_LOCK) {
            long key = chunkKey(chunkX, chunkZ);
            Set<Long> set = PLAYER_VISITED_CHUNKS.computeIfAbsent(w, unused -> new HashSet<>());
            // Returns true only the first time a chunk is marked, which lets callers react once
            // per chunk.
            boolean changed = set.add(key);
            if (changed) DIRTY.set(true);
            return changed;
        }
    }

    // Mark a square radius (in chunks) around a center chunk as player-visited.
    // Returns true if any chunk was added.
    public static boolean markPlayerVisitedArea(String world, int centerChunkX, int centerChunkZ, int radiusChunks) {
        // A negative radius counts as 0 and marks only the center. Radius 2 marks a 5 by 5 square,
        // 25 keys, and DIRTY is set once after the loop.
        final String w = normalizeWorld(world);
        final int r = Math.max(0, radiusChunks);
        boolean changed = false;
        synchronized (IO_LOCK) {
            Set<Long> set = PLAYER_VISITED_CHUNKS.computeIfAbsent(w, unused -> new HashSet<>());
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    long key = chunkKey(centerChunkX + dx, centerChunkZ + dz);
                    if (set.add(key)) changed = true;
                }
            }
            if (changed) DIRTY.set(true);
        }
        return changed;
    }

    public static Set<Long> getPlayerVisitedChunkKeysSnapshot(String world) {
        final String w = normalizeWorld(world);
        synchronized (IO_LOCK) {
            Set<Long> s = PLAYER_VISITED_CHUNKS.get(w);
            return s != null ? new HashSet<>(s) : new HashSet<>();
        }
    }


    /**
     * Only buffers the key and leaves DIRTY alone. The key reaches SEEN_CHUNKS when a read or
     * flush drains the buffer, and the drain marks the store dirty if the key is new.
     */
    public static void markChunkSeen(String world, int chunkX, int chunkZ) {
        final String w = normalizeWorld(world);
        long key = chunkKey(chunkX, chunkZ);
        synchronized (IO_LOCK) {
            Set<Long> pending = SEEN_CHUNKS_PENDING.computeIfAbsent(w, unused -> new HashSet<>());
            pending.add(key);
        }
    }

    public static Set<Long> getSeenChunkKeysSnapshot(String world) {
        final String w = normalizeWorld(world);
        synchronized (IO_LOCK) {
            // The buffer is drained first so that every earlier markChunkSeen call has been merged
            // before the maps are read.
            drainPendingSeenChunksLocked();

            // Union of seen chunks, injected chunks, placement history and ore-pass history.
            Set<Long> seen = SEEN_CHUNKS.get(w);
            Set<Long> injected = INJECTED_CHUNKS.get(w);
            Set<Long> placed = PLACEMENTS_BY_CHUNK.get(w) != null ? PLACEMENTS_BY_CHUNK.get(w).keySet() : null;
            Set<Long> passed = ORE_PASSES_BY_CHUNK.get(w) != null ? ORE_PASSES_BY_CHUNK.get(w).keySet() : null;

            HashSet<Long> out = new HashSet<>();
            if (seen != null) out.addAll(seen);
            if (injected != null) out.addAll(injected);
            if (placed != null) out.addAll(placed);
            if (passed != null) out.addAll(passed);
            return out;
        }
    }

    /**
     * Adds normalized ore keys to the chunk's pass history and marks the chunk seen. Blank keys
     * are skipped, and a null or empty set returns before any map is touched. Example: keys
     * {MyPack||Iron} are stored as mypack||Iron.
     */
    public static void markChunkOresProcessed(String world, int chunkX, int chunkZ, Set<String> oreKeys) {
        if (oreKeys == null || oreKeys.isEmpty()) return;

        final String w = normalizeWorld(world);
        final long ck = chunkKey(chunkX, chunkZ);

        synchronized (IO_LOCK) {
            Map<Long, Set<String>> chunkMap = ORE_PASSES_BY_CHUNK.computeIfAbsent(w, unused -> new HashMap<>());
            Set<String> passes = chunkMap.computeIfAbsent(ck, unused -> new HashSet<>());

            boolean changed = false;
            for (String oreKeyRaw : oreKeys) {
                String oreKey = normalizeOreKey(oreKeyRaw);
                if (oreKey.isBlank()) continue;
                if (passes.add(oreKey)) changed = true;
            }

            if (changed) DIRTY.set(true);

            // Keep seen-chunk metadata in sync.
            Set<Long> seen = SEEN_CHUNKS.computeIfAbsent(w, unused -> new HashSet<>());
            if (seen.add(ck)) DIRTY.set(true);
        }
    }

    /**
     * Removes pass history for the given keys so those ores count as missing again. Emptied sets,
     * and then emptied world maps, are pruned, so the no-history checks and the world lists used
     * by refresh and populate do not collect dead entries.
     */
    public static void clearChunkOresProcessed(String world, int chunkX, int chunkZ, Set<String> oreKeys) {
        if (oreKeys == null || oreKeys.isEmpty()) return;

        final String w = normalizeWorld(world);
        final long ck = chunkKey(chunkX, chunkZ);

        synchronized (IO_LOCK) {
            Map<Long, Set<String>> chunkMap = ORE_PASSES_BY_CHUNK.get(w);
            if (chunkMap == null || chunkMap.isEmpty()) return;

            Set<String> passes = chunkMap.get(ck);
            if (passes == null || passes.isEmpty()) return;

            boolean changed = false;
            for (String oreKeyRaw : oreKeys) {
                String oreKey = normalizeOreKey(oreKeyRaw);
                if (oreKey.isBlank()) continue;
                if (passes.remove(oreKey)) changed = true;
            }

            if (!changed) return;

            if (passes.isEmpty()) {
                chunkMap.remove(ck);
                if (chunkMap.isEmpty()) {
                    ORE_PASSES_BY_CHUNK.remove(w);
                }
            }
            DIRTY.set(true);
        }
    }

    /**
     * Returns the requested keys, normalized, for which the chunk has no pass. Example: history
     * {p||Iron} and request {p||Iron, p||Gold} gives {p||Gold}; with no history both come back.
     * The result is always a new mutable set.
     */
    public static Set<String> getMissingOreKeysForChunk(String world, int chunkX, int chunkZ, Set<String> oreKeys) {
        final String w = normalizeWorld(world);
        HashSet<String> out = new HashSet<>();
        if (oreKeys == null || oreKeys.isEmpty()) return out;

        final HashSet<String> normalized = normalizeOreKeys(oreKeys);
        if (normalized.isEmpty()) return out;
        final long ck = chunkKey(chunkX, chunkZ);

        synchronized (IO_LOCK) {
            Map<Long, Set<String>> chunkMap = ORE_PASSES_BY_CHUNK.get(w);
            Set<String> done = chunkMap != null ? chunkMap.get(ck) : null;

            // If a chunk never had any injection passes recorded, treat it as fully missing.
            if (done == null || done.isEmpty()) {
                out.addAll(normalized);
                return out;
            }

            for (String oreKey : normalized) {
                if (oreKey == null || oreKey.isBlank()) continue;
                if (!done.contains(oreKey)) out.add(oreKey);
            }
            return out;
        }
    }

    /**
     * Keeps only the candidates that lack at least one requested ore pass. A chunk with no history
     * at all is always kept, and null candidates are skipped.
     */
    public static Set<Long> getChunksMissingAnyOre(String world, Set<Long> candidateChunkKeys, Set<String> oreKeys) {
        final String w = normalizeWorld(world);
        HashSet<Long> out = new HashSet<>();
        if (candidateChunkKeys == null || candidateChunkKeys.isEmpty()) return out;
        if (oreKeys == null || oreKeys.isEmpty()) return out;

        final HashSet<String> normalizedOres = normalizeOreKeys(oreKeys);
        if (normalizedOres.isEmpty()) return out;

        synchronized (IO_LOCK) {
            Map<Long, Set<String>> chunkMap = ORE_PASSES_BY_CHUNK.get(w);
            for (Long ckObj : candidateChunkKeys) {
                if (ckObj == null) continue;
                final long ck = ckObj;
                Set<String> done = chunkMap != null ? chunkMap.get(ck) : null;
                if (done == null || done.isEmpty()) {
                    // Missing pass history for the entire chunk means some ore may be missing.
                    out.add(ck);
                    continue;
                }

                for (String ore : normalizedOres) {
                    if (!done.contains(ore)) {
                        out.add(ck);
                        break;
                    }
                }
            }
            return out;
        }
    }

    public static Set<Long> getChunksWithPlacementsForOres(String world, Set<String> oreKeys) {
        final String w = normalizeWorld(world);
        HashSet<Long> out = new HashSet<>();
        if (oreKeys == null || oreKeys.isEmpty()) return out;

        final HashSet<String> normalizedOres = normalizeOreKeys(oreKeys);
        if (normalizedOres.isEmpty()) return out;

        synchronized (IO_LOCK) {
            Map<Long, List<PlacementRecord>> map = PLACEMENTS_BY_CHUNK.get(w);
            if (map == null) return out;

            for (Map.Entry<Long, List<PlacementRecord>> e : map.entrySet()) {
                Long ck = e.getKey();
                List<PlacementRecord> list = e.getValue();
                if (ck == null || list == null || list.isEmpty()) continue;

                for (PlacementRecord r : list) {
                    if (r == null) continue;
                    if (recordMatchesRemoval(r, normalizedOres)) {
                        out.add(ck);
                        break;
                    }
                }
            }

            return out;
        }
    }

    public static Set<Long> getChunksWithOrePassesForOres(String world, Set<String> oreKeys) {
        final String w = normalizeWorld(world);
        HashSet<Long> out = new HashSet<>();
        if (oreKeys == null || oreKeys.isEmpty()) return out;

        final HashSet<String> normalizedOres = normalizeOreKeys(oreKeys);
        if (normalizedOres.isEmpty()) return out;

        synchronized (IO_LOCK) {
            Map<Long, Set<String>> map = ORE_PASSES_BY_CHUNK.get(w);
            if (map == null || map.isEmpty()) return out;

            for (Map.Entry<Long, Set<String>> e : map.entrySet()) {
                Long ck = e.getKey();
                Set<String> done = e.getValue();
                if (ck == null || done == null || done.isEmpty()) continue;

                for (String ore : normalizedOres) {
                    if (done.contains(ore)) {
                        out.add(ck);
                        break;
                    }
                }
            }

            return out;
        }
    }

    /**
     * Matches any recorded ore for the keys, because no block is excluded as active.
     */
    public static boolean chunkHasPlacementForOres(String world, long chunkKey, Set<String> oreKeys) {
        return chunkHasPlacementForOres(world, chunkKey, oreKeys, Collections.emptySet());
    }

    /**
     * True when a matching record exists whose ore block is not in activeBlocks; a null
     * activeBlocks excludes nothing. oreKeys is not normalized here, so callers must pass
     * normalized keys.
     */
    public static boolean chunkHasPlacementForOres(String world, long chunkKey, Set<String> oreKeys, Set<String> activeBlocks) {
        synchronized (IO_LOCK) {
            Map<Long, List<PlacementRecord>> map = PLACEMENTS_BY_CHUNK.get(normalizeWorld(world));
            List<PlacementRecord> list = map != null ? map.get(chunkKey) : null;
            if (list == null) return false;
            for (PlacementRecord record : list) {
                if (recordMatchesRemoval(record, oreKeys)
                        && (activeBlocks == null || !activeBlocks.contains(record.oreBlockKey))) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean recordMatchesRemoval(PlacementRecord record, Set<String> keys) {
        if (record == null || keys == null || keys.isEmpty()) return false;
        String ore = normalizeOreKey(record.oreKey);
        if (keys.contains(ore)) return true;
        int separator = ore.indexOf("||");
        String pack = separator >= 0 ? ore.substring(0, separator) : "";
        return record.oreBlockKey != null && keys.contains(pack + "||@block:" + record.oreBlockKey);
    }

    /**
     * Stores one ore placement under the chunk containing the coordinate, with 32 blocks per
     * chunk: worldX -1 falls in chunk -1, and 31 falls in chunk 0. Block ids are turned into asset
     * keys before the lock is taken. An identical record at the same cell is ignored, but a
     * different ore at that cell is added as a second record, which the restore host chain relies
     * on.
     */
    public static void recordPlacement(String world, int worldX, int worldY, int worldZ, String oreKey, int oreBlockId, int hostBlockId) {
        if (oreKey == null || oreKey.isBlank()) return;
        final String w = normalizeWorld(world);
        int cx = Math.floorDiv(worldX, 32);
        int cz = Math.floorDiv(worldZ, 32);
        long ck = chunkKey(cx, cz);

        PlacementRecord r = new PlacementRecord();
        r.world = w;
        r.oreBlockKey = blockKeyForId(oreBlockId);
        r.hostBlockKey = blockKeyForId(hostBlockId);
        r.worldX = worldX;
        r.worldY = worldY;
        r.worldZ = worldZ;
        r.oreKey = normalizeOreKey(oreKey);
        r.oreBlockId = oreBlockId;
        r.hostBlockId = hostBlockId;

        synchronized (IO_LOCK) {
            Map<Long, List<PlacementRecord>> existingWorld = PLACEMENTS_BY_CHUNK.get(w);
            List<PlacementRecord> existing = existingWorld != null ? existingWorld.get(ck) : null;
            if (existing != null) {
                for (PlacementRecord prior : existing) {
                    if (prior.worldX == worldX && prior.worldY == worldY && prior.worldZ == worldZ
                            && Objects.equals(prior.oreKey, r.oreKey)
                            && Objects.equals(prior.oreBlockKey, r.oreBlockKey)
                            && Objects.equals(prior.hostBlockKey, r.hostBlockKey)) {
                        return;
                    }
                }
            }

            // At the global cap the new record is dropped, old records are not evicted, and
            // nothing is marked dirty.
            if (PLACEMENT_RECORD_COUNT >= MAX_TOTAL_PLACEMENT_RECORDS) {
                maybeLogPlacementCapWarning(String.format(
                        Locale.ROOT,
                        "[OreGenLibrary] Placement history cap reached (%d). New placement records are being dropped to prevent OOM. Increase DRANENIX_MAX_TOTAL_PLACEMENT_RECORDS if needed.",
                        MAX_TOTAL_PLACEMENT_RECORDS
                ));
                return;
            }

            Map<Long, List<PlacementRecord>> worldMap = PLACEMENTS_BY_CHUNK.computeIfAbsent(w, unused -> new HashMap<>());
            List<PlacementRecord> list = worldMap.computeIfAbsent(ck, unused -> new ArrayList<>());
            list.add(r);
            PLACEMENT_RECORD_COUNT++;

            // Keep persistent history bounded to avoid unbounded growth.
            // Keep most recent records per chunk.
            if (list.size() > MAX_PLACEMENTS_PER_CHUNK) {
                // Example with the default 4096: adding the 4097th record drops the single oldest
                // record from the front and lowers the total by 1.
                int drop = list.size() - MAX_PLACEMENTS_PER_CHUNK;
                if (drop > 0) {
                    list.subList(0, drop).clear();
                    PLACEMENT_RECORD_COUNT = Math.max(0L, PLACEMENT_RECORD_COUNT - drop);
                    maybeLogPlacementCapWarning(String.format(
                            Locale.ROOT,
                            "[OreGenLibrary] Per-chunk placement history cap reached (%d). Oldest placement records are pruned.",
                            MAX_PLACEMENTS_PER_CHUNK
                    ));
                }
            }

            // A placement implies activity in the chunk, so the chunk is also marked seen.
            Set<Long> seen = SEEN_CHUNKS.computeIfAbsent(w, unused -> new HashSet<>());
            seen.add(ck);

            DIRTY.set(true);
        }
    }

    // Track a player-placed (or player-modified) block so SetBlock writes can avoid overwriting it.
    public static void recordPlayerPlacedBlock(String world, int worldX, int worldY, int worldZ, String blockKey) {
        // Blank keys are ignored. The stored key is trimmed, and the timestamp is the time of this
        // call.
        if (blockKey == null || blockKey.isBlank()) return;

        final String w = normalizeWorld(world);
        int cx = Math.floorDiv(worldX, 32);
        int cz = Math.floorDiv(worldZ, 32);
        long ck = chunkKey(cx, cz);

        PlayerPlacedBlock pb = new PlayerPlacedBlock();
        pb.world = w;
        pb.worldX = worldX;
        pb.worldY = worldY;
        pb.worldZ = worldZ;
        pb.blockKey = blockKey.trim();
        pb.timestampMillis = System.currentTimeMillis();

        synchronized (IO_LOCK) {
            // Any placement record at this exact cell is discarded, whatever its ore, so
            // record-based restore no longer touches a cell the player changed.
            Map<Long, List<PlacementRecord>> placements = PLACEMENTS_BY_CHUNK.get(w);
            List<PlacementRecord> old = placements != null ? placements.get(ck) : null;
            if (old != null) {
                int before = old.size();
                old.removeIf(r -> r.worldX == worldX && r.worldY == worldY && r.worldZ == worldZ);
                PLACEMENT_RECORD_COUNT -= (before - old.size());
            }

            Map<Long, List<PlayerPlacedBlock>> worldMap = PLAYER_PLACED_BY_CHUNK.computeIfAbsent(w, unused -> new HashMap<>());
            List<PlayerPlacedBlock> list = worldMap.computeIfAbsent(ck, unused -> new ArrayList<>());
            // Replacing an earlier entry at the same cell keeps one entry per coordinate.
            list.removeIf(previous -> previous.worldX == worldX
                    && previous.worldY == worldY
                    && previous.worldZ == worldZ);

            list.add(pb);
            DIRTY.set(true);
        }
    }

    /**
     * Checks for a player-changed cell within radius blocks, by squared Euclidean distance. The
     * chunk search spans ceil(radius/32) chunks in each direction, at least 1: radius 1 searches 3
     * by 3 chunks and matches only the same cell or its six face neighbors, while radius 40
     * searches 5 by 5 chunks. A radius of 0 or less always gives false.
     */
    public static boolean isNearPlayerPlaced(String world, int worldX, int worldY, int worldZ, int radius) {
        if (radius <= 0) return false;
        final String w = normalizeWorld(world);
        int r2 = radius * radius;

        int cdx = Math.max(1, (radius + 31) / 32);
        int cx = Math.floorDiv(worldX, 32);
        int cz = Math.floorDiv(worldZ, 32);

        synchronized (IO_LOCK) {
            Map<Long, List<PlayerPlacedBlock>> map = PLAYER_PLACED_BY_CHUNK.get(w);
            if (map == null) return false;

            for (int dx = -cdx; dx <= cdx; dx++) {
                for (int dz = -cdx; dz <= cdx; dz++) {
                    List<PlayerPlacedBlock> list = map.get(chunkKey(cx + dx, cz + dz));
                    if (list == null || list.isEmpty()) continue;
                    for (PlayerPlacedBlock pb : list) {
                        if (pb == null) continue;
                        int ddx = pb.worldX - worldX;
                        int ddy = pb.worldY - worldY;
                        int ddz = pb.worldZ - worldZ;
                        int d2 = ddx * ddx + ddy * ddy + ddz * ddz;
                        if (d2 <= r2) return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Stores a normalized deep copy, with lowercase pack ids, trimmed ore ids, blank ids dropped
     * and null signatures turned into empty strings. It always marks the store dirty.
     */
    public static void setModSnapshot(Map<String, Map<String, String>> snapshot) {
        synchronized (IO_LOCK) {
            MOD_SNAPSHOT = deepCopySnapshot(snapshot);
            DIRTY.set(true);
        }
    }

    /**
     * Rebuilds a pack-to-ore map from placement records, collecting every ore block key each ore
     * has placed. A record whose normalized key is empty has no separator and is skipped.
     * Collection runs under IO_LOCK and encoding happens after release. Example: records for
     * mypack||Iron with Ore_Iron_Stone and Ore_Iron_Basalt give mypack, then Iron, mapped to the
     * recorded encoding of both keys.
     */
    public static Map<String, Map<String, String>> getRecordedSnapshotBaseline() {
        Map<String, Map<String, Set<String>>> blocks = new HashMap<>();
        synchronized (IO_LOCK) {
            for (Map<Long, List<PlacementRecord>> world : PLACEMENTS_BY_CHUNK.values()) {
                for (List<PlacementRecord> records : world.values()) {
                    for (PlacementRecord record : records) {
                        String key = normalizeOreKey(record.oreKey);
                        int separator = key.indexOf("||");
                        if (separator < 0) continue;
                        String pack = key.substring(0, separator);
                        String ore = key.substring(separator + 2);
                        Set<String> variants = blocks.computeIfAbsent(pack, ignored -> new HashMap<>())
                                .computeIfAbsent(ore, ignored -> new HashSet<>());
                        if (record.oreBlockKey != null && !record.oreBlockKey.isBlank()) {
                            variants.add(record.oreBlockKey);
                        }
                    }
                }
            }
        }

        Map<String, Map<String, String>> result = new HashMap<>();
        for (Map.Entry<String, Map<String, Set<String>>> pack : blocks.entrySet()) {
            for (Map.Entry<String, Set<String>> ore : pack.getValue().entrySet()) {
                result.computeIfAbsent(pack.getKey(), ignored -> new HashMap<>())
                        .put(ore.getKey(), OreSnapshot.encode("recorded", ore.getValue()));
            }
        }
        return result;
    }

    public static Map<String, Map<String, String>> getModSnapshotCopy() {
        synchronized (IO_LOCK) {
            return deepCopySnapshot(MOD_SNAPSHOT);
        }
    }

    /**
     * Returns a copy; changes to it take effect only when passed to setDeferredChanges.
     */
    public static DeferredRetroChanges getDeferredChangesCopy() {
        synchronized (IO_LOCK) {
            return copyDeferred(DEFERRED);
        }
    }

    /**
     * Stores the keys as given, without the normalization that mergeDeferredChanges applies.
     */
    public static void setDeferredChanges(DeferredRetroChanges deferred) {
        synchronized (IO_LOCK) {
            DEFERRED = copyDeferred(deferred);
            DIRTY.set(true);
        }
    }

    /**
     * Marks the store dirty and stamps the time only when there was something to clear, so
     * repeated clears cause no writes.
     */
    public static void clearDeferredChanges() {
        synchronized (IO_LOCK) {
            if (DEFERRED == null) {
                DEFERRED = new DeferredRetroChanges();
                return;
            }
            if ((DEFERRED.injectOreKeys != null && !DEFERRED.injectOreKeys.isEmpty())
                    || (DEFERRED.removeOreKeys != null && !DEFERRED.removeOreKeys.isEmpty())) {
                DEFERRED.injectOreKeys.clear();
                DEFERRED.removeOreKeys.clear();
                DEFERRED.updatedAtMillis = System.currentTimeMillis();
                DIRTY.set(true);
            }
        }
    }

    public static boolean hasDeferredChanges() {
        synchronized (IO_LOCK) {
            if (DEFERRED == null) return false;
            boolean hasInject = DEFERRED.injectOreKeys != null && !DEFERRED.injectOreKeys.isEmpty();
            boolean hasRemove = DEFERRED.removeOreKeys != null && !DEFERRED.removeOreKeys.isEmpty();
            return hasInject || hasRemove;
        }
    }

    /**
     * Unions normalized keys into the deferred sets, skipping blank keys; the same key may sit in
     * both inject and remove. The timestamp and DIRTY change only if a set grew.
     */
    public static void mergeDeferredChanges(Set<String> inject, Set<String> remove) {
        synchronized (IO_LOCK) {
            if (DEFERRED == null) DEFERRED = new DeferredRetroChanges();
            boolean changed = false;
            if (inject != null) {
                for (String oreKeyRaw : inject) {
                    String oreKey = normalizeOreKey(oreKeyRaw);
                    if (oreKey.isBlank()) continue;
                    if (DEFERRED.injectOreKeys.add(oreKey)) changed = true;
                }
            }
            if (remove != null) {
                for (String oreKeyRaw : remove) {
                    String oreKey = normalizeOreKey(oreKeyRaw);
                    if (oreKey.isBlank()) continue;
                    if (DEFERRED.removeOreKeys.add(oreKey)) changed = true;
                }
            }
            if (changed) {
                DEFERRED.updatedAtMillis = System.currentTimeMillis();
                DIRTY.set(true);
            }
        }
    }

    /**
     * Stores a private copy, with flat chunk keys folded into the configured world, and rebuilds
     * the index. Passing null clears the job like clearPendingAction, except that DIRTY is always
     * set.
     */
    public static void setPendingAction(PendingRetroAction pending) {
        synchronized (IO_LOCK) {
            PENDING = copyPending(pending);
            rebuildPendingIndexLocked();
            DIRTY.set(true);
        }
    }

    /**
     * Returns a deep copy; edits take effect only through setPendingAction.
     */
    public static PendingRetroAction getPendingActionCopy() {
        synchronized (IO_LOCK) {
            return copyPending(PENDING);
        }
    }

    // Add pending auto-remove chunk targets found in placement and ore-pass history.
    // Returns true if any target was added.
    public static boolean refreshPendingAutoRemoveTargetsFromHistory() {
        synchronized (IO_LOCK) {
            if (PENDING == null) return false;
            if (PENDING.autoRemoveOreKeys == null || PENDING.autoRemoveOreKeys.isEmpty()) return false;

            if (PENDING.autoRemoveChunks == null) PENDING.autoRemoveChunks = new HashMap<>();

            // Worlds come from both placement and pass maps because either kind of history can
            // mark a chunk for cleanup. The helper queries take IO_LOCK again, which works because
            // synchronized is reentrant. Targets are only added here, never removed.
            HashSet<String> worlds = new HashSet<>(PLACEMENTS_BY_CHUNK.keySet());
            worlds.addAll(ORE_PASSES_BY_CHUNK.keySet());

            boolean changed = false;
            for (String world : worlds) {
                Set<Long> rebuilt = getChunksWithPlacementsForOres(world, PENDING.autoRemoveOreKeys);
                rebuilt.addAll(getChunksWithOrePassesForOres(world, PENDING.autoRemoveOreKeys));
                if (rebuilt.isEmpty()) continue;
                Set<Long> target = PENDING.autoRemoveChunks.computeIfAbsent(world, key -> new HashSet<>());
                changed |= target.addAll(rebuilt);
            }
            if (changed) {
                rebuildPendingIndexLocked();
                DIRTY.set(true);
            }
            return changed;
        }
    }

    /**
     * Returns null when no job exists. The view's per-world maps come from PENDING_INDEX rather
     * than PENDING, so they show the state at the last rebuild.
     */
    public static PendingActionView getPendingActionView() {
        synchronized (IO_LOCK) {
            PendingRetroAction p = PENDING;
            if (p == null) return null;
            PendingIndex idx = PENDING_INDEX;
            return new PendingActionView(
                    p.awaitingApproval,
                    p.createdAtMillis,
                    new HashSet<>(p.injectOreKeys),
                    new HashSet<>(p.autoRemoveOreKeys),
                    new HashSet<>(p.removeOreKeys),
                    new HashSet<>(p.targetChunkKeys),
                    new HashSet<>(p.autoRemoveChunkKeys),
                    idx != null ? idx.injectChunks : Collections.emptyMap(),
                    idx != null ? idx.removeChunks : Collections.emptyMap()
            );
        }
    }

    // Reads the prebuilt pending index first and only takes the lock for the fallback check.
    // Avoid deep-copying large pending action sets just to read a few targets.
    public static boolean hasPendingWorkForChunk(String world, int chunkX, int chunkZ) {
        final String w = normalizeWorld(world);
        // Volatile read of the index. The first checks need no lock because the index maps never
        // change after they are published.
        PendingIndex idx = PENDING_INDEX;
        if (idx == null) return false;

        final long ck = chunkKey(chunkX, chunkZ);

        // Removal work should be possible even before approval.
        Set<Long> remove = idx.removeChunks.get(w);
        if (remove != null && remove.contains(ck)) return true;

        // Injection work only applies after approval.
        if (idx.awaitingApproval) return false;

        Set<Long> inject = idx.injectChunks.get(w);
        if (inject != null && inject.contains(ck)) return true;

        // Fallback: if pending state was restored from persisted state/history, the injectChunks index can be empty
        // even though there is still injection work to do. Do a targeted check against the chunk's ore pass history.
        synchronized (IO_LOCK) {
            // PENDING is checked again under the lock because the index read above may already be
            // out of date.
            if (PENDING == null) return false;
            if (PENDING.awaitingApproval) return false;
            if (PENDING.injectOreKeys == null || PENDING.injectOreKeys.isEmpty()) return false;
            if (!chunkNeedsAnyPendingOreLocked(w, ck, PENDING.injectOreKeys)) return false;

            // The chunk is added as a target so markPendingChunkProcessed can later remove it and
            // isPendingComplete waits for it. DIRTY is set only when the chunk is new.
            if (PENDING.targetChunks == null) PENDING.targetChunks = new HashMap<>();
            if (PENDING.targetChunks.computeIfAbsent(w, unused -> new HashSet<>()).add(ck)) {
                DIRTY.set(true);
            }
            // Rebuilding the index lets later calls for this chunk take the lock-free path.
            if (PENDING_INDEX != null) rebuildPendingIndexLocked();
            return true;
        }
    }

    /**
     * Removes one injection target and returns whether it was present. A world entry that becomes
     * empty is removed, so isPendingComplete sees an empty map.
     */
    public static boolean markPendingChunkProcessed(String world, int chunkX, int chunkZ) {
        final String w = normalizeWorld(world);
        final long ck = chunkKey(chunkX, chunkZ);
        synchronized (IO_LOCK) {
            if (PENDING == null || PENDING.targetChunks == null) return false;
            Set<Long> set = PENDING.targetChunks.get(w);
            if (set == null) return false;
            boolean removed = set.remove(ck);
            if (removed) {
                if (set.isEmpty()) PENDING.targetChunks.remove(w);
                DIRTY.set(true);
                rebuildPendingIndexLocked();
            }
            return removed;
        }
    }

    /**
     * Removal counterpart of markPendingChunkProcessed, working on autoRemoveChunks.
     */
    public static boolean markPendingAutoRemoveChunkProcessed(String world, int chunkX, int chunkZ) {
        final String w = normalizeWorld(world);
        final long ck = chunkKey(chunkX, chunkZ);
        synchronized (IO_LOCK) {
            if (PENDING == null || PENDING.autoRemoveChunks == null) return false;
            Set<Long> set = PENDING.autoRemoveChunks.get(w);
            if (set == null) return false;
            boolean removed = set.remove(ck);
            if (removed) {
                if (set.isEmpty()) PENDING.autoRemoveChunks.remove(w);
                DIRTY.set(true);
                rebuildPendingIndexLocked();
            }
            return removed;
        }
    }

    /**
     * No job counts as complete. Otherwise every removal target must be processed and the inject
     * key set must be empty; completion then means no injection targets remain. Example: one
     * removal chunk left gives false, and no removal chunks with injectOreKeys {p||Iron} still
     * gives false.
     */
    public static boolean isPendingComplete() {
        synchronized (IO_LOCK) {
            if (PENDING == null) return true;
            boolean injectDone = PENDING.targetChunks == null || PENDING.targetChunks.isEmpty();
            boolean removeDone = PENDING.autoRemoveChunks == null || PENDING.autoRemoveChunks.isEmpty();
            boolean hasInjectBacklog = PENDING.injectOreKeys != null && !PENDING.injectOreKeys.isEmpty();
            if (!removeDone) return false;
            if (hasInjectBacklog) return false;
            if (PENDING.awaitingApproval && !injectDone) return false;
            return injectDone;
        }
    }

    /**
     * The caller holds IO_LOCK and passes an already normalized world. True when the chunk lacks a
     * pass for any non-blank key, or has no pass history at all.
     */
    private static boolean chunkNeedsAnyPendingOreLocked(String world, long chunkKey, Set<String> pendingInjectOres) {
        if (pendingInjectOres == null || pendingInjectOres.isEmpty()) return false;

        Map<Long, Set<String>> map = ORE_PASSES_BY_CHUNK.get(world);
        Set<String> done = map != null ? map.get(chunkKey) : null;
        if (done == null || done.isEmpty()) {
            // No completed ore passes for this chunk yet. If the pending action includes injection ores,
            // the chunk still has pending work.
            return true;
        }

        for (String ore : pendingInjectOres) {
            String key = normalizeOreKey(ore);
            if (key.isBlank()) continue;
            if (!done.contains(key)) return true;
        }
        return false;
    }

    /**
     * Marks the store dirty only when a job existed. The index is rebuilt either way, so it is
     * empty afterwards.
     */
    public static void clearPendingAction() {
        synchronized (IO_LOCK) {
            if (PENDING != null) {
                PENDING = null;
                DIRTY.set(true);
            }
            rebuildPendingIndexLocked();
        }
    }

    /**
     * Convenience overload that treats no ore block as active.
     */
    public static int restoreRemovedOresInChunk(
            String world,
            WorldChunk chunk,
            int chunkX,
            int chunkZ,
            Set<String> removeOreKeys,
            int yCap,
            IntFunction<BlockType> blockTypeById
    ) {
        return restoreRemovedOresInChunk(world, chunk, chunkX, chunkZ, removeOreKeys, yCap, blockTypeById, Collections.emptySet());
    }

    /**
     * Uses this chunk's placement records to put the original host back where a removed ore still
     * sits, and returns how many cells were rewritten. Records for active ore blocks, stale
     * records whose ore is gone, and records next to player work are deleted. Restored records
     * stay, with their keys swapped to the removed block and the host. yCap 0 or less means no
     * height limit.
     */
    public static int restoreRemovedOresInChunk(
            String world,
            WorldChunk chunk,
            int chunkX,
            int chunkZ,
            Set<String> removeOreKeys,
            int yCap,
            IntFunction<BlockType> blockTypeById,
            Set<String> activeBlockKeys
    ) {
        final Set<String> activeBlocks = activeBlockKeys == null ? Collections.emptySet() : activeBlockKeys;
        if (!stateHealthy) return 0;
        if (chunk == null || removeOreKeys == null || removeOreKeys.isEmpty()) return 0;
        if (blockTypeById == null) return 0;

        final String w = normalizeWorld(world);
        final long ck = chunkKey(chunkX, chunkZ);

        int restored = 0;
        // Support restoring unknown/stale ore IDs by falling back to ore-block-id matching.
        HashSet<String> removedOreIds = extractRemovedOreIds(removeOreKeys);

        synchronized (IO_LOCK) {
            Map<Long, List<PlacementRecord>> map = PLACEMENTS_BY_CHUNK.get(w);
            if (map == null) return 0;

            List<PlacementRecord> list = map.get(ck);
            if (list == null || list.isEmpty()) return 0;

            // Walks backwards so that removing index i does not shift records that have not been
            // visited yet.
            for (int i = list.size() - 1; i >= 0; i--) {
                PlacementRecord pr = list.get(i);
                if (pr == null) continue;

                if (!recordMatchesRemoval(pr, removeOreKeys)) continue;
                // The ore block is still valid content, so the record is dropped without changing
                // the world. This check comes before the height check and therefore applies at any
                // height.
                if (activeBlocks.contains(pr.oreBlockKey)) {
                    list.remove(i);
                    PLACEMENT_RECORD_COUNT = Math.max(0L, PLACEMENT_RECORD_COUNT - 1L);
                    DIRTY.set(true);
                    continue;
                }

                // Example: yCap 64 skips a record at y 70 but keeps it for a later pass.
                if (yCap > 0 && pr.worldY > yCap) continue;

                int lx = Math.floorMod(pr.worldX, 32);
                int lz = Math.floorMod(pr.worldZ, 32);
                if (lx < 0 || lx >= 32 || lz < 0 || lz >= 32) continue;
                // Cells outside y 1 to 310 are never read or written.
                if (pr.worldY < 1 || pr.worldY > 310) continue;

                // Exceptions anywhere in one record's handling are swallowed by this try, so one
                // bad record does not stop the rest.
                try {
                    int cur = ChunkAccess.getBlock(chunk, lx, pr.worldY, lz);

                    // Prefer exact current block-id matching against pr.oreBlockKey.
                    // Fall back to removed-ore id matching only when no block key was recorded.
                    BlockType curType = null;
                    String curId = null;
                    try {
                        // If the lookup fails, curType and curId stay null. The mismatch path
                        // below then keeps the record instead of deleting it.
                        curType = resolveBlockTypeByIdBestEffort(cur, blockTypeById);
                        if (curType != null) {
                            try {
                                curId = String.valueOf(curType.getId());
                            } catch (Throwable ignored) {
                                curId = null;
                            }
                        }
                    } catch (Throwable ignored) {
                        // ignore
                    }

                    String expected = pr.oreBlockKey;
                    boolean matches;
                    if (expected != null && !expected.isBlank()) {
                        // Exact id comparison: Ore_Iron_Stone does not match Ore_Iron_Basalt, even
                        // for the same ore.
                        matches = expected.equals(curId);
                    } else {
                        // Backward compatibility: match by stripping known suffixes.
                        matches = matchesRemovedOreId(curId, removedOreIds);
                    }

                    if (!matches) {
                        // Keep the record while another recorded ore occupies this exact coordinate.
                        boolean duplicate = false;
                        for (PlacementRecord other : list) {
                            if (other == pr) continue;
                            if (other.worldX == pr.worldX && other.worldY == pr.worldY && other.worldZ == pr.worldZ
                                    && curId != null && curId.equals(other.oreBlockKey)) {
                                duplicate = true;
                                break;
                            }
                        }
                        if (duplicate) {
                            continue;
                        }

                        // Keep the record while the cell holds the recorded host and the section has unsaved changes.
                        if (pr.hostBlockKey != null && pr.hostBlockKey.equals(curId)
                            && ChunkAccess.hasUnsavedChanges(chunk, pr.worldY)) {
                            continue;
                        }

                        // If we cannot resolve the current block at all, keep the record.
                        if (cur == Integer.MIN_VALUE || curType == null) {
                            continue;
                        }

                        // The ore is no longer there; drop the stale record.
                        list.remove(i);
                        PLACEMENT_RECORD_COUNT = Math.max(0L, PLACEMENT_RECORD_COUNT - 1L);
                        DIRTY.set(true);
                        continue;
                    }

                    // Never overwrite player-placed blocks near this position.
                    if (isNearPlayerPlaced(w, pr.worldX, pr.worldY, pr.worldZ, 1)) {
                        list.remove(i);
                        PLACEMENT_RECORD_COUNT = Math.max(0L, PLACEMENT_RECORD_COUNT - 1L);
                        DIRTY.set(true);
                        continue;
                    }

                    // Integer.MIN_VALUE stands for no host found, here and in the helper lookups.
                    int hostIdToUse = Integer.MIN_VALUE;
                    BlockType hostType = null;

                    // Prefer recorded host block key when available.
                    if (pr.hostBlockKey != null && !pr.hostBlockKey.isBlank()) {
                        // Follow stacked records at the same coordinate down to the original host.
                        String finalHost = pr.hostBlockKey;
                        // Example: Ore_A first replaced Rock_Stone, and Ore_B later replaced
                        // Ore_A. While handling the Ore_B record, the walk finds the Ore_A record
                        // at the same cell and follows it to Rock_Stone. If Ore_A is in
                        // activeBlocks, the walk stops there and Ore_A is put back instead.
                        Set<String> visitedHosts = new HashSet<>();
                        boolean cyclic = false;
                        // The walk stops at an active block, at a blank host, or when no matching
                        // record lies beneath.
                        while (finalHost != null
                                && !finalHost.isBlank()
                                && !activeBlocks.contains(finalHost)) {
                            // A host seen twice means the records point at each other, for example
                            // A over B and B over A.
                            if (!visitedHosts.add(finalHost)) {
                                cyclic = true;
                                break;
                            }
                            PlacementRecord underlying = null;
                            // Only records that also match the removal keys are followed, so a
                            // stacked ore that is not being removed is not stripped away.
                            for (int previous = list.size() - 1; previous >= 0; previous--) {
                                PlacementRecord candidate = list.get(previous);
                                if (candidate != pr && candidate.worldX == pr.worldX
                                        && candidate.worldY == pr.worldY && candidate.worldZ == pr.worldZ
                                        && finalHost.equals(candidate.oreBlockKey)
                                        && candidate.hostBlockKey != null
                                        && recordMatchesRemoval(candidate, removeOreKeys)) {
                                    underlying = candidate;
                                    break;
                                }
                            }
                            if (underlying == null) break;
                            finalHost = underlying.hostBlockKey;
                        }
                        // A host chain that loops back on itself cannot be resolved.
                        if (cyclic) {
                            continue;
                        }
                        // The host must resolve to a known type whose id equals the recorded key
                        // exactly; otherwise the cell is left alone.
                        hostIdToUse = resolveBlockKey(finalHost);
                        hostType = resolveBlockTypeByIdBestEffort(hostIdToUse, blockTypeById);
                        if (hostType == null || hostType.isUnknown() || !finalHost.equals(hostType.getId())) {
                            continue;
                        }
                    } else {
                        // Procedural host resolution for stale removed-ore states:
                        // infer host from currently loaded local geometry instead of the leaking Ore_* placeholder.
                        hostIdToUse = resolveHostBlockIdFromLocalNeighbors(chunk, lx, pr.worldY, lz, removedOreIds, blockTypeById);

                        // If neighbor inference fails, try deriving a host hint from the currently loaded unknown ore id.
                        if (hostIdToUse == Integer.MIN_VALUE && curId != null) {
                            // Example: a current id Ore_Iron_Basalt yields the suffix Basalt, and
                            // resolveHostBlockIdFromSuffix then looks for Rock_Basalt and related
                            // names.
                            String suffix = extractHostSuffixFromUnknownOrePlaceholder(curId);
                            hostIdToUse = resolveHostBlockIdFromSuffix(suffix, new HashMap<>());
                        }

                        // On this inferred path, only rock hosts that pass isLikelyBadRestoreHost
                        // are written.
                        hostType = resolveBlockTypeByIdBestEffort(hostIdToUse, blockTypeById);
                        if (isLikelyBadRestoreHost(hostType)) {
                            continue;
                        }
                    }

                    // The record is rewritten only when the write reports success. A failed write
                    // leaves it unchanged for the next pass.
                    if (ChunkAccess.setBlock(chunk, lx, pr.worldY, lz, hostIdToUse, hostType, 0, 0, SETBLOCK_FLAGS)) {
                        // Keep the record for later re-injection.
                        pr.oreBlockKey = curId;
                        pr.hostBlockKey = hostType.getId();
                        restored++;
                        DIRTY.set(true);
                    }
                } catch (Throwable ignored) {}
            }

            // An emptied chunk list is removed. The world map itself stays, even if it is now
            // empty.
            if (list.isEmpty()) {
                map.remove(ck);
            }
        }

        return restored;
    }

    // Scans the chunk's current blocks for unknown variants of removed ores and restores their host.
    // Only runs in chunks that have recorded ore passes for the removed keys.
    public static int restoreRemovedUnknownOresInChunk(
            String world,
            WorldChunk chunk,
            int chunkX,
            int chunkZ,
            Set<String> removeOreKeys,
            int yCap,
            IntFunction<BlockType> blockTypeById
    ) {
        if (chunk == null || removeOreKeys == null || removeOreKeys.isEmpty()) return 0;
        if (blockTypeById == null) return 0;

        // Keys reduce to bare ore ids, for example mypack||Ore_Iron to Ore_Iron and
        // mypack||@block:Ore_Iron_Stone to Ore_Iron_Stone. If none are left, there is nothing to
        // scan for.
        final HashSet<String> removedOreIds = extractRemovedOreIds(removeOreKeys);
        if (removedOreIds.isEmpty()) return 0;

        final String w = normalizeWorld(world);
        final long ck = chunkKey(chunkX, chunkZ);

        // Cheap guard: only attempt in chunks that have some recorded pass history for this pack.
        if (!chunkHasOrePassesForAny(w, ck, removeOreKeys)) return 0;

        // The suffix-to-host votes come from this world's placement records and are cached per key
        // set, so calling this for many chunks in a row repeats little work.
        final Map<String, Integer> observedHostIdsBySuffix = getObservedHostIdsByRemovedVariantSuffix(w, removeOreKeys, blockTypeById);

        // true lets the scan write blocks. The scan checks stateHealthy itself.
        return scanAndRestoreUnknownRemovedOres(chunk, removedOreIds, yCap, blockTypeById, observedHostIdsBySuffix, true, null);
    }

    // Scans current chunk blocks and restores removed-ore variants
    // even when persisted placement records are incomplete/stale.
    // Does not gate on ore-pass history.
    public static int restoreRemovedOresByBlockScanInChunk(
            String world,
            WorldChunk chunk,
            int chunkX,
            int chunkZ,
            Set<String> removeOreKeys,
            int yCap,
            IntFunction<BlockType> blockTypeById
    ) {
        if (chunk == null || removeOreKeys == null || removeOreKeys.isEmpty()) return 0;
        if (blockTypeById == null) return 0;

        final HashSet<String> removedOreIds = extractRemovedOreIds(removeOreKeys);
        if (removedOreIds.isEmpty()) return 0;

        final String w = normalizeWorld(world);
        // Host votes still come from the world's placement records, even though this chunk's pass
        // history is not checked.
        Map<String, Integer> observedHostIdsBySuffix = getObservedHostIdsByRemovedVariantSuffix(w, removeOreKeys, blockTypeById);

        return scanAndRestoreUnknownRemovedOres(chunk, removedOreIds, yCap, blockTypeById, observedHostIdsBySuffix, true, null);
    }

    /**
     * Detection counterpart of restoreRemovedUnknownOresInChunk: it applies the same pass-history
     * gate, but the scan writes nothing and stops at the first restorable block.
     */
    public static boolean chunkHasUnknownRemovedOres(
            String world,
            WorldChunk chunk,
            int chunkX,
            int chunkZ,
            Set<String> removeOreKeys,
            int yCap,
            IntFunction<BlockType> blockTypeById
    ) {
        if (chunk == null || removeOreKeys == null || removeOreKeys.isEmpty()) return false;
        if (blockTypeById == null) return false;

        final HashSet<String> removedOreIds = extractRemovedOreIds(removeOreKeys);
        if (removedOreIds.isEmpty()) return false;

        final String w = normalizeWorld(world);
        final long ck = chunkKey(chunkX, chunkZ);
        if (!chunkHasOrePassesForAny(w, ck, removeOreKeys)) return false;

        return scanHasUnknownRemovedOres(chunk, removedOreIds, yCap, blockTypeById);
    }

    /**
     * Detection without the pass-history gate. It reports true under the same conditions a
     * restoring scan would try to write, which are checked before any host is looked up.
     */
    public static boolean chunkHasRemovedOresByBlockScan(
            String world,
            WorldChunk chunk,
            int chunkX,
            int chunkZ,
            Set<String> removeOreKeys,
            int yCap,
            IntFunction<BlockType> blockTypeById
    ) {
        if (chunk == null || removeOreKeys == null || removeOreKeys.isEmpty()) return false;
        if (blockTypeById == null) return false;

        final HashSet<String> removedOreIds = extractRemovedOreIds(removeOreKeys);
        if (removedOreIds.isEmpty()) return false;

        return scanHasUnknownRemovedOres(chunk, removedOreIds, yCap, blockTypeById);
    }

    // Scans the chunk for unknown "Ore_*_*" placeholder blocks and replaces them with a host block
    // inferred from neighbouring blocks or from the placeholder name.
    public static int restoreUnknownOrePlaceholdersInChunk(
            WorldChunk chunk,
            int yCap,
            IntFunction<BlockType> blockTypeById
    ) {
        // Not tied to removal keys: every unknown block named like Ore_<ore>_<host> is a
        // candidate.
        return scanAndRestoreUnknownOrePlaceholders(chunk, yCap, blockTypeById, true);
    }

    public static boolean chunkHasUnknownOrePlaceholders(
            WorldChunk chunk,
            int yCap,
            IntFunction<BlockType> blockTypeById
    ) {
        // Detection returns at the first unknown placeholder with a host suffix, before the
        // player-proximity and host checks that the restoring pass applies.
        return scanAndRestoreUnknownOrePlaceholders(chunk, yCap, blockTypeById, false) > 0;
    }

    /**
     * Writes only when something changed and the state is healthy. The state is copied under
     * IO_LOCK and written after that lock is released, so other threads are not blocked on disk.
     * PERSIST_LOCK stays held, so only one write runs at a time. DIRTY is cleared at capture:
     * changes made during the write set it again, and a failed write sets it back.
     */
    public static void flushIfDirty() {
        synchronized (PERSIST_LOCK) {
            // Early exit without the lock. DIRTY is checked again under IO_LOCK because another
            // flush may have just written the state.
            if (!DIRTY.get() || !stateHealthy) {
                return;
            }
            final FlushSnapshot snapshot;
            synchronized (IO_LOCK) {
                if (!DIRTY.get()) {
                    return;
                }
                snapshot = captureFlushSnapshotLocked();
                DIRTY.set(false);
            }

            if (!writeFlushSnapshot(snapshot)) {
                DIRTY.set(true);
            }
        }
    }

    /**
     * Synchronous write used under both locks, by flush and when switching roots. Unlike
     * flushIfDirty it ignores DIRTY and writes all three files every time. With no state file
     * configured it only clears DIRTY, since there is nowhere to write.
     */
    private static void flushLocked() {
        if (!stateHealthy) return;
        if (stateFile == null) {
            DIRTY.set(false);
            return;
        }
        boolean ok = true;
        try {
            DiskState ds = toDiskState();
            String json = GSON.toJson(ds);
            if (!writeJsonWithAtomicReplace(stateFile, json)) ok = false;
        } catch (Throwable t) {
            ok = false;
            logIoWarningRateLimited(
                    "flush_state",
                    "[OreGenLibrary] Failed flushing retrogen state file (%s): %s",
                    String.valueOf(stateFile),
                    String.valueOf(t)
            );
        }

        // Each of the three writes has its own try, so a failed snapshot write does not stop the
        // pending file from being written, and any failure leaves DIRTY set.
        try {
            if (snapshotFile != null) {
                String snapJson = GSON.toJson(MOD_SNAPSHOT);
                if (!writeTextFile(snapshotFile, snapJson)) ok = false;
            }
        } catch (Throwable t) {
            ok = false;
            logIoWarningRateLimited(
                    "flush_snapshot",
                    "[OreGenLibrary] Failed flushing retrogen snapshot file (%s): %s",
                    String.valueOf(snapshotFile),
                    String.valueOf(t)
            );
        }

        try {
            if (pendingAuxFile != null) {
                if (PENDING != null) {
                    String pendJson = GSON.toJson(PENDING);
                    if (!writeTextFile(pendingAuxFile, pendJson)) ok = false;
                } else {
                    // With no pending job the file is deleted, so it never holds a job that has
                    // been cleared.
                    try {
                        Files.deleteIfExists(pendingAuxFile);
                    } catch (Throwable t) {
                        ok = false;
                        logIoWarningRateLimited(
                                "flush_pending_delete",
                                "[OreGenLibrary] Failed deleting pending retrogen file (%s): %s",
                                String.valueOf(pendingAuxFile),
                                String.valueOf(t)
                        );
                    }
                }
            }
        } catch (Throwable t) {
            ok = false;
            logIoWarningRateLimited(
                    "flush_pending",
                    "[OreGenLibrary] Failed flushing pending retrogen file (%s): %s",
                    String.valueOf(pendingAuxFile),
                    String.valueOf(t)
            );
        }

        if (ok) {
            DIRTY.set(false);
        }
    }

    /**
     * The caller holds IO_LOCK. toDiskState and the copies detach the captured data from the live
     * maps, so the write outside the lock sees a consistent state. With no state file, diskState
     * is null and the write is skipped.
     */
    private static FlushSnapshot captureFlushSnapshotLocked() {
        if (stateFile == null) {
            return new FlushSnapshot(
                    null,
                    snapshotFile,
                    pendingAuxFile,
                    null,
                    deepCopySnapshot(MOD_SNAPSHOT),
                    copyPending(PENDING)
            );
        }
        return new FlushSnapshot(
                stateFile,
                snapshotFile,
                pendingAuxFile,
                toDiskState(),
                deepCopySnapshot(MOD_SNAPSHOT),
                copyPending(PENDING)
        );
    }

    /**
     * Mirrors flushLocked but works only from the captured copy. A snapshot without a state file
     * counts as success and writes nothing, matching how flushLocked treats an unconfigured store.
     */
    private static boolean writeFlushSnapshot(FlushSnapshot snapshot) {
        if (snapshot == null) return true;
        if (snapshot.stateFile == null) {
            return true;
        }

        boolean ok = true;
        try {
            String json = GSON.toJson(snapshot.diskState);
            if (!writeJsonWithAtomicReplace(snapshot.stateFile, json)) ok = false;
        } catch (Throwable t) {
            ok = false;
            logIoWarningRateLimited(
                    "flush_state",
                    "[OreGenLibrary] Failed flushing retrogen state file (%s): %s",
                    String.valueOf(snapshot.stateFile),
                    String.valueOf(t)
            );
        }

        try {
            if (snapshot.snapshotFile != null) {
                String snapJson = GSON.toJson(snapshot.modSnapshot);
                if (!writeTextFile(snapshot.snapshotFile, snapJson)) ok = false;
            }
        } catch (Throwable t) {
            ok = false;
            logIoWarningRateLimited(
                    "flush_snapshot",
                    "[OreGenLibrary] Failed flushing retrogen snapshot file (%s): %s",
                    String.valueOf(snapshot.snapshotFile),
                    String.valueOf(t)
            );
        }

        try {
            if (snapshot.pendingAuxFile != null) {
                if (snapshot.pendingAction != null) {
                    String pendJson = GSON.toJson(snapshot.pendingAction);
                    if (!writeTextFile(snapshot.pendingAuxFile, pendJson)) ok = false;
                } else {
                    try {
                        Files.deleteIfExists(snapshot.pendingAuxFile);
                    } catch (Throwable t) {
                        ok = false;
                        logIoWarningRateLimited(
                                "flush_pending_delete",
                                "[OreGenLibrary] Failed deleting pending retrogen file (%s): %s",
                                String.valueOf(snapshot.pendingAuxFile),
                                String.valueOf(t)
                        );
                    }
                }
            }
        } catch (Throwable t) {
            ok = false;
            logIoWarningRateLimited(
                    "flush_pending",
                    "[OreGenLibrary] Failed flushing pending retrogen file (%s): %s",
                    String.valueOf(snapshot.pendingAuxFile),
                    String.valueOf(t)
            );
        }

        return ok;
    }

    /**
     * All three files use the same temp-file-and-move write.
     */
    private static boolean writeTextFile(Path target, String text) {
        return writeJsonWithAtomicReplace(target, text);
    }

    /**
     * Writes to a sibling .tmp file and then moves it over the target with ATOMIC_MOVE, so the
     * target holds either the old or the new content, never a partial write. Example:
     * retrogen_state.json is written through retrogen_state.json.tmp. A null json writes an empty
     * file. If the filesystem cannot move atomically, Files.move throws, a warning is logged and
     * false is returned. Because the temp name is fixed, writes are serialized under PERSIST_LOCK.
     */
    static boolean writeJsonWithAtomicReplace(Path target, String json) {
        if (target == null) return true;

        Path tmp = null;
        try {
            Path dir = target.getParent();
            if (dir != null) {
                Files.createDirectories(dir);
            }

            tmp = target.resolveSibling(target.getFileName().toString() + ".tmp");
            Files.writeString(
                    tmp,
                    json != null ? json : "",
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );

            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (Throwable t) {
            logIoWarningRateLimited(
                    "write_temp",
                    "[OreGenLibrary] Failed writing temp file for %s: %s",
                    String.valueOf(target),
                    String.valueOf(t)
            );
            return false;
        }
    }

    /**
     * Replaces MOD_SNAPSHOT from snapshotFile. A missing, empty or unreadable file gives an empty
     * map and leaves stateHealthy unchanged.
     */
    private static void loadSnapshotInternalLocked() {
        if (snapshotFile == null || !Files.exists(snapshotFile)) {
            MOD_SNAPSHOT = new HashMap<>();
            return;
        }
        try {
            String json = Files.readString(snapshotFile, StandardCharsets.UTF_8);
            Type type = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
            Map<String, Map<String, String>> loaded = GSON.fromJson(json, type);
            if (loaded != null) {
                MOD_SNAPSHOT = deepCopySnapshot(loaded);
            } else {
                MOD_SNAPSHOT = new HashMap<>();
            }
        } catch (Throwable ignored) {
            MOD_SNAPSHOT = new HashMap<>();
        }
    }

    /**
     * Replaces PENDING from the separate pending file, or sets it to null when the file is missing
     * or unreadable; an unreadable file also clears stateHealthy, so no flush deletes it. The
     * caller rebuilds the index afterwards.
     */
    private static void loadPendingFromAuxLocked() {
        if (pendingAuxFile == null || !Files.exists(pendingAuxFile)) {
            PENDING = null;
            return;
        }
        try {
            String json = Files.readString(pendingAuxFile, StandardCharsets.UTF_8);
            PendingRetroAction loaded = GSON.fromJson(json, PendingRetroAction.class);
            PENDING = copyPending(loaded);
        } catch (Throwable error) {
            PENDING = null;
            stateHealthy = false;
            LOGGER.atWarning().withCause(error).log(
                    "Pending retrogen file could not be read; cleanup and persistence suspended to preserve the file");
        }
    }

    /**
     * Copies the chunk loader's stored indexes into a new set. A null world or any exception gives
     * an empty immutable set, and an exception also logs a warning.
     */
    public static Set<Long> getGeneratedChunkKeysOnDiskSnapshot(World world) {
        if (world == null) return Collections.emptySet();
        try {
            final HashSet<Long> result = new HashSet<>();
            for (long index : world.getChunkStore().getLoader().getIndexes()) {
                result.add(index);
            }
            return result;
        } catch (Exception error) {
            LOGGER.atWarning().log("Could not enumerate generated chunks: %s", error.toString());
            return Collections.emptySet();
        }
    }

    /**
     * Looks up the world by the configured canonical name. A null universe or world gives an empty
     * set.
     */
    public static Set<Long> getGeneratedChunkKeysOnDiskSnapshot() {
        final Universe universe = Universe.get();
        return universe == null
                ? Collections.emptySet()
                : getGeneratedChunkKeysOnDiskSnapshot(universe.getWorld(getConfiguredWorldName()));
    }

    /**
     * Forced synchronous write under both locks. Unlike flushIfDirty, the whole disk write runs
     * while IO_LOCK is held, so every other store call waits until it finishes.
     */
    public static void flush() {
        synchronized (PERSIST_LOCK) {
            synchronized (IO_LOCK) {
                flushLocked();
            }
        }
    }

    /**
     * Stores an immutable copy without taking IO_LOCK. Set.copyOf throws NullPointerException for
     * null elements.
     */
    public static void setActiveOreBlockKeys(Set<String> keys) {
        activeOreBlockKeys = keys != null ? Set.copyOf(keys) : Collections.emptySet();
    }

    public static boolean isStateHealthy() {
        return stateHealthy;
    }

    /**
     * Parses the checkpoint into a JSON tree first, so a file without a schema field is rejected
     * instead of loading with the default schema 6 that DiskState would otherwise supply. Schemas
     * outside 1 to 6 are rejected as well. Any failure clears stateHealthy and leaves memory empty
     * after the earlier reset.
     */
    private static void loadInternal() {
        if (stateFile == null || !Files.exists(stateFile)) return;
        try {
            final JsonElement json = JsonParser.parseString(Files.readString(stateFile, StandardCharsets.UTF_8));
            if (!json.isJsonObject() || !json.getAsJsonObject().has("schema")) {
                throw new IllegalStateException("Missing checkpoint schema");
            }
            final DiskState ds = GSON.fromJson(json, DiskState.class);
            if (ds == null || ds.schema < 1 || ds.schema > 6) {
                throw new IllegalStateException("Unsupported checkpoint schema");
            }
            fromDiskState(ds);
        } catch (Throwable error) {
            stateHealthy = false;
            LOGGER.atWarning().withCause(error).log(
                    "Retrogen checkpoint could not be read; cleanup and persistence suspended to preserve the file");
        }
    }

    /**
     * The caller holds IO_LOCK. Empties every map and cache, including the suffix host cache, and
     * clears DIRTY, so any change not yet written is discarded.
     */
    private static void resetInMemory() {
        INJECTED_CHUNKS.clear();
        SEEN_CHUNKS.clear();
        SEEN_CHUNKS_PENDING.clear();
        PLAYER_VISITED_CHUNKS.clear();
        ORE_PASSES_BY_CHUNK.clear();
        PLACEMENTS_BY_CHUNK.clear();
        PLACEMENT_RECORD_COUNT = 0L;
        PLAYER_PLACED_BY_CHUNK.clear();
        MOD_SNAPSHOT = new HashMap<>();
        DEFERRED = new DeferredRetroChanges();
        PENDING = null;
        PENDING_INDEX = new PendingIndex(false, Collections.emptyMap(), Collections.emptyMap());
        removedSuffixHostCache = null;
        DIRTY.set(false);
    }

    /**
     * Builds the checkpoint from the live maps, copying records so later edits do not reach a
     * capture. The caller holds IO_LOCK. Each list stops at its MAX_PERSISTED cap with one
     * rate-limited warning, and HashMap iteration order decides which entries are kept.
     */
    private static DiskState toDiskState() {
        // Buffered seen keys are drained first. This may set DIRTY, which flushIfDirty clears
        // right after the capture.
        drainPendingSeenChunksLocked();

        DiskState ds = new DiskState();

        boolean injectedPersistCapped = false;
        injectedLoop:
        for (Map.Entry<String, Set<Long>> e : INJECTED_CHUNKS.entrySet()) {
            String w = e.getKey();
            Set<Long> chunks = e.getValue();
            if (chunks == null || chunks.isEmpty()) continue;
            for (Long k : chunks) {
                if (k == null) continue;
                if (ds.injectedChunks.size() >= MAX_PERSISTED_INJECTED_CHUNKS) {
                    injectedPersistCapped = true;
                    break injectedLoop;
                }
                ds.injectedChunks.add(chunkKeyToString(w, k));
            }
        }
        if (injectedPersistCapped) {
            maybeLogPersistCapWarning(String.format(
                    Locale.ROOT,
                    "[OreGenLibrary] Injected-chunk persistence capped at %d entries while writing retrogen state. Increase DRANENIX_MAX_PERSISTED_INJECTED_CHUNKS if needed.",
                    MAX_PERSISTED_INJECTED_CHUNKS
            ));
        }

        // seenChunks is not persisted; injected chunks are treated as seen on load.
        ds.seenChunks = new ArrayList<>();

        // Player-visited chunks are also written empty, so they are not carried into the next
        // load.
        ds.playerVisitedChunks = new ArrayList<>();

        boolean oreHistoryPersistCapped = false;
        oreHistoryLoop:
        for (Map.Entry<String, Map<Long, Set<String>>> we : ORE_PASSES_BY_CHUNK.entrySet()) {
            String w = we.getKey();
            for (Map.Entry<Long, Set<String>> e : we.getValue().entrySet()) {
                Long ck = e.getKey();
                Set<String> ores = e.getValue();
                if (ck == null || ores == null || ores.isEmpty()) continue;
                // This cap counts written chunk entries, not ore keys.
                if (ds.chunkOreHistory.size() >= MAX_PERSISTED_ORE_HISTORY_CHUNKS) {
                    oreHistoryPersistCapped = true;
                    break oreHistoryLoop;
                }
                ChunkOreHistory h = new ChunkOreHistory();
                h.chunk = chunkKeyToString(w, ck);
                int keyCount = 0;
                for (String s : ores) {
                    String oreKey = normalizeOreKey(s);
                    if (oreKey.isBlank()) continue;
                    h.oreKeys.add(oreKey);
                    keyCount++;
                    // The count is checked after each add, so at most
                    // MAX_PERSISTED_ORE_KEYS_PER_CHUNK keys, 64 by default, are written per chunk.
                    if (keyCount >= MAX_PERSISTED_ORE_KEYS_PER_CHUNK) break;
                }
                if (!h.oreKeys.isEmpty()) ds.chunkOreHistory.add(h);
            }
        }
        if (oreHistoryPersistCapped) {
            maybeLogPersistCapWarning(String.format(
                    Locale.ROOT,
                    "[OreGenLibrary] Ore-history persistence capped at %d chunk entries while writing retrogen state. Increase DRANENIX_MAX_PERSISTED_ORE_HISTORY_CHUNKS if needed.",
                    MAX_PERSISTED_ORE_HISTORY_CHUNKS
            ));
        }

        boolean placementPersistCapped = false;
        placementLoop:
        for (Map.Entry<String, Map<Long, List<PlacementRecord>>> we : PLACEMENTS_BY_CHUNK.entrySet()) {
            for (List<PlacementRecord> list : we.getValue().values()) {
                if (list == null || list.isEmpty()) continue;
                for (PlacementRecord pr : list) {
                    if (pr == null) continue;
                    if (ds.placements.size() >= MAX_PERSISTED_PLACEMENT_RECORDS) {
                        placementPersistCapped = true;
                        break placementLoop;
                    }
                    // Copy so later mutation of live records does not affect the persisted model.
                    PlacementRecord copy = new PlacementRecord();
                    // The world comes from the map key, so each copy is saved under the world it
                    // is indexed by, whatever its own world field says.
                    copy.world = we.getKey();
                    copy.worldX = pr.worldX;
                    copy.worldY = pr.worldY;
                    copy.worldZ = pr.worldZ;
                    copy.oreKey = pr.oreKey;
                    copy.oreBlockId = pr.oreBlockId;
                    copy.hostBlockId = pr.hostBlockId;
                    copy.oreBlockKey = pr.oreBlockKey;
                    copy.hostBlockKey = pr.hostBlockKey;
                    ds.placements.add(copy);
                }
            }
        }
        if (placementPersistCapped) {
            maybeLogPersistCapWarning(String.format(
                    Locale.ROOT,
                    "[OreGenLibrary] Placement persistence capped at %d records while writing retrogen state. Increase DRANENIX_MAX_PERSISTED_PLACEMENT_RECORDS if needed.",
                    MAX_PERSISTED_PLACEMENT_RECORDS
            ));
        }

        boolean playerPlacedPersistCapped = false;
        playerPlacedLoop:
        for (Map.Entry<String, Map<Long, List<PlayerPlacedBlock>>> we : PLAYER_PLACED_BY_CHUNK.entrySet()) {
            for (List<PlayerPlacedBlock> list : we.getValue().values()) {
                if (list == null || list.isEmpty()) continue;
                for (PlayerPlacedBlock pb : list) {
                    if (pb == null) continue;
                    if (ds.playerPlacedBlocks.size() >= MAX_PERSISTED_PLAYER_PLACED_RECORDS) {
                        playerPlacedPersistCapped = true;
                        break playerPlacedLoop;
                    }
                    PlayerPlacedBlock copy = new PlayerPlacedBlock();
                    copy.world = we.getKey();
                    copy.worldX = pb.worldX;
                    copy.worldY = pb.worldY;
                    copy.worldZ = pb.worldZ;
                    copy.blockKey = pb.blockKey;
                    copy.timestampMillis = pb.timestampMillis;
                    ds.playerPlacedBlocks.add(copy);
                }
            }
        }
        if (playerPlacedPersistCapped) {
            maybeLogPersistCapWarning(String.format(
                    Locale.ROOT,
                    "[OreGenLibrary] Player-placed persistence capped at %d records while writing retrogen state. Increase DRANENIX_MAX_PERSISTED_PLAYER_PLACED_RECORDS if needed.",
                    MAX_PERSISTED_PLAYER_PLACED_RECORDS
            ));
        }

        ds.modSnapshot = deepCopySnapshot(MOD_SNAPSHOT);
        ds.deferred = copyDeferred(DEFERRED);
        ds.pending = copyPending(PENDING);
        return ds;
    }

    private static void serializeChunkSet(Map<String, Set<Long>> source, List<String> dest) {
        for (Map.Entry<String, Set<Long>> e : source.entrySet()) {
            String w = e.getKey();
            for (Long k : e.getValue()) {
                dest.add(chunkKeyToString(w, k));
            }
        }
    }

    /**
     * Replaces memory with a loaded checkpoint. World names pass through normalizeWorld, so
     * aliases must already be configured. Placement records are indexed by their own coordinates
     * with the same global and per-chunk caps as recordPlacement, but in file order, so file order
     * decides which records survive in an oversized chunk. Player-placed entries load without a
     * cap or duplicate check. Ends with DIRTY false.
     */
    private static void fromDiskState(DiskState ds) {
        resetInMemory();
        if (ds == null) return;
        // loadedSchema controls the below-6 branch in configureSaveDirectoryLocked.
        loadedSchema = ds.schema;

        parseChunkList(ds.injectedChunks, INJECTED_CHUNKS);
        parseChunkList(ds.seenChunks, SEEN_CHUNKS);
        parseChunkList(ds.playerVisitedChunks, PLAYER_VISITED_CHUNKS);

        // New saves avoid persisting seenChunks (duplicate of injected). Treat injected as seen.
        for (Map.Entry<String, Set<Long>> e : INJECTED_CHUNKS.entrySet()) {
            SEEN_CHUNKS.computeIfAbsent(e.getKey(), unused -> new HashSet<>()).addAll(e.getValue());
        }

        if (ds.chunkOreHistory != null) {
            for (ChunkOreHistory h : ds.chunkOreHistory) {
                // Entries with a missing or unparsable chunk string are skipped instead of failing
                // the load.
                if (h == null || h.chunk == null || h.chunk.isBlank()) continue;
                ParsedKey pk = parseChunkKeyString(h.chunk);
                if (pk == null) continue;
                String world = normalizeWorld(pk.world);

                if (h.oreKeys == null || h.oreKeys.isEmpty()) continue;
                // Duplicate entries for the same chunk merge into one set.
                Set<String> passes = ORE_PASSES_BY_CHUNK.computeIfAbsent(world, unused -> new HashMap<>()).computeIfAbsent(pk.key, unused -> new HashSet<>());
                for (String s : h.oreKeys) {
                    String oreKey = normalizeOreKey(s);
                    if (!oreKey.isBlank()) passes.add(oreKey);
                }
            }
        }

        if (ds.placements != null) {
            for (PlacementRecord p : ds.placements) {
                // Records without an ore key are dropped. The others are kept as the loaded
                // objects themselves, not copies.
                String world = normalizeWorld(p == null ? null : p.world);
                if (p == null || p.oreKey == null || p.oreKey.isBlank()) continue;
                // Once the global cap is reached, all remaining records in the file are ignored.
                if (PLACEMENT_RECORD_COUNT >= MAX_TOTAL_PLACEMENT_RECORDS) {
                    maybeLogPlacementCapWarning(String.format(
                            Locale.ROOT,
                            "[OreGenLibrary] Loaded placement history exceeds cap (%d). Extra records were dropped to prevent OOM.",
                            MAX_TOTAL_PLACEMENT_RECORDS
                    ));
                    break;
                }
                long ck = chunkKey(Math.floorDiv(p.worldX, 32), Math.floorDiv(p.worldZ, 32));
                List<PlacementRecord> list = PLACEMENTS_BY_CHUNK.computeIfAbsent(world, unused -> new HashMap<>()).computeIfAbsent(ck, unused -> new ArrayList<>());
                list.add(p);

                PLACEMENT_RECORD_COUNT++;
                if (list.size() > MAX_PLACEMENTS_PER_CHUNK) {
                    int drop = list.size() - MAX_PLACEMENTS_PER_CHUNK;
                    if (drop > 0) {
                        list.subList(0, drop).clear();
                        PLACEMENT_RECORD_COUNT = Math.max(0L, PLACEMENT_RECORD_COUNT - drop);
                    }
                }

                SEEN_CHUNKS.computeIfAbsent(world, unused -> new HashSet<>()).add(ck);
            }
        }

        if (ds.playerPlacedBlocks != null) {
            for (PlayerPlacedBlock pb : ds.playerPlacedBlocks) {
                String world = normalizeWorld(pb == null ? null : pb.world);
                if (pb == null) continue;
                long ck = chunkKey(Math.floorDiv(pb.worldX, 32), Math.floorDiv(pb.worldZ, 32));
                PLAYER_PLACED_BY_CHUNK.computeIfAbsent(world, unused -> new HashMap<>()).computeIfAbsent(ck, unused -> new ArrayList<>()).add(pb);
            }
        }

        MOD_SNAPSHOT = deepCopySnapshot(ds.modSnapshot);
        DEFERRED = copyDeferred(ds.deferred);
        PENDING = copyPending(ds.pending);
        rebuildPendingIndexLocked();
        DIRTY.set(false);
    }

    /**
     * Accepts world:x:z strings and legacy x:z strings; strings that cannot be parsed are skipped.
     */
    private static void parseChunkList(List<String> source, Map<String, Set<Long>> dest) {
        if (source == null) return;
        for (String s : source) {
            ParsedKey pk = parseChunkKeyString(s);
            if (pk == null) continue;
            String worldKey = normalizeWorld(pk.world);
            dest.computeIfAbsent(worldKey, unused -> new HashSet<>()).add(pk.key);
        }
    }

    /**
     * Example: { " MyPack ": { " Iron ": null } } becomes { mypack: { Iron: "" } }. Blank pack or
     * ore ids are dropped, and a pack with a null ore map is kept as an empty map. When two packs
     * normalize to the same id, the later one in iteration order replaces the earlier.
     */
    private static Map<String, Map<String, String>> deepCopySnapshot(Map<String, Map<String, String>> in) {
        Map<String, Map<String, String>> out = new HashMap<>();
        if (in == null || in.isEmpty()) return out;
        for (Map.Entry<String, Map<String, String>> e : in.entrySet()) {
            String pack = normalizePackId(e.getKey());
            if (pack == null) continue;
            Map<String, String> ores = e.getValue();
            HashMap<String, String> oresCopy = new HashMap<>();
            if (ores != null) {
                for (Map.Entry<String, String> oe : ores.entrySet()) {
                    String ore = normalizeOreId(oe.getKey());
                    if (ore == null) continue;
                    String sig = oe.getValue() != null ? oe.getValue() : "";
                    oresCopy.put(ore, sig);
                }
            }
            out.put(pack, oresCopy);
        }
        return out;
    }

    /**
     * Deep copy used for every stored and returned job. Per-world targets are re-keyed through
     * normalizeWorld, so alias names merge into the canonical world, and the flat key sets are
     * moved into the canonical world's entry, leaving the copy's flat sets empty.
     */
    private static PendingRetroAction copyPending(PendingRetroAction in) {
        if (in == null) return null;
        PendingRetroAction out = new PendingRetroAction();
        out.awaitingApproval = in.awaitingApproval;
        out.summary = in.summary;
        out.createdAtMillis = in.createdAtMillis;
        if (in.injectOreKeys != null) out.injectOreKeys.addAll(in.injectOreKeys);
        if (in.removeOreKeys != null) out.removeOreKeys.addAll(in.removeOreKeys);
        if (in.deferredInjectOreKeys != null) out.deferredInjectOreKeys.addAll(in.deferredInjectOreKeys);
        if (in.deferredRemoveOreKeys != null) out.deferredRemoveOreKeys.addAll(in.deferredRemoveOreKeys);
        if (in.autoRemoveOreKeys != null) out.autoRemoveOreKeys.addAll(in.autoRemoveOreKeys);
        if (in.newInjectOreKeys != null) out.newInjectOreKeys.addAll(in.newInjectOreKeys);
        if (in.targetChunks != null) {
            for (Map.Entry<String, Set<Long>> e : in.targetChunks.entrySet()) {
                String w = normalizeWorld(e.getKey());
                out.targetChunks.computeIfAbsent(w, unused -> new HashSet<>()).addAll(e.getValue());
            }
        }
        if (in.targetChunkKeys != null && !in.targetChunkKeys.isEmpty()) {
            out.targetChunks.computeIfAbsent(normalizeWorld(null), unused -> new HashSet<>()).addAll(in.targetChunkKeys);
        }
        if (in.autoRemoveChunks != null) {
            for (Map.Entry<String, Set<Long>> e : in.autoRemoveChunks.entrySet()) {
                String w = normalizeWorld(e.getKey());
                out.autoRemoveChunks.computeIfAbsent(w, unused -> new HashSet<>()).addAll(e.getValue());
            }
        }
        if (in.autoRemoveChunkKeys != null && !in.autoRemoveChunkKeys.isEmpty()) {
            out.autoRemoveChunks.computeIfAbsent(normalizeWorld(null), unused -> new HashSet<>()).addAll(in.autoRemoveChunkKeys);
        }
        return out;
    }

    /**
     * Fills a job's autoRemoveChunks from placement and pass history before the job is stored. It
     * edits the argument, not PENDING, so the result takes effect only through setPendingAction.
     * Injection targets are only created if null, not filled.
     */
    public static void populatePendingTargets(PendingRetroAction pending) {
        if (pending == null) return;
        if (pending.targetChunks == null) pending.targetChunks = new HashMap<>();
        if (pending.autoRemoveChunks == null) pending.autoRemoveChunks = new HashMap<>();

        synchronized (IO_LOCK) {
            HashSet<String> worlds = new HashSet<>(PLACEMENTS_BY_CHUNK.keySet());
            worlds.addAll(ORE_PASSES_BY_CHUNK.keySet());

            for (String world : worlds) {
                if (pending.autoRemoveOreKeys != null && !pending.autoRemoveOreKeys.isEmpty()) {
                    Set<Long> targets = getChunksWithPlacementsForOres(world, pending.autoRemoveOreKeys);
                    targets.addAll(getChunksWithOrePassesForOres(world, pending.autoRemoveOreKeys));
                    if (targets.isEmpty()) continue;
                    pending.autoRemoveChunks.computeIfAbsent(world, key -> new HashSet<>()).addAll(targets);
                }
            }
        }
    }

    /**
     * Normalizes the keys itself, so callers may pass raw keys. True when the chunk's pass history
     * contains at least one of them; no history gives false.
     */
    private static boolean chunkHasOrePassesForAny(String world, long chunkKey, Set<String> oreKeys) {
        if (oreKeys == null || oreKeys.isEmpty()) return false;
        final HashSet<String> normalizedOres = normalizeOreKeys(oreKeys);
        if (normalizedOres.isEmpty()) return false;

        synchronized (IO_LOCK) {
            Map<Long, Set<String>> map = ORE_PASSES_BY_CHUNK.get(normalizeWorld(world));
            if (map == null) return false;
            Set<String> done = map.get(chunkKey);
            if (done == null || done.isEmpty()) return false;
            for (String ore : normalizedOres) {
                if (done.contains(ore)) return true;
            }
            return false;
        }
    }

    public static boolean chunkHasOrePassesForOres(String world, int chunkX, int chunkZ, Set<String> oreKeys) {
        return chunkHasOrePassesForAny(world, chunkKey(chunkX, chunkZ), oreKeys);
    }

    private static HashSet<String> extractRemovedOreIds(Set<String> removeOreKeys) {
        HashSet<String> out = new HashSet<>();
        if (removeOreKeys == null || removeOreKeys.isEmpty()) return out;

        for (String k : removeOreKeys) {
            String key = normalizeOreKey(k);
            if (key.isBlank()) continue;
            int sep = key.indexOf("||");
            String oreId = (sep >= 0 && sep + 2 < key.length()) ? key.substring(sep + 2) : key;
            oreId = oreId.trim();
            if (oreId.startsWith("@block:")) {
                oreId = oreId.substring("@block:".length());
            }
            if (!oreId.isEmpty()) {
                out.add(oreId);
            }
        }
        return out;
    }

    /**
     * Example: Ore_Iron matches Ore_Iron and Ore_Iron_Stone, but not Ore_Iron_ with nothing after
     * the underscore.
     */
    private static boolean matchesRemovedOreId(String blockId, Set<String> removedOreIds) {
        if (blockId == null || blockId.isBlank()) return false;
        if (removedOreIds == null || removedOreIds.isEmpty()) return false;

        // Supports variant IDs like:
        //   Zone3_ore_X_Red, Zone3_ore_X_Winter, Zone3_ore_X_<anything>
        // while avoiding substring false-positives like Zone3_ore_X matching Zone3_ore_XY.
        for (String oreId : removedOreIds) {
            if (oreId == null || oreId.isBlank()) continue;
            if (blockId.equals(oreId)) return true;
            String prefix = oreId + "_";
            if (blockId.startsWith(prefix) && blockId.length() > prefix.length()) return true;
        }
        return false;
    }

    /**
     * True when a record at this cell names this ore block and a host, which means
     * restoreRemovedOresInChunk can handle the cell from history; the block scan leaves such cells
     * to it. blockKey must not be null.
     */
    private static boolean hasExactPlacementRecord(String world, int x, int y, int z, String blockKey) {
        synchronized (IO_LOCK) {
            Map<Long, List<PlacementRecord>> map = PLACEMENTS_BY_CHUNK.get(normalizeWorld(world));
            List<PlacementRecord> records = map == null ? null
                    : map.get(chunkKey(Math.floorDiv(x, 32), Math.floorDiv(z, 32)));
            if (records == null) return false;
            for (PlacementRecord record : records) {
                if (record.worldX == x && record.worldY == y && record.worldZ == z
                        && blockKey.equals(record.oreBlockKey)
                        && record.hostBlockKey != null && !record.hostBlockKey.isBlank()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Resolves through the asset map only, because no lookup function is passed. An id the map
     * does not know gives null.
     */
    private static String blockKeyForId(int id) {
        BlockType type = resolveBlockTypeByIdBestEffort(id, null);
        return type != null ? type.getId() : null;
    }

    /**
     * A null key or a lookup exception gives Integer.MIN_VALUE, the same value the host resolvers
     * use for no block.
     */
    private static int resolveBlockKey(String key) {
        try {
            return key == null ? Integer.MIN_VALUE : BlockType.getAssetMap().getIndex(key);
        } catch (Exception ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Falls back to the configured world when the chunk reports no world.
     */
    private static String chunkWorldName(WorldChunk chunk) {
        World world = ChunkAccess.getWorld(chunk);
        return world != null ? world.getName() : getConfiguredWorldName();
    }

    /**
     * Tries the caller's lookup first, then the global BlockType asset map. Exceptions from either
     * are swallowed, and null means neither knew the id.
     */
    private static BlockType resolveBlockTypeByIdBestEffort(int id, IntFunction<BlockType> blockTypeById) {
        BlockType t = null;
        try {
            if (blockTypeById != null) t = blockTypeById.apply(id);
        } catch (Throwable ignored) {}

        if (t == null) {
            try {
                Object asset = BlockType.getAssetMap() != null ? BlockType.getAssetMap().getAsset(id) : null;
                if (asset instanceof BlockType bt) {
                    t = bt;
                }
            } catch (Throwable ignored) {}
        }

        return t;
    }

    /**
     * Rejects null or unknown types and any id that does not start with rock_ in any case, then
     * any id containing one of the listed construction words. Examples: Rock_Stone passes, while
     * Rock_Stone_Brick and Soil_Dirt are rejected. If reading the id throws, the type is accepted.
     */
    private static boolean isLikelyBadRestoreHost(BlockType hostType) {
        if (hostType == null) return true;

        try {
            if (hostType.isUnknown()) return true;
        } catch (Throwable ignored) {}

        // Tighten host restoration: only allow rock_* hosts.
        // This reduces the risk of restoring non-rock materials into terrain.
        try {
            String id = String.valueOf(hostType.getId());
            if (id == null) return false;

            String low = id.toLowerCase(Locale.ROOT);
            if (!low.startsWith("rock_")) return true;

            // Extra guard against mis-id collisions.
            String[] badTokens = new String[] {
                    "rail", "track", "roof", "brick", "tile", "slab", "stair", "wall", "pillar", "column", "beam",
                    "panel", "fence", "door", "window", "decor", "furniture",
                    "concrete", "polish", "chisel", "carv"
            };
            for (String token : badTokens) {
                if (low.contains(token)) return true;
            }

            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Votes for the most common acceptable rock block around the cell: first among the 26 cells at
     * radius 1, then, if none qualify, among the 124 cells at radius 2. Neighbors outside this
     * chunk's 32 by 32 columns or outside y 1 to 310 are skipped, so edge cells have fewer voters.
     * Blocks matching a removed ore do not vote. Ties go to whichever id the HashMap iterates
     * first.
     */
    private static int resolveHostBlockIdFromLocalNeighbors(WorldChunk chunk, int lx, int y, int lz, Set<String> removedOreIds, IntFunction<BlockType> blockTypeById) {
        if (chunk == null) return Integer.MIN_VALUE;
        if (removedOreIds == null || removedOreIds.isEmpty()) return Integer.MIN_VALUE;

        // Progressive heuristic: try radius 1 first (fast), then radius 2.
        for (int radius = 1; radius <= 2; radius++) {
            HashMap<Integer, Integer> counts = new HashMap<>();
            for (int dy = -radius; dy <= radius; dy++) {
                int ny = y + dy;
                if (ny < 1 || ny > 310) continue;
                for (int dz = -radius; dz <= radius; dz++) {
                    int nz = lz + dz;
                    if (nz < 0 || nz >= 32) continue;
                    for (int dx = -radius; dx <= radius; dx++) {
                        int nx = lx + dx;
                        if (nx < 0 || nx >= 32) continue;
                        if (dx == 0 && dy == 0 && dz == 0) continue;

                        try {
                            int nb = ChunkAccess.getBlock(chunk, nx, ny, nz);
                            BlockType nt = resolveBlockTypeByIdBestEffort(nb, blockTypeById);
                            if (nt == null) continue;
                            final String nid;
                            try {
                                nid = String.valueOf(nt.getId());
                            } catch (Throwable ignored) {
                                continue;
                            }
                            if (nid == null || nid.isBlank()) continue;
                            if (matchesRemovedOreId(nid, removedOreIds)) continue;

                            // Only count acceptable rock host blocks.
                            try {
                                if (isLikelyBadRestoreHost(nt)) continue;
                            } catch (Throwable ignored) {}

                            counts.merge(nb, 1, Integer::sum);
                        } catch (Throwable ignored) {}
                    }
                }
            }

            if (counts.isEmpty()) continue;

            int bestId = Integer.MIN_VALUE;
            int bestCount = Integer.MIN_VALUE;
            for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
                if (e == null || e.getKey() == null || e.getValue() == null) continue;
                int c = e.getValue();
                if (c > bestCount) {
                    bestCount = c;
                    bestId = e.getKey();
                }
            }
            if (bestId != Integer.MIN_VALUE) return bestId;
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Counters filled by a dry-run scan for debugDescribeRemovedOreCleanupChunk. Each sample set
     * keeps at most six distinct values, in first-seen order.
     */
    private static final class CleanupScanDebug {
        int matchedBlocks;
        int unknownMatches;
        int knownMatches;
        int noSuffixMatches;
        int hostIdResolvedFromObserved;
        int hostIdResolvedByName;
        int hostIdResolveMisses;
        int hostTypeResolveMisses;
        int setBlockFailures;
        int restored;
        final LinkedHashSet<String> sampleMatchIds = new LinkedHashSet<>();
        final LinkedHashSet<String> sampleHostSuffixMisses = new LinkedHashSet<>();
        final LinkedHashSet<String> sampleHostTypeMisses = new LinkedHashSet<>();

        void sampleMatch(String id) {
            if (id == null || id.isBlank()) return;
            if (sampleMatchIds.size() >= 6) return;
            sampleMatchIds.add(id);
        }

        void sampleHostSuffixMiss(String suffix) {
            if (suffix == null || suffix.isBlank()) return;
            if (sampleHostSuffixMisses.size() >= 6) return;
            sampleHostSuffixMisses.add(suffix);
        }

        void sampleHostTypeMiss(String suffix) {
            if (suffix == null || suffix.isBlank()) return;
            if (sampleHostTypeMisses.size() >= 6) return;
            sampleHostTypeMisses.add(suffix);
        }
    }

    /**
     * Scans the chunk's sections for unknown blocks whose id is a removed ore id or one of its
     * underscore variants, and replaces each with a host. A cell is skipped when its id is active
     * content, when it has an exact placement record with a host, or when a player changed a cell
     * within distance 1. With mutate false it only detects: without debug it returns 1 at the
     * first hit, and with debug it counts every hit and returns 0.
     */
    private static int scanAndRestoreUnknownRemovedOres(
            WorldChunk chunk,
            Set<String> removedOreIds,
            int yCap,
            IntFunction<BlockType> blockTypeById,
            Map<String, Integer> observedHostIdsBySuffix,
            boolean mutate,
            CleanupScanDebug debug
    ) {
        if (!stateHealthy) return 0;
        if (chunk == null || removedOreIds == null || removedOreIds.isEmpty() || blockTypeById == null) return 0;

        // Example: a yCap of 0 or less scans to 310, yCap 500 is cut to 310, and yCap 64 scans to
        // 64.
        final int maxY = Math.max(1, Math.min(yCap > 0 ? yCap : 310, 310));
        int restored = 0;

        // More specific keys first prevents prefix substring matches.
        ArrayList<String> orderedRemoved = new ArrayList<>(removedOreIds);
        // Example: when removing Ore_Iron and Ore_Iron_Deep, the block Ore_Iron_Deep_Stone matches
        // the longer id first, giving the host suffix Stone instead of Deep_Stone.
        orderedRemoved.sort(Comparator
                .comparingInt(String::length)
                .reversed()
                .thenComparing(String::compareTo));

        // Without block data or sections, the loop below never runs and the scan reports 0.
        final BlockChunk blockChunk = getBlockChunkSafe(chunk);

        // Fast path: scan section palettes first to skip empty/irrelevant sections.
        BlockSection[] sections = null;
        try {
            if (blockChunk != null) {
                sections = ChunkAccess.getSections(chunk);
            }
        } catch (Throwable ignored) {}

        // Every column starts at maxY, so each column is scanned up to the cap. The array is
        // indexed as lz * 32 + lx.
        final int[] columnMaxY = new int[32 * 32];
        Arrays.fill(columnMaxY, maxY);

        // Per-scan caches for name lookups and resolved host types. Name misses are cached too, as
        // Integer.MIN_VALUE.
        HashMap<String, Integer> hostIdCache = new HashMap<>();
        HashMap<Integer, BlockType> hostTypeCache = new HashMap<>();

        if (sections != null) {
            for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
                // Each section covers 32 Y levels; for example, section 2 spans y 64 to 95.
                final int sectionY0 = sectionIndex << 5;
                if (sectionY0 > maxY) break;

                final BlockSection section = sections[sectionIndex];
                if (section == null) continue;
                if (section.isSolidAir()) continue;

                // Identify whether the palette contains any matching unknown variants.
                Set<Integer> candidateIds = new HashSet<>();
                // Checks the section's palette before any per-cell work, so a section without a
                // matching unknown variant costs only one pass over its palette.
                IntIterator values = section.values().iterator();
                while (values.hasNext()) {
                    int block = values.nextInt();
                    BlockType type = resolveBlockTypeByIdBestEffort(block, blockTypeById);
                    if (type == null) continue;
                    if (!type.isUnknown()) continue;
                    if (!matchesRemovedOreId(type.getId(), removedOreIds)) continue;
                    candidateIds.add(block);
                }
                if (candidateIds.isEmpty()) continue;

                final int sectionY1 = Math.min(maxY, sectionY0 + 31);

                // Inner scan bounded by the per-column max Y.
                for (int lz = 0; lz < 32; lz++) {
                    final int zOff = lz << 5;
                    for (int lx = 0; lx < 32; lx++) {
                        final int colMax = columnMaxY[zOff | lx];
                        if (colMax < sectionY0) continue;
                        final int yTo = Math.min(sectionY1, colMax);

                        for (int y = sectionY0; y <= yTo; y++) {
                            final int cur;
                            try {
                                // y & 31 turns world Y into the section's local Y; for example, y
                                // 70 becomes local 6.
                                cur = section.get(lx, y & 31, lz);
                                if (!candidateIds.contains(cur)) continue;
                            } catch (Throwable ignored) {
                                continue;
                            }

                            // Resolve current block type.
                            BlockType curType = null;
                            try {
                                curType = blockTypeById.apply(cur);
                            } catch (Throwable ignored) {}
                            if (curType == null) {
                                try {
                                    Object asset = BlockType.getAssetMap() != null ? BlockType.getAssetMap().getAsset(cur) : null;
                                    if (asset instanceof BlockType bt) curType = bt;
                                } catch (Throwable ignored) {}
                            }

                            String curId = null;
                            if (curType != null) {
                                try {
                                    curId = String.valueOf(curType.getId());
                                } catch (Throwable ignored) {}
                            }
                            if (curId == null || curId.isBlank()) continue;

                            String matchedOreId = null;
                            String hostSuffix = null;
                            // The first match in length order wins. An exact id takes its suffix
                            // from the placeholder pattern, while a variant takes everything after
                            // the ore id and an underscore.
                            for (String oreId : orderedRemoved) {
                                if (oreId == null || oreId.isBlank()) continue;
                                if (curId.equals(oreId)) {
                                    matchedOreId = oreId;
                                    hostSuffix = extractHostSuffixFromUnknownOrePlaceholder(curId);
                                    break;
                                }
                                String prefix = oreId + "_";
                                if (curId.startsWith(prefix) && curId.length() > prefix.length()) {
                                    matchedOreId = oreId;
                                    hostSuffix = curId.substring(prefix.length());
                                    break;
                                }
                            }

                            if (matchedOreId == null) continue;

                            boolean curUnknown = true;
                            try {
                                curUnknown = (curType == null) || curType.isUnknown();
                            } catch (Throwable ignored) {
                                curUnknown = true;
                            }

                            if (debug != null) {
                                debug.matchedBlocks++;
                                if (curUnknown) debug.unknownMatches++;
                                else debug.knownMatches++;
                                debug.sampleMatch(curId);
                            }

                            // Only restore unknown blocks that are not active content and have no exact placement record.
                            if (curUnknown
                                    && !activeOreBlockKeys.contains(curId)
                                    && !hasExactPlacementRecord(
                                    chunkWorldName(chunk),
                                    (chunk.getX() << 5) + lx,
                                    y,
                                    (chunk.getZ() << 5) + lz,
                                    curId
                            )) {
                                // This check comes before the mutate branch, so detection also
                                // ignores cells next to player work.
                                final String scanWorld = chunkWorldName(chunk);
                                if (isNearPlayerPlaced(scanWorld, (chunk.getX() << 5) + lx, y, (chunk.getZ() << 5) + lz, 1)) {
                                    continue;
                                }

                                if (!mutate) {
                                    // Detection only: stop at the first hit unless collecting debug counts.
                                    if (debug == null) return 1;
                                    continue;
                                }

                                // Without a suffix there is no name to fall back on, so the cell
                                // is left unchanged.
                                if (hostSuffix == null || hostSuffix.isBlank()) {
                                    if (debug != null) debug.noSuffixMatches++;
                                    continue;
                                }

                                // Host order: the local neighbor vote, then the suffix vote from
                                // placement history (exact case, then lowercase), then an asset
                                // named after the suffix.
                                int hostId = resolveHostBlockIdFromLocalNeighbors(chunk, lx, y, lz, removedOreIds, blockTypeById);
                                if (hostId == Integer.MIN_VALUE && observedHostIdsBySuffix != null && !observedHostIdsBySuffix.isEmpty()) {
                                    Integer observed = observedHostIdsBySuffix.get(hostSuffix);
                                    if (observed == null) observed = observedHostIdsBySuffix.get(hostSuffix.toLowerCase(Locale.ROOT));
                                    if (observed != null) {
                                        hostId = observed;
                                        if (debug != null) debug.hostIdResolvedFromObserved++;
                                    }
                                }

                                if (hostId == Integer.MIN_VALUE) {
                                    hostId = resolveHostBlockIdFromSuffix(hostSuffix, hostIdCache);
                                    if (hostId != Integer.MIN_VALUE && debug != null) debug.hostIdResolvedByName++;
                                }

                                if (hostId == Integer.MIN_VALUE) {
                                    if (debug != null) {
                                        debug.hostIdResolveMisses++;
                                        debug.sampleHostSuffixMiss(hostSuffix);
                                    }
                                    continue;
                                }

                                BlockType hostType = hostTypeCache.get(hostId);
                                if (hostType == null) {
                                    hostType = resolveBlockTypeByIdBestEffort(hostId, blockTypeById);
                                    if (hostType != null) hostTypeCache.put(hostId, hostType);
                                }

                                // A name-derived host that fails the rock check gets one more
                                // neighbor vote. If that vote gives the same id or none, the cell
                                // is skipped below.
                                if (isLikelyBadRestoreHost(hostType)) {
                                    // Try again from near-neighbor material to reduce invalid host guesses.
                                    int inferred = resolveHostBlockIdFromLocalNeighbors(chunk, lx, y, lz, removedOreIds, blockTypeById);
                                    if (inferred != Integer.MIN_VALUE && inferred != hostId) {
                                        hostId = inferred;
                                        hostType = resolveBlockTypeByIdBestEffort(hostId, blockTypeById);
                                        if (hostType != null) hostTypeCache.put(hostId, hostType);
                                    }
                                }

                                if (hostType == null) {
                                    if (debug != null) {
                                        debug.hostTypeResolveMisses++;
                                        debug.sampleHostTypeMiss(hostSuffix);
                                    }
                                    continue;
                                }

                                if (isLikelyBadRestoreHost(hostType)) {
                                    if (debug != null) {
                                        debug.hostTypeResolveMisses++;
                                        debug.sampleHostTypeMiss(hostSuffix);
                                    }
                                    continue;
                                }

                                try {
                                    // Checked again just before writing. isNearPlayerPlaced takes
                                    // IO_LOCK itself, so it sees any player record added since the
                                    // first check.
                                    if (isNearPlayerPlaced(chunkWorldName(chunk), (chunk.getX() << 5) + lx, y, (chunk.getZ() << 5) + lz, 1)) {
                                        continue;
                                    }
                                    if (ChunkAccess.setBlock(chunk, lx, y, lz, hostId, hostType, 0, 0, SETBLOCK_FLAGS)) {
                                        restored++;
                                        if (debug != null) debug.restored++;
                                    }
                                } catch (Throwable ignored) {
                                    if (debug != null) debug.setBlockFailures++;
                                }
                            }
                        }
                    }
                }
            }
        }

        return restored;
    }

    /**
     * Passes no observed hosts, which makes no difference because detection returns before any
     * host lookup.
     */
    private static boolean scanHasUnknownRemovedOres(
            WorldChunk chunk,
            Set<String> removedOreIds,
            int yCap,
            IntFunction<BlockType> blockTypeById
    ) {
        return scanAndRestoreUnknownRemovedOres(chunk, removedOreIds, yCap, blockTypeById, Collections.emptyMap(), false, null) > 0;
    }

    /**
     * Finds every unknown block whose id has the Ore_<ore>_<host> shape, regardless of removal
     * keys, and writes a rock host there. Unlike the removal scan it reads cell by cell through
     * ChunkAccess, so sections missing from the array are still scanned. With mutate false it
     * returns 1 at the first candidate.
     */
    private static int scanAndRestoreUnknownOrePlaceholders(
            WorldChunk chunk,
            int yCap,
            IntFunction<BlockType> blockTypeById,
            boolean mutate
    ) {
        if (!stateHealthy) return 0;
        if (chunk == null || blockTypeById == null) return 0;

        final int maxY = Math.max(1, Math.min(yCap > 0 ? yCap : 310, 310));
        int restored = 0;

        final BlockChunk blockChunk = getBlockChunkSafe(chunk);

        BlockSection[] sections = null;
        try {
            if (blockChunk != null) {
                sections = ChunkAccess.getSections(chunk);
            }
        } catch (Throwable ignored) {}

        final int[] columnMaxY = new int[32 * 32];
        Arrays.fill(columnMaxY, maxY);

        HashMap<String, Integer> hostIdCache = new HashMap<>();
        HashMap<Integer, BlockType> hostTypeCache = new HashMap<>();

        int sectionCount = sections != null ? sections.length : 0;
        // Example: maxY 310 needs sections 0 to 9, since 310 >> 5 is 9, so the loop visits all ten
        // even when fewer sections are stored.
        int maxSection = Math.max(sectionCount, (maxY >> 5) + 1);
        for (int sectionIndex = 0; sectionIndex < maxSection; sectionIndex++) {
            final int sectionY0 = sectionIndex << 5;
            if (sectionY0 > maxY) break;

            final BlockSection section = (sections != null && sectionIndex >= 0 && sectionIndex < sections.length)
                    ? sections[sectionIndex]
                    : null;

            // If this section is completely empty, skip it. Missing sections are still scanned block by block.
            if (section != null) {
                try {
                    if (section.isSolidAir()) continue;
                } catch (Throwable ignored) {}
            }

            final int sectionY1 = Math.min(maxY, sectionY0 + 31);
            for (int lz = 0; lz < 32; lz++) {
                final int zOff = lz << 5;
                for (int lx = 0; lx < 32; lx++) {
                    final int colMax = columnMaxY[zOff | lx];
                    if (colMax < sectionY0) continue;
                    final int yTo = Math.min(sectionY1, colMax);

                    for (int y = sectionY0; y <= yTo; y++) {
                        final int cur;
                        try {
                            cur = ChunkAccess.getBlock(chunk, lx, y, lz);
                        } catch (Throwable ignored) {
                            continue;
                        }

                        final BlockType curType = resolveBlockTypeByIdBestEffort(cur, blockTypeById);
                        if (curType == null) continue;

                        boolean curUnknown = true;
                        try {
                            curUnknown = curType.isUnknown();
                        } catch (Throwable ignored) {
                            curUnknown = true;
                        }

                        if (!curUnknown) continue;

                        final String curId;
                        try {
                            curId = String.valueOf(curType.getId());
                        } catch (Throwable ignored) {
                            continue;
                        }

                        final String hostSuffix = extractHostSuffixFromUnknownOrePlaceholder(curId);
                        if (hostSuffix == null || hostSuffix.isBlank()) continue;

                        if (!mutate) return 1;

                        // The placeholder's own stem, for example Ore_Iron from Ore_Iron_Stone, is
                        // excluded from the neighbor vote, so adjacent copies of the same ore are
                        // not picked as the host.
                        HashSet<String> localOreIds = new HashSet<>();
                        String oreIdStem = extractOreStemFromUnknownOrePlaceholder(curId);
                        if (oreIdStem != null && !oreIdStem.isBlank()) {
                            localOreIds.add(oreIdStem);
                        }

                        // The neighbor vote comes first, then an asset named after the suffix.
                        int hostId = resolveHostBlockIdFromLocalNeighbors(chunk, lx, y, lz, localOreIds, blockTypeById);
                        if (hostId == Integer.MIN_VALUE) {
                            hostId = resolveHostBlockIdFromSuffix(hostSuffix, hostIdCache);
                        }

                        if (hostId == Integer.MIN_VALUE) continue;

                        BlockType hostType = hostTypeCache.get(hostId);
                        if (hostType == null) {
                            hostType = resolveBlockTypeByIdBestEffort(hostId, blockTypeById);
                            if (hostType != null) hostTypeCache.put(hostId, hostType);
                        }

                        if (isLikelyBadRestoreHost(hostType)) {
                            int inferred = resolveHostBlockIdFromLocalNeighbors(chunk, lx, y, lz, localOreIds, blockTypeById);
                            if (inferred != Integer.MIN_VALUE && inferred != hostId) {
                                hostId = inferred;
                                hostType = resolveBlockTypeByIdBestEffort(hostId, blockTypeById);
                                if (hostType != null) hostTypeCache.put(hostId, hostType);
                            }
                        }

                        if (isLikelyBadRestoreHost(hostType)) continue;

                        try {
                            if (isNearPlayerPlaced(chunkWorldName(chunk), (chunk.getX() << 5) + lx, y, (chunk.getZ() << 5) + lz, 1)) continue;
                            if (ChunkAccess.setBlock(chunk, lx, y, lz, hostId, hostType, 0, 0, SETBLOCK_FLAGS)) {
                                restored++;
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }
        }

        return restored;
    }

    /**
     * Returns the text after the last underscore of an Ore_ id. Examples: Ore_Iron_Stone gives
     * Stone. Ore_Iron gives null because its last underscore is the one in Ore_. A trailing
     * underscore also gives null.
     */
    private static String extractHostSuffixFromUnknownOrePlaceholder(String blockId) {
        if (blockId == null || blockId.isBlank()) return null;
        if (!blockId.startsWith("Ore_")) return null;

        int lastUnderscore = blockId.lastIndexOf('_');
        if (lastUnderscore <= "Ore_".length() || lastUnderscore >= blockId.length() - 1) return null;

        return blockId.substring(lastUnderscore + 1).trim();
    }

    /**
     * Returns everything before the last underscore: Ore_Iron_Stone gives Ore_Iron, and Ore_Iron
     * gives null.
     */
    private static String extractOreStemFromUnknownOrePlaceholder(String blockId) {
        if (blockId == null || blockId.isBlank()) return null;
        if (!blockId.startsWith("Ore_")) return null;

        int lastUnderscore = blockId.lastIndexOf('_');
        if (lastUnderscore <= "Ore_".length()) return null;

        return blockId.substring(0, lastUnderscore).trim();
    }

    /**
     * Builds a one-line diagnostic for a chunk by running the removal scan in detection mode with
     * counters, so no block is written. hasRecords uses the keys as given, while the pass check
     * normalizes them.
     */
    public static String debugDescribeRemovedOreCleanupChunk(
            String world,
            WorldChunk chunk,
            int chunkX,
            int chunkZ,
            Set<String> removeOreKeys,
            int yCap,
            IntFunction<BlockType> blockTypeById
    ) {
        if (chunk == null || removeOreKeys == null || removeOreKeys.isEmpty() || blockTypeById == null) {
            return "cleanup-debug unavailable (missing inputs)";
        }

        final String w = normalizeWorld(world);
        final long ck = chunkKey(chunkX, chunkZ);

        boolean hasPass = chunkHasOrePassesForAny(w, ck, removeOreKeys);
        boolean hasRecords = chunkHasPlacementForOres(w, ck, removeOreKeys);
        HashSet<String> removedOreIds = extractRemovedOreIds(removeOreKeys);
        Map<String, Integer> observed = getObservedHostIdsByRemovedVariantSuffix(w, removeOreKeys, blockTypeById);

        CleanupScanDebug dbg = new CleanupScanDebug();
        if (!removedOreIds.isEmpty()) {
            scanAndRestoreUnknownRemovedOres(chunk, removedOreIds, yCap, blockTypeById, observed, false, dbg);
        }

        return String.format(
                Locale.ROOT,
                "cleanup-debug chunk=%d,%d world='%s' hasPass=%s hasRecords=%s removedOreIds=%d observedHostSuffixes=%d matches=%d (known=%d unknown=%d noSuffix=%d) hostResolve(observed=%d,name=%d,miss=%d) hostTypeMiss=%d setBlockFails=%d sampleIds=%s sampleHostMiss=%s sampleHostTypeMiss=%s",
                chunkX,
                chunkZ,
                w,
                Boolean.toString(hasPass),
                Boolean.toString(hasRecords),
                removedOreIds.size(),
                observed != null ? observed.size() : 0,
                dbg.matchedBlocks,
                dbg.knownMatches,
                dbg.unknownMatches,
                dbg.noSuffixMatches,
                dbg.hostIdResolvedFromObserved,
                dbg.hostIdResolvedByName,
                dbg.hostIdResolveMisses,
                dbg.hostTypeResolveMisses,
                dbg.setBlockFailures,
                dbg.sampleMatchIds,
                dbg.sampleHostSuffixMisses,
                dbg.sampleHostTypeMisses
        );
    }

    private static int[] buildColumnScanMaxYCache(WorldChunk chunk, int maxY) {
        final int cap = Math.max(1, Math.min(maxY, 310));
        final int[] out = new int[32 * 32];
        for (int i = 0; i < out.length; i++) out[i] = cap;

        if (chunk == null) return out;

        for (int lx = 0; lx < 32; lx++) {
            for (int lz = 0; lz < 32; lz++) {
                int h = cap;
                try {
                    h = ChunkAccess.getHeight(chunk, lx, lz);
                } catch (Throwable ignored) {}

                if (h < 0) h = 0;
                if (h > cap) h = cap;
                out[(lz << 5) | lx] = h;
            }
        }

        return out;
    }

    /**
     * Returns null for a null chunk or when the accessor throws; the scans treat null as a reason
     * to skip section-based work.
     */
    private static BlockChunk getBlockChunkSafe(WorldChunk chunk) {
        if (chunk == null) return null;
        try {
            return ChunkAccess.getBlockChunk(chunk);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries asset names built from the suffix in a fixed order and caches the result, caching a
     * miss as Integer.MIN_VALUE. Example: Stone tries Rock_Stone, rock_Stone, Stone and
     * Block_Stone, and Cave_Stone additionally tries the same four forms of CaveStone. A lookup
     * exception counts as a miss for that name.
     */
    private static int resolveHostBlockIdFromSuffix(String suffix, Map<String, Integer> cache) {
        if (suffix == null || suffix.isBlank()) return Integer.MIN_VALUE;
        final String key = suffix.trim();
        Integer cached = cache.get(key);
        if (cached != null) return cached;

        // Try a few likely asset name variants.
        // Common patterns:
        // - Rock_Stone, rock_stone, Stone, Block_Stone
        // - Underscored suffixes (Cave_Stone) may map to a PascalCase asset without underscores (CaveStone)
        final ArrayList<String> candidates = new ArrayList<>();
        candidates.add("Rock_" + key);
        candidates.add("rock_" + key);
        candidates.add(key);
        candidates.add("Block_" + key);
        if (key.indexOf('_') >= 0) {
            final String collapsed = toPascalNoUnderscore(key);
            if (!collapsed.equals(key)) {
                candidates.add("Rock_" + collapsed);
                candidates.add("rock_" + collapsed);
                candidates.add(collapsed);
                candidates.add("Block_" + collapsed);
            }
        }

        int resolved = Integer.MIN_VALUE;
        for (String c : candidates) {
            if (c == null || c.isBlank()) continue;
            try {
                int id = BlockType.getAssetMap().getIndex(c);
                if (id != Integer.MIN_VALUE) {
                    resolved = id;
                    break;
                }
            } catch (Throwable ignored) {}
        }

        cache.put(key, resolved);
        return resolved;
    }

    /**
     * Removes underscores and uppercases the first letter and every letter after an underscore, so
     * cave_stone and Cave_Stone both give CaveStone. Other letters keep their case.
     */
    private static String toPascalNoUnderscore(String in) {
        if (in == null || in.isBlank()) return "";
        final StringBuilder sb = new StringBuilder(in.length());
        boolean upper = true;
        for (int i = 0; i < in.length(); i++) {
            final char ch = in.charAt(i);
            if (ch == '_') {
                upper = true;
                continue;
            }
            if (upper) {
                sb.append(Character.toUpperCase(ch));
                upper = false;
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Learns from this world's placement records for the removed keys which host each variant
     * suffix was placed into. It returns the majority host per suffix under both the suffix and
     * its lowercase form. Example: records of mypack||Ore_Iron placed as Ore_Iron_Basalt over
     * Rock_Basalt give a Basalt vote for that host. Records without a valid rock host are ignored.
     */
    private static Map<String, Integer> getObservedHostIdsByRemovedVariantSuffix(
            String world,
            Set<String> removeOreKeys,
            IntFunction<BlockType> blockTypeById
    ) {
        if (removeOreKeys == null || removeOreKeys.isEmpty() || blockTypeById == null) return Collections.emptyMap();
        final String w = normalizeWorld(world);

        final HashSet<String> normalizedRemove = normalizeOreKeys(removeOreKeys);
        if (normalizedRemove.isEmpty()) return Collections.emptyMap();

        // Cache by signature so repeated calls while restoring are cheap.
        ArrayList<String> sorted = new ArrayList<>(normalizedRemove);
        Collections.sort(sorted);
        // Example key: Alpha|mypack||Gold,mypack||Iron. Because the keys are sorted, the same set
        // passed in any order hits the cache.
        final String cacheKey = w + "|" + String.join(",", sorted);
        RemovedSuffixHostCache cached = removedSuffixHostCache;
        if (cached != null && cacheKey.equals(cached.key())) {
            return cached.hosts();
        }

        final class Pair {
            final String oreKey;
            final int oreBlockId;
            final int hostBlockId;

            Pair(String oreKey, int oreBlockId, int hostBlockId) {
                this.oreKey = oreKey;
                this.oreBlockId = oreBlockId;
                this.hostBlockId = hostBlockId;
            }
        }

        ArrayList<Pair> pairs = new ArrayList<>();
        // Only the raw pairs are collected under IO_LOCK; block type lookups run after the lock is
        // released.
        synchronized (IO_LOCK) {
            Map<Long, List<PlacementRecord>> byChunk = PLACEMENTS_BY_CHUNK.get(w);
            if (byChunk != null) {
                for (List<PlacementRecord> list : byChunk.values()) {
                    if (list == null || list.isEmpty()) continue;
                    for (PlacementRecord pr : list) {
                        if (pr == null) continue;
                        String oreKey = normalizeOreKey(pr.oreKey);
                        if (!recordMatchesRemoval(pr, normalizedRemove)) continue;
                        // Block keys are resolved again to current ids, so an asset whose index
                        // changed since recording still resolves by name.
                        pairs.add(new Pair(oreKey, resolveBlockKey(pr.oreBlockKey), resolveBlockKey(pr.hostBlockKey)));
                    }
                }
            }
        }

        if (pairs.isEmpty()) {
            removedSuffixHostCache = new RemovedSuffixHostCache(cacheKey, Collections.emptyMap());
            return Collections.emptyMap();
        }

        HashMap<String, HashMap<Integer, Integer>> countsBySuffix = new HashMap<>();

        for (Pair p : pairs) {
            if (p == null) continue;
            String oreId = extractOreIdFromQualifiedKey(p.oreKey);
            if (oreId.isBlank()) continue;

            BlockType oreType = null;
            try {
                oreType = blockTypeById.apply(p.oreBlockId);
            } catch (Throwable ignored) {}
            if (oreType == null) {
                try {
                    Object asset = BlockType.getAssetMap() != null ? BlockType.getAssetMap().getAsset(p.oreBlockId) : null;
                    if (asset instanceof BlockType bt) oreType = bt;
                } catch (Throwable ignored) {}
            }
            if (oreType == null) continue;

            String oreBlockIdStr;
            try {
                oreBlockIdStr = String.valueOf(oreType.getId());
            } catch (Throwable ignored) {
                continue;
            }

            if (oreBlockIdStr == null || oreBlockIdStr.isBlank()) continue;

            String prefix = oreId + "_";
            // The suffix comes from the ore block's current id after removing the ore id and an
            // underscore.
            if (!oreBlockIdStr.startsWith(prefix)) continue;
            if (oreBlockIdStr.length() <= prefix.length()) continue;

            String suffix = oreBlockIdStr.substring(prefix.length());
            if (suffix.isBlank()) continue;

            // Only trust placements that have a good recorded host.
            BlockType hostType = resolveBlockTypeByIdBestEffort(p.hostBlockId, blockTypeById);
            if (isLikelyBadRestoreHost(hostType)) continue;

            HashMap<Integer, Integer> counts = countsBySuffix.computeIfAbsent(suffix, unused -> new HashMap<>());
            counts.merge(p.hostBlockId, 1, Integer::sum);

            // Also index a lowercase key to be tolerant of casing mismatch.
            String suffixLower = suffix.toLowerCase(Locale.ROOT);
            counts = countsBySuffix.computeIfAbsent(suffixLower, unused -> new HashMap<>());
            counts.merge(p.hostBlockId, 1, Integer::sum);
        }

        HashMap<String, Integer> out = new HashMap<>();
        for (Map.Entry<String, HashMap<Integer, Integer>> e : countsBySuffix.entrySet()) {
            String suffix = e.getKey();
            HashMap<Integer, Integer> counts = e.getValue();
            if (suffix == null || suffix.isBlank() || counts == null || counts.isEmpty()) continue;

            int bestId = Integer.MIN_VALUE;
            int bestCount = Integer.MIN_VALUE;
            // Ties go to whichever host the HashMap iterates first.
            for (Map.Entry<Integer, Integer> c : counts.entrySet()) {
                if (c == null || c.getKey() == null || c.getValue() == null) continue;
                int cnt = c.getValue();
                if (cnt > bestCount) {
                    bestCount = cnt;
                    bestId = c.getKey();
                }
            }
            if (bestId != Integer.MIN_VALUE) {
                out.put(suffix, bestId);
            }
        }

        // An empty result is cached too, so a world without usable records is not rescanned for
        // the same keys.
        Map<String, Integer> frozen = out.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(out);
        removedSuffixHostCache = new RemovedSuffixHostCache(cacheKey, frozen);

        return frozen;
    }

    /**
     * mypack||Ore_Iron gives Ore_Iron, and a key that normalizes to empty gives an empty string.
     */
    private static String extractOreIdFromQualifiedKey(String qualifiedOreKey) {
        String key = normalizeOreKey(qualifiedOreKey);
        if (key.isBlank()) return "";
        int sep = key.indexOf("||");
        if (sep >= 0 && sep + 2 < key.length()) {
            return key.substring(sep + 2).trim();
        }
        return key;
    }

    /**
     * The caller holds IO_LOCK. Moves buffered keys into SEEN_CHUNKS and empties the buffer; DIRTY
     * is set only if a key was new.
     */
    private static void drainPendingSeenChunksLocked() {
        if (SEEN_CHUNKS_PENDING.isEmpty()) return;
        boolean changed = false;
        for (Map.Entry<String, Set<Long>> e : SEEN_CHUNKS_PENDING.entrySet()) {
            String w = e.getKey();
            Set<Long> pending = e.getValue();
            if (pending == null || pending.isEmpty()) continue;
            Set<Long> seen = SEEN_CHUNKS.computeIfAbsent(w, unused -> new HashSet<>());
            for (Long k : pending) {
                if (seen.add(k)) changed = true;
            }
        }
        SEEN_CHUNKS_PENDING.clear();
        if (changed) {
            DIRTY.set(true);
        }
    }

    /**
     * The caller holds IO_LOCK. Copies each target set so the published index never changes under
     * lock-free readers. With no job, it publishes an empty index that reports no approval wait.
     */
    private static void rebuildPendingIndexLocked() {
        PendingRetroAction p = PENDING;
        if (p == null) {
            PENDING_INDEX = new PendingIndex(false, Collections.emptyMap(), Collections.emptyMap());
            return;
        }

        Map<String, Set<Long>> injectTargets = new HashMap<>();
        if (p.targetChunks != null) {
            for (Map.Entry<String, Set<Long>> e : p.targetChunks.entrySet()) {
                injectTargets.put(e.getKey(), new HashSet<>(e.getValue()));
            }
        }

        Map<String, Set<Long>> removeTargets = new HashMap<>();
        if (p.autoRemoveChunks != null) {
            for (Map.Entry<String, Set<Long>> e : p.autoRemoveChunks.entrySet()) {
                removeTargets.put(e.getKey(), new HashSet<>(e.getValue()));
            }
        }

        PENDING_INDEX = new PendingIndex(p.awaitingApproval, injectTargets, removeTargets);
    }

    /**
     * Null input gives an empty object, so DEFERRED is never null after a set or a load.
     */
    private static DeferredRetroChanges copyDeferred(DeferredRetroChanges in) {
        DeferredRetroChanges out = new DeferredRetroChanges();
        if (in == null) return out;
        out.updatedAtMillis = in.updatedAtMillis;
        if (in.injectOreKeys != null) out.injectOreKeys.addAll(in.injectOreKeys);
        if (in.removeOreKeys != null) out.removeOreKeys.addAll(in.removeOreKeys);
        return out;
    }

    /**
     * Returns a normalized copy with blank results dropped. Keys that normalize alike collapse, so
     * MyPack||Iron and mypack||Iron become one key.
     */
    private static HashSet<String> normalizeOreKeys(Set<String> oreKeys) {
        HashSet<String> out = new HashSet<>();
        if (oreKeys == null || oreKeys.isEmpty()) return out;
        for (String s : oreKeys) {
            String key = normalizeOreKey(s);
            if (!key.isBlank()) out.add(key);
        }
        return out;
    }

    /**
     * Pack ids compare without regard to case: " MyPack " gives mypack, and blank gives null.
     */
    public static String normalizePackId(String s) {
        if (s == null) return null;
        String v = s.trim().toLowerCase(Locale.ROOT);
        return v.isBlank() ? null : v;
    }

    /**
     * Ore ids keep their case and are only trimmed; blank gives null.
     */
    public static String normalizeOreId(String s) {
        if (s == null) return null;
        String v = s.trim();
        return v.isBlank() ? null : v;
    }

    /**
     * The canonical form is pack||ore, with a lowercase pack and a trimmed ore. Examples: "MyPack
     * || Iron" gives mypack||Iron, Iron without a separator gives ||Iron, and null or blank gives
     * an empty string, which callers treat as no key.
     */
    public static String normalizeOreKey(String key) {
        if (key == null) return "";

        // Splits on the first || only, so an ore id that contains || keeps the rest.
        String[] parts = key.split("\\Q||\\E", 2);
        String pack = parts.length >= 1 ? normalizePackId(parts[0]) : "";
        String ore = parts.length >= 2 ? normalizeOreId(parts[1]) : null;

        // Legacy key without pack prefix
        if (ore == null) {
            ore = normalizeOreId(parts.length >= 1 ? parts[0] : "");
            pack = "";
        }

        if (ore == null) return "";
        return (pack == null ? "" : pack) + "||" + ore;
    }

    /**
     * Packs chunk X into the high 32 bits and Z into the low 32 bits, masking Z so a negative
     * value does not fill the high half. Example: (1, -1) gives 0x00000001FFFFFFFF, and
     * chunkKeyToString recovers 1 and -1.
     */
    public static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFF_FFFFL);
    }

    /**
     * Example: world Alpha with the key for (3, -7) gives Alpha:3:-7.
     */
    private static String chunkKeyToString(String world, long key) {
        int x = (int) (key >> 32);
        int z = (int) key;
        return world + ":" + x + ":" + z;
    }

    private static String chunkKeyToString(long key) {
        return chunkKeyToString("world", key);
    }

    private record ParsedKey(String world, long key) {}

    /**
     * Examples: 5:-2 gives world world and chunk (5, -2), and Alpha:5:-2 gives world Alpha. Blank
     * strings, single parts and non-numeric coordinates give null.
     */
    private static ParsedKey parseChunkKeyString(String s) {
        if (s == null || s.isBlank()) return null;
        String[] parts = s.split(":");

        // Legacy: x:z
        if (parts.length == 2) {
            try {
                int x = Integer.parseInt(parts[0].trim());
                int z = Integer.parseInt(parts[1].trim());
                return new ParsedKey("world", chunkKey(x, z));
            } catch (Exception ignored) {
                return null;
            }
        }

        // New: world:x:z
        if (parts.length >= 3) {
            try {
                String w = parts[0].trim();
                int x = Integer.parseInt(parts[1].trim());
                int z = Integer.parseInt(parts[2].trim());
                return new ParsedKey(w, chunkKey(x, z));
            } catch (Exception ignored) {
                return null;
            }
        }

        return null;
    }

    private static Long parseChunkKey(String s) {
        ParsedKey pk = parseChunkKeyString(s);
        return pk != null ? pk.key : null;
    }


    /**
     * Public access to normalizeWorld, so callers can key their own maps the same way the store
     * does.
     */
    public static String canonicalWorldName(String world) {
        return normalizeWorld(world);
    }

    /**
     * Maps blank input, or any alias compared without regard to case, to configuredWorldName, and
     * returns other names trimmed but otherwise unchanged. Example with canonical Alpha: null,
     * ALPHA and " alpha " give Alpha, while Beta stays Beta. It reads only volatile fields, so it
     * can be called without IO_LOCK.
     */
    private static String normalizeWorld(String w) {
        final String t = w == null ? "" : w.trim();
        final String canonical = (configuredWorldName == null || configuredWorldName.isBlank()) ? "world" : configuredWorldName;
        if (t.isEmpty()) return canonical;
        try {
            final String tl = t.toLowerCase(Locale.ROOT);
            final Set<String> aliases = WORLD_ALIASES_LOWER;
            if (aliases != null && !aliases.isEmpty() && aliases.contains(tl)) return canonical;
        } catch (Throwable ignored) {}
        return t;
    }

}
