/*
 * Remembers one ore location and one safe standing spot per world scope and ore key, for
 * "/cog tp --last=1", the cached-location shortcut of "/cog tp" and the "Tp Last" buttons of the
 * Ores page. All state lives in one static map guarded by IO_LOCK. File writes and save-root
 * switches also take PERSIST_LOCK, and always take it first. Puts and reads work before any save
 * directory is configured; configureSaveDirectory flushes the old root, loads the new root's file
 * and keeps whatever was put while no root was set. Mutators only set DIRTY; flushIfDirty copies
 * the entries under IO_LOCK and writes them after releasing that lock.
 */
package com.dranenix.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hypixel.hytale.logger.HytaleLogger;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every member is static and the constructor is private, so the class is used only through its
 * static methods and never instantiated.
 */
public final class TeleportMemory {
    // ============================================================
    // Overview:
    // Persists the last known location of each ore per world scope.
    //
    // State is stored inside the active save folder:
    // - <Save>/oregenlibrary/teleport_memory.json
    //
    // Keys are the canonical family without a leading Ore_, optionally
    // followed by "||" and a pack key, for example "Iron" or "Iron||PackA".
    // ============================================================
    private TeleportMemory() {}

    /**
     * One remembered ore block and the feet position next to it that passed the safety check when
     * it was stored. The object is immutable, so the store can hand out the same instance to any
     * thread. worldScope is the world name, or "world" for a world without a name; oreKey is the
     * memory key; timeMillis is when the location was stored.
     */
    public static final class StoredOre {
        public final String worldScope;
        public final String oreKey;
        public final int oreX;
        public final int oreY;
        public final int oreZ;
        public final int tpX;
        public final int tpY;
        public final int tpZ;
        public final long timeMillis;

        public StoredOre(String worldScope, String oreKey, int oreX, int oreY, int oreZ, int tpX, int tpY, int tpZ, long timeMillis) {
            this.worldScope = worldScope;
            this.oreKey = oreKey;
            this.oreX = oreX;
            this.oreY = oreY;
            this.oreZ = oreZ;
            this.tpX = tpX;
            this.tpY = tpY;
            this.tpZ = tpZ;
            this.timeMillis = timeMillis;
        }
    }

    /**
     * JSON form of one StoredOre; field names are the JSON keys. A separate mutable class lets Gson
     * fill it through the no-argument constructor.
     */
    private static final class DiskEntry {
        String worldScope;
        String oreKey;
        int oreX;
        int oreY;
        int oreZ;
        int tpX;
        int tpY;
        int tpZ;
        long timeMillis;
    }

    /**
     * Layout of teleport_memory.json. A file without a schema field, or with a schema other than
     * 1, is treated as unreadable.
     */
    private static final class DiskState {
        int schema = 1;
        List<DiskEntry> entries = new ArrayList<>();
    }

    /**
     * A stored entry and the order in which it was stored. seq only breaks ties between entries
     * with the same timeMillis in getOreByFamily; it is not persisted.
     */
    private record Slot(StoredOre ore, long seq) {}

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final long IO_WARN_INTERVAL_MS = 60_000L;
    /**
     * Guards ORES, NEXT_SEQ and the path fields. flushIfDirty holds it only while copying memory,
     * not while writing.
     */
    private static final Object IO_LOCK = new Object();
    /**
     * Serializes file writes and save-root switches. It is taken before IO_LOCK and never while
     * IO_LOCK is held, so the two locks cannot deadlock.
     */
    private static final Object PERSIST_LOCK = new Object();

    /**
     * World scope, then the lowercased trimmed ore key. Lookups by key therefore ignore case, and
     * a put of "iron" replaces "Iron" in the same scope.
     */
    private static final Map<String, Map<String, Slot>> ORES = new HashMap<>();
    private static long NEXT_SEQ = 0L;

    /**
     * Null until a save root is configured. While it is null, memoryFile is also null and flushes
     * write nothing; the entries stay in memory and are merged into the first root configured.
     */
    private static volatile Path configuredSaveRoot = null;
    private static volatile Path memoryFile = null;
    /**
     * Cleared when the configured root's file cannot be read. While false, flushes return early so
     * the unread file is not overwritten. It is set back to true only when a new save root is
     * configured.
     */
    private static volatile boolean stateHealthy = true;
    /**
     * Set by every put and cleared when a write is captured or succeeds. It is atomic so
     * flushIfDirty can test it before taking IO_LOCK.
     */
    private static final AtomicBoolean DIRTY = new AtomicBoolean(false);
    private static volatile long lastIoWarnAt = 0L;

    /**
     * Switches the store to a save root. The path may be a world save path such as
     * <root>/universe/worlds/default or a save's data directory;
     * RetrogenStateStore.normalizeSaveRoot maps both to the save root. A null path does nothing. Configuring the same root again does nothing and
     * does not reload. For a new root the old root's entries are written first, then memory is
     * replaced by the new root's file. Entries put while no root was configured yet are kept and
     * marked dirty, so the next flush writes them into the new root.
     */
    public static void configureSaveDirectory(Path saveDir) {
        Path newRoot = RetrogenStateStore.normalizeSaveRoot(saveDir);
        if (newRoot == null) return;

        // Example: root /srv/universe gives /srv/universe/oregenlibrary/teleport_memory.json.
        Path newFile = newRoot.resolve("oregenlibrary").resolve("teleport_memory.json");

        // PERSIST_LOCK is taken first so a save switch cannot interleave with a flush that is
        // writing the old root's file.
        synchronized (PERSIST_LOCK) {
            synchronized (IO_LOCK) {
                // The same root is already active, so in-memory entries are kept as they are
                // rather than reloaded from disk.
                if (configuredSaveRoot != null && configuredSaveRoot.equals(newRoot)) return;

                final boolean wasUnconfigured = configuredSaveRoot == null;
                if (!wasUnconfigured) {
                    try {
                        // Writes unsaved entries to the previous root before the path fields
                        // change. Failures are ignored so the switch always proceeds.
                        flushLocked();
                    } catch (Throwable ignored) {}
                }

                // Entries put before any root existed belong to the first root configured. Entries
                // of a previous root were just written there and are dropped.
                final List<StoredOre> unbound = wasUnconfigured ? collectLocked() : List.of();

                configuredSaveRoot = newRoot;
                memoryFile = newFile;
                // A new root gets a fresh chance to load even if the previous root's file could
                // not be read.
                stateHealthy = true;

                ORES.clear();
                DIRTY.set(false);
                loadInternal();

                // Merged after loading; for the same key the later timeMillis wins, and a tie goes
                // to the entry put in this session.
                boolean merged = false;
                for (StoredOre so : unbound) {
                    Map<String, Slot> byKey = ORES.computeIfAbsent(so.worldScope, k -> new HashMap<>());
                    String mapKey = mapKey(so.oreKey);
                    Slot existing = byKey.get(mapKey);
                    if (existing == null || existing.ore().timeMillis <= so.timeMillis) {
                        byKey.put(mapKey, new Slot(so, NEXT_SEQ++));
                        merged = true;
                    }
                }
                // Only a merge leaves memory different from disk. With an unreadable file nothing
                // is written anyway until the next root switch.
                DIRTY.set(merged);
            }
        }
    }

    /**
     * Stores the location under its world scope and ore key, replacing any earlier location for
     * that pair. A null ore or a blank key is ignored. A blank scope is stored as "world".
     */
    public static void putOre(StoredOre ore) {
        if (ore == null) return;
        String key = normalizeKey(ore.oreKey);
        if (key.isEmpty()) return;
        String scope = normalizeScope(ore.worldScope);

        // Keeps the caller's instance unless the scope or key had to be trimmed or defaulted.
        final StoredOre stored = (scope.equals(ore.worldScope) && key.equals(ore.oreKey))
                ? ore
                : new StoredOre(scope, key, ore.oreX, ore.oreY, ore.oreZ, ore.tpX, ore.tpY, ore.tpZ, ore.timeMillis);

        synchronized (IO_LOCK) {
            ORES.computeIfAbsent(scope, k -> new HashMap<>()).put(mapKey(key), new Slot(stored, NEXT_SEQ++));
            DIRTY.set(true);
        }
    }

    public static void putOre(String worldScope, String oreKey, int oreX, int oreY, int oreZ, int tpX, int tpY, int tpZ, long timeMillis) {
        putOre(new StoredOre(worldScope, oreKey, oreX, oreY, oreZ, tpX, tpY, tpZ, timeMillis));
    }

    /**
     * Exact-key lookup, ignoring case: "Iron" finds "Iron" but not "Iron||PackA". Returns null when
     * nothing is stored.
     */
    public static StoredOre getOre(String worldScope, String oreKey) {
        String key = normalizeKey(oreKey);
        if (key.isEmpty()) return null;
        String scope = normalizeScope(worldScope);
        synchronized (IO_LOCK) {
            Map<String, Slot> byKey = ORES.get(scope);
            if (byKey == null) return null;
            Slot slot = byKey.get(mapKey(key));
            return slot != null ? slot.ore() : null;
        }
    }

    public static boolean hasOre(String worldScope, String oreKey) {
        return getOre(worldScope, oreKey) != null;
    }

    /**
     * Finds the most recently stored entry whose key belongs to the family: the part of the key
     * before "||". The family may be given with or without a leading Ore_, in any case, so
     * "Ore_Iron", "iron" and "Iron" all find "Iron" and "Iron||PackA". Returns null when nothing
     * matches.
     */
    public static StoredOre getOreByFamily(String worldScope, String family) {
        String query = familyOf(family);
        if (query.isEmpty()) return null;
        String queryStripped = stripOrePrefix(query);
        String scope = normalizeScope(worldScope);

        synchronized (IO_LOCK) {
            Map<String, Slot> byKey = ORES.get(scope);
            if (byKey == null || byKey.isEmpty()) return null;
            Slot best = null;
            for (Slot slot : byKey.values()) {
                if (!familyMatches(familyOf(slot.ore().oreKey), query, queryStripped)) continue;
                if (best == null
                        || slot.ore().timeMillis > best.ore().timeMillis
                        || (slot.ore().timeMillis == best.ore().timeMillis && slot.seq() > best.seq())) {
                    best = slot;
                }
            }
            return best != null ? best.ore() : null;
        }
    }

    public static boolean hasFamily(String worldScope, String family) {
        return getOreByFamily(worldScope, family) != null;
    }

    /**
     * Writes only when something changed, a root is configured and its file was readable; see
     * flush. DIRTY is only cleared under PERSIST_LOCK, so it stays set until flush captures it.
     */
    public static void flushIfDirty() {
        synchronized (PERSIST_LOCK) {
            if (DIRTY.get()) flush();
        }
    }

    /**
     * Forced write, used at shutdown. Unlike flushIfDirty it ignores DIRTY and writes every time,
     * but it writes nothing without a configured root or when that root's file could not be read.
     * The entries are copied under IO_LOCK and written after that lock is released, so world
     * threads are not blocked on disk. PERSIST_LOCK stays held, so only one write runs at a time.
     * DIRTY is cleared at capture: puts made during the write set it again, and a failed write
     * sets it back.
     */
    public static void flush() {
        synchronized (PERSIST_LOCK) {
            final Path target;
            final DiskState snapshot;
            synchronized (IO_LOCK) {
                if (!stateHealthy || memoryFile == null) return;
                target = memoryFile;
                snapshot = toDiskStateLocked();
                DIRTY.set(false);
            }

            if (!writeDiskState(target, snapshot)) {
                DIRTY.set(true);
            }
        }
    }

    /**
     * Synchronous write used under both locks when switching roots. It ignores DIRTY. With no file
     * configured or an unreadable file it writes nothing.
     */
    private static void flushLocked() {
        if (!stateHealthy || memoryFile == null) return;
        if (writeDiskState(memoryFile, toDiskStateLocked())) {
            DIRTY.set(false);
        }
    }

    /**
     * Replaces ORES from memoryFile. A missing file leaves memory empty. A file that cannot be read
     * or parsed, has no schema field or an unsupported schema clears stateHealthy, logs one warning
     * and leaves memory empty; the file is then kept as it is until another root is configured.
     * The caller holds both locks and has already cleared ORES.
     */
    private static void loadInternal() {
        if (memoryFile == null || !Files.exists(memoryFile)) return;
        try {
            final JsonElement json = JsonParser.parseString(Files.readString(memoryFile, StandardCharsets.UTF_8));
            if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("schema")) {
                throw new IllegalStateException("Missing teleport memory schema");
            }
            final DiskState ds = GSON.fromJson(json, DiskState.class);
            if (ds == null || ds.schema != 1) {
                throw new IllegalStateException("Unsupported teleport memory schema");
            }
            if (ds.entries == null) return;
            for (DiskEntry e : ds.entries) {
                if (e == null) continue;
                String key = normalizeKey(e.oreKey);
                // Entries without a key cannot be looked up, so they are dropped.
                if (key.isEmpty()) continue;
                String scope = normalizeScope(e.worldScope);
                StoredOre so = new StoredOre(scope, key, e.oreX, e.oreY, e.oreZ, e.tpX, e.tpY, e.tpZ, e.timeMillis);
                Map<String, Slot> byKey = ORES.computeIfAbsent(scope, k -> new HashMap<>());
                String mapKey = mapKey(key);
                // Duplicates differing only in case keep the later timeMillis, and on a tie the
                // entry that comes later in the file.
                Slot existing = byKey.get(mapKey);
                if (existing == null || existing.ore().timeMillis <= so.timeMillis) {
                    byKey.put(mapKey, new Slot(so, NEXT_SEQ++));
                }
            }
        } catch (Throwable error) {
            ORES.clear();
            stateHealthy = false;
            LOGGER.atWarning().log(
                    "Teleport memory file could not be read; persistence suspended to preserve the file: %s",
                    memoryFile + " (" + error + ")");
        }
    }

    /**
     * The caller holds IO_LOCK. Copies every entry into a new DiskState sorted by scope and key,
     * so the file keeps a stable order and the write outside the lock sees a consistent state.
     */
    private static DiskState toDiskStateLocked() {
        DiskState ds = new DiskState();
        for (StoredOre so : collectLocked()) {
            DiskEntry e = new DiskEntry();
            e.worldScope = so.worldScope;
            e.oreKey = so.oreKey;
            e.oreX = so.oreX;
            e.oreY = so.oreY;
            e.oreZ = so.oreZ;
            e.tpX = so.tpX;
            e.tpY = so.tpY;
            e.tpZ = so.tpZ;
            e.timeMillis = so.timeMillis;
            ds.entries.add(e);
        }
        return ds;
    }

    /**
     * The caller holds IO_LOCK. StoredOre is immutable, so a list of the same instances is a safe
     * copy.
     */
    private static List<StoredOre> collectLocked() {
        List<StoredOre> out = new ArrayList<>();
        for (Map<String, Slot> byKey : ORES.values()) {
            for (Slot slot : byKey.values()) {
                out.add(slot.ore());
            }
        }
        out.sort(Comparator.comparing((StoredOre so) -> so.worldScope)
                .thenComparing(so -> so.oreKey.toLowerCase(Locale.ROOT)));
        return out;
    }

    private static boolean writeDiskState(Path target, DiskState ds) {
        try {
            return RetrogenStateStore.writeJsonWithAtomicReplace(target, GSON.toJson(ds));
        } catch (Throwable t) {
            logIoWarningRateLimited("[OreGenLibrary] Failed flushing teleport memory file (%s): %s",
                    String.valueOf(target), String.valueOf(t));
            return false;
        }
    }

    /**
     * One shared bucket: at most one write warning per interval, so a read-only save folder does
     * not log every 10 seconds.
     */
    private static void logIoWarningRateLimited(String format, String arg1, String arg2) {
        long now = System.currentTimeMillis();
        if (now - lastIoWarnAt < IO_WARN_INTERVAL_MS) return;
        lastIoWarnAt = now;
        LOGGER.atWarning().log(format, arg1, arg2);
    }

    /**
     * Callers use the world name, or "world" for a world without a name, so a missing scope gets
     * the same default.
     */
    private static String normalizeScope(String worldScope) {
        if (worldScope == null || worldScope.isBlank()) return "world";
        return worldScope.trim();
    }

    private static String normalizeKey(String oreKey) {
        return oreKey == null ? "" : oreKey.trim();
    }

    private static String mapKey(String normalizedKey) {
        return normalizedKey.toLowerCase(Locale.ROOT);
    }

    /**
     * The part before the first "||", trimmed: "Iron||PackA" gives "Iron", and "Iron" stays
     * "Iron".
     */
    private static String familyOf(String key) {
        if (key == null) return "";
        int sep = key.indexOf("||");
        return (sep >= 0 ? key.substring(0, sep) : key).trim();
    }

    /**
     * Removes one leading "ore_" in any case: "ORE_Iron" gives "Iron" and "Ore_Ore_X" gives
     * "Ore_X".
     */
    private static String stripOrePrefix(String key) {
        if (key == null) return "";
        String s = key.trim();
        if (s.regionMatches(true, 0, "ore_", 0, 4)) {
            s = s.substring(4).trim();
        }
        return s;
    }

    /**
     * Compares ignoring case, with and without a leading Ore_ on the query and on the stored
     * family. "Ore_Law" and "Law" both match a stored "Law"; the raw comparisons also cover
     * "Ore_Ore_X", which the command stores as "Ore_X".
     */
    private static boolean familyMatches(String storedFamily, String query, String queryStripped) {
        if (storedFamily.isEmpty()) return false;
        if (storedFamily.equalsIgnoreCase(query)) return true;
        if (!queryStripped.isEmpty() && storedFamily.equalsIgnoreCase(queryStripped)) return true;
        String storedStripped = stripOrePrefix(storedFamily);
        return !storedStripped.isEmpty() && storedStripped.equalsIgnoreCase(queryStripped);
    }
}
