/*
 * Holds the plugin's shared state: a daemon scheduler thread, the live ore runtime and the last
 * loaded ore config. The other methods read these through volatile fields. It turns the loaded mod
 * configs into per-pack maps from ore id to signature, and diffs an old map against a new one to
 * get the qualified ore keys to inject or remove during retrogen. It can also queue every saved
 * chunk for cleanup and run generation on the loaded chunks around a point, recording each chunk
 * in RetrogenStateStore. The remaining helpers find save folders and names through reflection and
 * path walking.
 */
package com.dranenix;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.dranenix.config.ModConfigScanner;
import com.dranenix.model.OreConfig;
import com.dranenix.model.OreDefinition;
import com.dranenix.model.OreVariant;
import com.dranenix.model.SpawnRule;
import com.dranenix.model.TemplateRule;
import com.dranenix.model.VeinReplaceRule;
import com.dranenix.runtime.ChunkAccess;
import com.dranenix.runtime.OreGenRuntime;
import com.dranenix.runtime.OreSnapshot;
import com.dranenix.runtime.RetrogenStateStore;

import it.unimi.dsi.fastutil.longs.LongListIterator;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class OreGenLibraryPlugin extends JavaPlugin {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * A single daemon thread, so a pending reload task never keeps the JVM alive at shutdown, and
     * scheduled tasks run one after another, never in parallel.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "OreGenLibrary-ConfigReloader");
                t.setDaemon(true);
                return t;
            });

    /**
     * May be null until a runtime is installed. forceGenerateAround reads it once into a local, so
     * a swap during the loop cannot mix two runtimes, and it returns 0 while it is null.
     */
    private volatile OreGenRuntime runtime;
    private volatile OreConfig lastConfig;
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
}
