/*
 * Reflection looks up server internals by guessed method and field names, so the plugin can work
 * without a fixed API. It finds the mod pack paths that are active in the AssetModule, and it
 * reads a world's loaded and on-disk chunk indexes. From the on-disk chunks and the pending
 * retrogen action it counts how many chunks still need ore injection or cleanup. Every reflective
 * no-arg getter goes through tryInvokeCachedNoArg, which shares static per-class hit and miss
 * caches, so each runtime class is probed by name once per process. requeueDeclinedOres moves
 * deferred ore keys back into a pending action that RetrogenStateStore holds.
 */
package com.dranenix;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.dranenix.runtime.RetrogenStateStore;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OreGenLibraryPlugin extends JavaPlugin {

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
                    java.lang.reflect.Method m = am.getClass().getMethod(mn);
                    Object r = m.invoke(am);
                    if (r == null) continue;
                    if (r instanceof java.util.Map<?, ?> map) {
                        // For a map only the values are packs, because the keys are ignored here.
                        packObjs.addAll(map.values());
                        break;
                    } else if (r instanceof Iterable<?> it) {
                        for (Object o : it) packObjs.add(o);
                        break;
                    } else if (r.getClass().isArray()) {
                        int n = java.lang.reflect.Array.getLength(r);
                        for (int i = 0; i < n; i++) packObjs.add(java.lang.reflect.Array.get(r, i));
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
                    for (java.lang.reflect.Field f : am.getClass().getDeclaredFields()) {
                        if (!java.util.Map.class.isAssignableFrom(f.getType())) continue;
                        f.setAccessible(true);
                        Object r = f.get(am);
                        if (!(r instanceof java.util.Map<?, ?> map)) continue;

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
                                java.lang.reflect.Method m = pack.getClass().getMethod(pn);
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
                                java.lang.reflect.Field pf = pack.getClass().getField("path");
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
                            String n = String.valueOf(p.getFileName()).toLowerCase(java.util.Locale.ROOT);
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
                String n = String.valueOf(p.getFileName()).toLowerCase(java.util.Locale.ROOT);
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
     * Each cache and miss set pair serves one kind of reflective lookup, keyed by the runtime
     * class of the target. They are concurrent because lookups can come from several threads. The
     * store getter pair is shared by getLoadedChunkIndexes and
     * computeRetrogenDiskCompletionStatus, which use the same name list.
     */
    private static final java.util.Map<Class<?>, Method> LOADED_CHUNK_STORE_GETTER_CACHE = new ConcurrentHashMap<>();
    private static final java.util.Set<Class<?>> LOADED_CHUNK_STORE_GETTER_MISS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static final java.util.Map<Class<?>, Method> LOADED_CHUNK_INDEXES_GETTER_CACHE = new ConcurrentHashMap<>();
    private static final java.util.Set<Class<?>> LOADED_CHUNK_INDEXES_GETTER_MISS = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.Map<Class<?>, Method> CHUNK_STORE_LOADER_GETTER_CACHE = new ConcurrentHashMap<>();
    private static final java.util.Set<Class<?>> CHUNK_STORE_LOADER_GETTER_MISS = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.Map<Class<?>, Method> CHUNK_LOADER_INDEXES_GETTER_CACHE = new ConcurrentHashMap<>();
    private static final java.util.Set<Class<?>> CHUNK_LOADER_INDEXES_GETTER_MISS = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.Map<Class<?>, Method> CHUNK_STORE_TOTAL_GENERATED_COUNT_GETTER_CACHE = new ConcurrentHashMap<>();
    private static final java.util.Set<Class<?>> CHUNK_STORE_TOTAL_GENERATED_COUNT_GETTER_MISS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Returns the result of the first listed public no-arg method that invokes without throwing.
     * The winning Method is cached for the target's class, and a class where no name works is
     * added to the miss set and returns null from then on without probing. A cached method that
     * throws is evicted, then the names are probed again unless the class is already marked as a
     * miss.
     */
    private static Object tryInvokeCachedNoArg(Object target, String[] methodNames,
                                               java.util.Map<Class<?>, Method> cache,
                                               java.util.Set<Class<?>> missCache) {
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
	                    if (v instanceof long[] arr2) return arr2;
	                } catch (Exception ignored) {
	                    // ignore, try next
	                }
	
	                try {
	                    Method toArray = idxObj.getClass().getMethod("toArray");
	                    toArray.setAccessible(true);
	                    Object v = toArray.invoke(idxObj);
	                    if (v instanceof long[] arr3) return arr3;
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
	                        return (n == out.length) ? out : java.util.Arrays.copyOf(out, n);
	                    }
	                } catch (Exception ignored) {
	                    // ignore, try next
	                }
	
	                // Fallback: object might be Iterable or Collection of Long.
	                try {
	                    // Reached when neither method exists or returns a usable type. An object
	                    // that is not iterable ends up as an empty array.
	                    java.util.ArrayList<Long> tmp = new java.util.ArrayList<>();
	                    if (idxObj instanceof Iterable<?> it) {
	                        for (Object o : it) {
	                            if (o instanceof Long l) tmp.add(l);
	                            else if (o instanceof Number num) tmp.add(num.longValue());
	                        }
	                    } else if (idxObj instanceof java.util.Collection<?> c) {
	                        for (Object o : c) {
	                            if (o instanceof Long l) tmp.add(l);
	                            else if (o instanceof Number num) tmp.add(num.longValue());
	                        }
	                    }
	                    long[] out = new long[tmp.size()];
	                    for (int i = 0; i < tmp.size(); i++) out[i] = tmp.get(i);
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
                                                                             java.util.Set<Long> currentWorldAutoRemoveTargets) {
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
        // If the store reports generated chunks but no indexes could be read, the set would be
        // wrongly empty. The status is therefore marked inexact instead of exact with zero
        // remaining.
        if (generatedIdx.length == 0 && reportedGeneratedCount > 0) {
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
