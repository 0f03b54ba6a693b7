/*
 * Looks up worldgen zone and biome details for a World, either at a single position or as the full
 * set of names the world's generator is configured with. Each public entry point walks World to
 * ChunkStore to generator, then tries a typed path when the generator is a ChunkGenerator. If that
 * path is unavailable or throws, it falls back to reflective calls by method and field name. The
 * three reflection helpers at the bottom turn every lookup failure into null, and every public
 * method catches Throwable, so callers get null or an empty collection instead of an exception.
 * Name sets are deduplicated case-insensitively through a shared map of lower-cased key to
 * first-seen spelling.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.chunk.ZoneBiomeResult;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneGeneratorResult;
import com.hypixel.hytale.builtin.worldgen.zone.ZonePatternProvider;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Read-only helpers for resolving worldgen zone and biome information.
 * Uses typed worldgen access where possible and falls back to reflection.
 */
public final class WorldgenIntrospection {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Holds only static helpers, so no instances are created.
     */
    private WorldgenIntrospection() {
    }

    /**
     * Best-effort resolution of the terrain/biome at a world position. Returns null if unavailable.
     */
    public static String tryGetBiomeNameAt(World world, int worldX, int worldY, int worldZ) {
        // Without a world there is no chunk store to read, so this is treated as "unknown" rather
        // than an error.
        if (world == null) {
            return null;
        }
        try {
            // Each link of the world, chunk store and generator chain may be missing, and each gap
            // ends the lookup with null.
            ChunkStore cs = world.getChunkStore();
            if (cs == null) {
                return null;
            }
            Object gen = cs.getGenerator();
            if (gen == null) {
                return null;
            }

            // Preferred path (compile-time typed): ChunkGenerator has typed zone/biome access methods.
            // If this fails (different generator implementation), fall back to reflection.
            try {
                // Pattern matching binds the typed generator only when the runtime class really is
                // a ChunkGenerator; any other generator skips straight to reflection.
                if (gen instanceof ChunkGenerator cg) {
                    // The typed method takes (seed, x, z), so without a seed the biome is unknown.
                    Integer seedInt = tryGetWorldSeedInt(world);
                    if (seedInt == null) {
                        return null;
                    }

                    ZoneBiomeResult zbr = cg.getZoneBiomeResultAt(seedInt, worldX, worldZ);

                    // A null result or null biome does not return here; control falls through to
                    // the reflective path, which retries the same lookups by name.
                    if (zbr != null && zbr.getBiome() != null) {
                        String n = zbr.getBiome().getName();
                        // Blank and null names both map to null, so callers only ever have to test
                        // for one "unknown" value.
                        return (n == null || n.isBlank()) ? null : n;
                    }
                }
            } catch (Throwable ignored) {
                // continue to reflection
            }

            // Reflection fallback: try common method signatures.
            Integer seedInt = tryGetWorldSeedInt(world);

            // Tries the seed-based calls first, then the positional ones; within each pair
            // "getZoneBiomeResultAt" is tried before "generateZoneBiomeResultAt".
            Object zbr = null;
            if (seedInt != null) {
                // Both call shapes take three ints, so reflection cannot tell them apart;
                // whichever matching method first returns non-null wins.
                zbr = tryInvoke3i(gen, "getZoneBiomeResultAt", seedInt, worldX, worldZ);
                if (zbr == null) {
                    zbr = tryInvoke3i(gen, "generateZoneBiomeResultAt", seedInt, worldX, worldZ);
                }
            }
            if (zbr == null) {
                // Fall back to the (worldX, worldY, worldZ) signature.
                zbr = tryInvoke3i(gen, "getZoneBiomeResultAt", worldX, worldY, worldZ);
                if (zbr == null) {
                    zbr = tryInvoke3i(gen, "generateZoneBiomeResultAt", worldX, worldY, worldZ);
                }
            }
            if (zbr == null) {
                return null;
            }

            // An accessor method is preferred, with the "biome" field as a backup for results that
            // expose only a field.
            Object biome = tryInvokeNoArg(zbr, "getBiome");
            if (biome == null) {
                biome = tryReadField(zbr, "biome");
            }
            if (biome == null) {
                return null;
            }

            // A non-blank String is returned as is. Any other non-null value is stringified, so a
            // blank String also ends in null here and never reaches toString below.
            Object name = tryInvokeNoArg(biome, "getName");
            if (name instanceof String s && !s.isBlank()) {
                return s;
            }
            if (name != null) {
                String s = String.valueOf(name);
                return s.isBlank() ? null : s;
            }

            // Only when getName is missing or returns null does the biome's own toString become
            // the name.
            String s = biome.toString();
            return (s == null || s.isBlank()) ? null : s;
        } catch (Throwable t) {
            // Also covers exceptions raised inside the generator itself, so callers never see
            // worldgen failures.
            return null;
        }
    }

    /**
     * Zone and biome snapshot for a position.
     *
     * Note: "biome" here is the terrain/biome layer resolved by the world generator.
     * "zone" is the higher-level worldgen zone.
     */
    public static final class ZoneBiomeInfo {
        /**
         * Every field is boxed and may be null, meaning that part could not be resolved; a
         * snapshot can be partly filled.
         */
        public final Integer zoneId;
        public final String zoneName;
        public final String zoneDiscoveryKey;
        /**
         * Distance to the zone border as reported by the zone result; it is filled independently
         * of whether the zone itself resolved.
         */
        public final Double zoneBorderDistance;

        public final Integer biomeId;
        public final String biomeName;

        /**
         * Stores values exactly as given, with no validation or defaulting.
         */
        public ZoneBiomeInfo(Integer zoneId,
                             String zoneName,
                             String zoneDiscoveryKey,
                             Double zoneBorderDistance,
                             Integer biomeId,
                             String biomeName) {
            this.zoneId = zoneId;
            this.zoneName = zoneName;
            this.zoneDiscoveryKey = zoneDiscoveryKey;
            this.zoneBorderDistance = zoneBorderDistance;
            this.biomeId = biomeId;
            this.biomeName = biomeName;
        }
    }

    /**
     * Best-effort resolution of zone + biome at a world position.
     * Returns null if unavailable.
     */
    public static ZoneBiomeInfo tryGetZoneBiomeInfoAt(World world, int worldX, int worldY, int worldZ) {
        if (world == null) {
            return null;
        }

        try {
            ChunkStore cs = world.getChunkStore();
            if (cs == null) {
                return null;
            }

            Object gen = cs.getGenerator();
            if (gen == null) {
                return null;
            }

            // Preferred path (typed): ZoneGeneratorResult + Zone.
            try {
                // Typed path: reads ZoneGeneratorResult, Zone, ZoneDiscoveryConfig and Biome
                // directly.
                if (gen instanceof ChunkGenerator cg) {
                    // The typed method takes (seed, x, z), so without a seed nothing is known.
                    Integer seedInt = tryGetWorldSeedInt(world);
                    if (seedInt == null) {
                        return null;
                    }
                    ZoneBiomeResult zbr = cg.getZoneBiomeResultAt(seedInt, worldX, worldZ);

                    // Unlike tryGetBiomeNameAt, a null result from the typed generator is final
                    // and the reflective path is not tried.
                    if (zbr == null) {
                        return null;
                    }

                    // Zone
                    Integer zoneId = null;
                    String zoneName = null;
                    String zoneDiscoveryKey = null;
                    Double zoneBorderDist = null;

                    // Zone fields sit in their own try so a failure there still lets the biome
                    // fields below be filled.
                    try {
                        ZoneGeneratorResult zr = zbr.getZoneResult();
                        if (zr != null) {
                            // Read before the zone check, so a zone result with a null zone still
                            // reports its border distance.
                            zoneBorderDist = zr.getBorderDistance();
                            Zone zone = zr.getZone();
                            if (zone != null) {
                                zoneId = zone.id();
                                zoneName = zone.name();

                                // Zone discovery key
                                ZoneDiscoveryConfig dc = zone.discoveryConfig();
                                if (dc != null) {
                                    // The discovery key comes from ZoneDiscoveryConfig.zone() and
                                    // stays null when the zone has no discovery config.
                                    zoneDiscoveryKey = dc.zone();
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                        // keep null
                    }

                    // Biome
                    Integer biomeId = null;
                    String biomeName = null;
                    // Separate try for the same reason as the zone block: a biome failure must not
                    // discard zone data already read.
                    try {
                        Biome b = zbr.getBiome();
                        if (b != null) {
                            biomeId = b.getId();
                            biomeName = b.getName();
                        }
                    } catch (Throwable ignored) {
                        // keep null
                    }

                    // Returned even when every field is null, as long as the generator produced a
                    // result object.
                    return new ZoneBiomeInfo(zoneId, zoneName, zoneDiscoveryKey, zoneBorderDist, biomeId, biomeName);
                }
            } catch (Throwable ignored) {
                // fall through to reflection
            }

            // Fallback: reflection
            Integer seedInt = tryGetWorldSeedInt(world);
            // Reached when the generator is not a ChunkGenerator or its result lookup threw; the
            // call order matches tryGetBiomeNameAt.
            Object zbr = null;
            if (seedInt != null) {
                zbr = tryInvoke3i(gen, "getZoneBiomeResultAt", seedInt, worldX, worldZ);
                if (zbr == null) {
                    zbr = tryInvoke3i(gen, "generateZoneBiomeResultAt", seedInt, worldX, worldZ);
                }
            }
            if (zbr == null) {
                zbr = tryInvoke3i(gen, "getZoneBiomeResultAt", worldX, worldY, worldZ);
                if (zbr == null) {
                    zbr = tryInvoke3i(gen, "generateZoneBiomeResultAt", worldX, worldY, worldZ);
                }
            }
            if (zbr == null) {
                return null;
            }

            Object biome = tryInvokeNoArg(zbr, "getBiome");
            if (biome == null) {
                biome = tryReadField(zbr, "biome");
            }

            // Zone result is found the same way as the biome: accessor first, then a field named
            // "zoneResult".
            Object zoneResult = tryInvokeNoArg(zbr, "getZoneResult");
            if (zoneResult == null) {
                zoneResult = tryReadField(zbr, "zoneResult");
            }

            Integer zoneId = null;
            String zoneName = null;
            String zoneDiscoveryKey = null;
            Double zoneBorderDist = null;

            try {
                if (zoneResult != null) {
                    // Accepted only as a Number, so any numeric boxed type converts to double;
                    // anything else leaves the distance null.
                    Object bd = tryInvokeNoArg(zoneResult, "getBorderDistance");
                    if (bd instanceof Number n) {
                        zoneBorderDist = n.doubleValue();
                    }

                    // Uses the same getter-then-field order as the other reflective lookups.
                    Object zone = tryInvokeNoArg(zoneResult, "getZone");
                    if (zone == null) {
                        zone = tryReadField(zoneResult, "zone");
                    }

                    if (zone != null) {
                        // Zone values are read through the no-arg accessors id(), name() and
                        // discoveryConfig(); a non-numeric id is ignored.
                        Object id = tryInvokeNoArg(zone, "id");
                        if (id instanceof Number n) {
                            zoneId = n.intValue();
                        }

                        Object nm = tryInvokeNoArg(zone, "name");
                        if (nm != null) {
                            zoneName = String.valueOf(nm);
                        }

                        Object dc = tryInvokeNoArg(zone, "discoveryConfig");
                        if (dc != null) {
                            Object key = tryInvokeNoArg(dc, "zone");
                            if (key != null) {
                                zoneDiscoveryKey = String.valueOf(key);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                // keep null
            }

            // Biome fields are independent of the zone block, so each part resolves or stays null
            // on its own.
            Integer biomeId = null;
            String biomeName = null;
            try {
                if (biome != null) {
                    Object id = tryInvokeNoArg(biome, "getId");
                    if (id instanceof Number n) {
                        biomeId = n.intValue();
                    }

                    Object nm = tryInvokeNoArg(biome, "getName");
                    if (nm != null) {
                        biomeName = String.valueOf(nm);
                    }
                }
            } catch (Throwable ignored) {
                // keep null
            }

            // As on the typed path, a snapshot with all-null fields is still returned once a
            // result object was found.
            return new ZoneBiomeInfo(zoneId, zoneName, zoneDiscoveryKey, zoneBorderDist, biomeId, biomeName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Convenience: convert a technical name (with underscores) to an editor-friendly display name.
     *
     * Example: "Caves_Cobblerock_Shallow" -> "Caves Cobblerock Shallow"
     */
    public static String toPrettyName(String technical) {
        if (technical == null) {
            return "";
        }
        // Example: "  Caves__Deep_ " becomes "  Caves  Deep  ", is trimmed to "Caves  Deep", and
        // is collapsed below to "Caves Deep". A null input gives "" rather than null.
        String s = technical.replace('_', ' ').trim();
        // Collapse repeated spaces
        s = s.replaceAll("\\s+", " ");
        return s;
    }

    private static Integer tryGetWorldSeedInt(World world) {
        if (world == null) {
            return null;
        }

        // Prefer strongly typed access to the world's seed (World.getWorldConfig().getSeed()).
        try {
            // The cast keeps only the low 32 bits: a seed of 4294967297 (2^32 + 1) becomes 1, and
            // negative int values are possible.
            long seed = world.getWorldConfig().getSeed();
            return (int) seed;
        } catch (Throwable ignored) {
            // fall through to reflection
        }

        try {
            // Reflective fallback accepts either a getWorldConfig or a getConfig accessor, and
            // then either getSeed or seed on the result.
            Object wc = tryInvokeNoArg(world, "getWorldConfig");
            if (wc == null) {
                wc = tryInvokeNoArg(world, "getConfig");
            }
            if (wc == null) {
                return null;
            }
            Object seedObj = tryInvokeNoArg(wc, "getSeed");
            if (seedObj == null) {
                seedObj = tryInvokeNoArg(wc, "seed");
            }
            // Number.intValue narrows the same way as the cast above, so a Long seed is truncated
            // to its low 32 bits.
            if (seedObj instanceof Number n) {
                return n.intValue();
            }
            if (seedObj != null) {
                try {
                    // Non-numeric seed objects are parsed from their trimmed text; unparseable
                    // text gives null, so callers skip the (seed, x, z) lookups.
                    return Integer.parseInt(String.valueOf(seedObj).trim());
                } catch (Throwable ignored) {
                    return null;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the names of all biomes that can be generated in this world (found in the world's zones).
     */
    public static Set<String> getConfiguredBiomeNames(World world) {
        // Maps the lower-cased name to the first spelling seen, so "Forest" followed by "FOREST"
        // keeps "Forest". Insertion order is preserved in the returned set.
        LinkedHashMap<String, String> uniq = new LinkedHashMap<>();
        if (world == null) {
            // Returns a new mutable empty set here, unlike getConfiguredZoneKeys, which returns
            // the immutable empty set.
            return new LinkedHashSet<>();
        }

        try {
            ChunkStore cs = world.getChunkStore();
            if (cs == null) return new LinkedHashSet<>();
            Object gen = cs.getGenerator();
            if (gen == null) return new LinkedHashSet<>();

            // Preferred typed path
            try {
                if (gen instanceof ChunkGenerator cg) {
                    ZonePatternProvider zpp = cg.getZonePatternProvider();
                    if (zpp != null) {
                        // Zone traversal is reflective even on the typed path. The method returns
                        // here even when nothing was collected, so the fallback below runs only
                        // when the typed step is unavailable or throws.
                        addBiomesFromZonePatternProvider(zpp, uniq);
                        return new LinkedHashSet<>(uniq.values());
                    }
                }
            } catch (Throwable ignored) {
                // fall through
            }

            // Reflection fallback
            Object zpp = tryInvokeNoArg(gen, "getZonePatternProvider");
            if (zpp != null) {
                addBiomesFromZonePatternProvider(zpp, uniq);
            }
        } catch (Throwable ignored) {
            // best effort
        }

        // Any names gathered before a failure are still returned.
        return new LinkedHashSet<>(uniq.values());
    }

    /** Returns configured biome names as a sorted list (case-insensitive). */
    public static List<String> getConfiguredBiomeNamesSorted(World world) {
        // Sorts a copy, so the set from getConfiguredBiomeNames is left untouched.
        List<String> out = new ArrayList<>(getConfiguredBiomeNames(world));
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * Returns configured worldgen "zone keys" for this world.
     *
     * These keys correspond to ZoneDiscoveryConfig.zone(), falling back to the zone name or id.
     */
    public static Set<String> getConfiguredZoneKeys(World world) {
        if (world == null) {
            // Early exits return the immutable empty set, while successful paths return a new
            // LinkedHashSet.
            return Collections.emptySet();
        }

        LinkedHashMap<String, String> uniq = new LinkedHashMap<>();
        try {
            ChunkStore cs = world.getChunkStore();
            if (cs == null) {
                return Collections.emptySet();
            }
            Object gen = cs.getGenerator();
            if (gen == null) {
                return Collections.emptySet();
            }

            // Preferred typed path
            try {
                if (gen instanceof ChunkGenerator cg) {
                    ZonePatternProvider zpp = cg.getZonePatternProvider();
                    if (zpp != null) {
                        // Returns even when no zones produced a key; reflection is reached only
                        // when the typed step is unavailable or throws.
                        addZonesFromZonePatternProvider(zpp, uniq);
                        return new LinkedHashSet<>(uniq.values());
                    }
                }
            } catch (Throwable ignored) {
                // fall through
            }

            // Reflection fallback
            Object zpp = tryInvokeNoArg(gen, "getZonePatternProvider");
            if (zpp != null) {
                addZonesFromZonePatternProvider(zpp, uniq);
            }
        } catch (Throwable ignored) {
            // best effort
        }

        // Keys collected before any failure are kept.
        return new LinkedHashSet<>(uniq.values());
    }

    /** Returns configured zone keys as a sorted list (case-insensitive). */
    public static List<String> getConfiguredZoneKeysSorted(World world) {
        // Sorts a copy of the deduplicated keys, ignoring case.
        List<String> out = new ArrayList<>(getConfiguredZoneKeys(world));
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * Adds one key per zone in this order of preference: discovery key, then zone name, then
     * "Zone" plus the id. Zones with no usable value are skipped.
     */
    private static void addZonesFromZonePatternProvider(Object zonePatternProvider, Map<String, String> uniq) {
        if (zonePatternProvider == null) {
            return;
        }

        try {
            // getZones() may return an array or an Iterable
            Object zonesObj = tryInvokeNoArg(zonePatternProvider, "getZones");
            Iterable<?> zonesIt = null;
            // Arrays are wrapped as a list so both shapes can share one loop; any other return
            // type adds nothing.
            if (zonesObj instanceof Object[] arr) {
                zonesIt = Arrays.asList(arr);
            } else if (zonesObj instanceof Iterable<?> it) {
                zonesIt = it;
            }
            if (zonesIt == null) {
                return;
            }

            for (Object zone : zonesIt) {
                if (zone == null) {
                    continue;
                }

                // Preferred: discoveryConfig().zone() discovery key.
                String key = null;
                try {
                    // Each value is tried as a record-style accessor, then as a get-prefixed
                    // getter, then as a field.
                    Object dc = tryInvokeNoArg(zone, "discoveryConfig");
                    if (dc == null) dc = tryInvokeNoArg(zone, "getDiscoveryConfig");
                    if (dc == null) dc = tryReadField(zone, "discoveryConfig");
                    if (dc != null) {
                        Object z = tryInvokeNoArg(dc, "zone");
                        if (z == null) z = tryInvokeNoArg(dc, "getZone");
                        if (z == null) z = tryReadField(dc, "zone");
                        // Non-String values are stringified, and blank results are discarded so
                        // the next fallback gets a turn.
                        if (z instanceof String s && !s.isBlank()) {
                            key = s.trim();
                        } else if (z != null) {
                            String s = String.valueOf(z);
                            if (!s.isBlank()) {
                                key = s.trim();
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    // continue
                }

                // Fallback: Zone.name()
                if (key == null || key.isBlank()) {
                    // Reached only when no discovery key was found, including when the discovery
                    // lookup threw.
                    try {
                        Object n = tryInvokeNoArg(zone, "name");
                        if (n == null) n = tryInvokeNoArg(zone, "getName");
                        if (n == null) n = tryReadField(zone, "name");
                        if (n instanceof String s && !s.isBlank()) {
                            key = s.trim();
                        } else if (n != null) {
                            String s = String.valueOf(n);
                            if (!s.isBlank()) key = s.trim();
                        }
                    } catch (Throwable ignored) {
                        // ignore
                    }
                }

                // Last resort: Zone.id() -> "Zone<id>" (only if name/key is missing)
                if (key == null || key.isBlank()) {
                    // Example: a zone with id 3 and no key or name becomes "Zone3"; a non-numeric
                    // id uses its trimmed text after "Zone".
                    try {
                        Object id = tryInvokeNoArg(zone, "id");
                        if (id == null) id = tryInvokeNoArg(zone, "getId");
                        if (id == null) id = tryReadField(zone, "id");
                        if (id instanceof Number num) {
                            key = "Zone" + num.intValue();
                        } else if (id != null) {
                            String s = String.valueOf(id);
                            if (!s.isBlank()) key = "Zone" + s.trim();
                        }
                    } catch (Throwable ignored) {
                        // ignore
                    }
                }

                if (key == null || key.isBlank()) {
                    continue;
                }
                // Case-insensitive dedup: the first zone to produce a key keeps its original
                // trimmed spelling.
                String k = key.trim().toLowerCase(Locale.ROOT);
                uniq.putIfAbsent(k, key.trim());
            }
        } catch (Throwable ignored) {
            // best effort
        }
    }

    private static void addBiomesFromZonePatternProvider(Object zonePatternProvider, Map<String, String> uniq) {
        if (zonePatternProvider == null) {
            return;
        }

        try {
            // Zones -> biomePatternGenerator -> biomes

            Object zonesObj = tryInvokeNoArg(zonePatternProvider, "getZones");
            Iterable<?> zonesIt = null;
            if (zonesObj instanceof Object[] arr) {
                zonesIt = Arrays.asList(arr);
            } else if (zonesObj instanceof Iterable<?> it) {
                zonesIt = it;
            }
            if (zonesIt == null) {
                return;
            }

            for (Object zone : zonesIt) {
                if (zone == null) continue;

                // Zones are reached through their biome pattern generator; zones without one add
                // nothing.
                Object bpg = tryInvokeNoArg(zone, "biomePatternGenerator");
                if (bpg == null) {
                    bpg = tryInvokeNoArg(zone, "getBiomePatternGenerator");
                }
                if (bpg == null) continue;

                Object biomesObj = tryInvokeNoArg(bpg, "getBiomes");
                // Both regular and custom biome collections feed the same map, so a name found in
                // both is kept once.
                addBiomeNamesFromUnknownCollection(biomesObj, uniq);

                // Custom biomes, if exposed.
                Object customBiomesObj = tryInvokeNoArg(bpg, "getCustomBiomes");
                addBiomeNamesFromUnknownCollection(customBiomesObj, uniq);
            }
        } catch (Throwable ignored) {
            // best effort
        }
    }

    private static void addBiomeNamesFromUnknownCollection(Object maybeCollection, Map<String, String> uniq) {
        if (maybeCollection == null) return;
        try {
            // Accepts an array or an Iterable; any other type is ignored silently.
            if (maybeCollection instanceof Object[] arr) {
                for (Object b : arr) addBiomeName(b, uniq);
                return;
            }
            if (maybeCollection instanceof Iterable<?> it) {
                for (Object b : it) addBiomeName(b, uniq);
            }
        } catch (Throwable ignored) {
            // best effort
        }
    }

    private static void addBiomeName(Object biome, Map<String, String> uniq) {
        if (biome == null) return;
        try {
            Object n = tryInvokeNoArg(biome, "getName");
            // Non-String names are stringified; a missing or blank name falls back to the biome's
            // toString.
            String name = (n instanceof String s) ? s : (n != null ? String.valueOf(n) : null);
            if (name == null || name.isBlank()) {
                name = biome.toString();
            }
            if (name == null || name.isBlank()) return;

            // Keyed by the lower-cased trimmed name, so the first spelling seen wins across all
            // zones.
            String key = name.trim().toLowerCase(Locale.ROOT);
            uniq.putIfAbsent(key, name.trim());
        } catch (Throwable ignored) {
            // best effort
        }
    }

    private static Object tryInvokeNoArg(Object obj, String method) {
        if (obj == null) return null;
        try {
            // getMethod finds only public methods, including inherited ones; setAccessible allows
            // calling such a method when it is declared on a non-public class.
            Method m = obj.getClass().getMethod(method);
            m.setAccessible(true);
            return m.invoke(obj);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object tryInvoke3i(Object obj, String method, int a, int b, int c) {
        if (obj == null) return null;
        try {
            // Matches only methods with exactly three primitive int parameters; the int arguments
            // are boxed by invoke and unboxed again on the call.
            Method m = obj.getClass().getMethod(method, int.class, int.class, int.class);
            m.setAccessible(true);
            return m.invoke(obj, a, b, c);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object tryReadField(Object obj, String field) {
        if (obj == null) return null;
        try {
            // Public fields, including inherited ones, are tried first; the declared-field lookup
            // below covers non-public fields, but only those declared on the runtime class itself.
            Field f = obj.getClass().getField(field);
            f.setAccessible(true);
            return f.get(obj);
        } catch (Throwable ignored) {
            try {
                Field f = obj.getClass().getDeclaredField(field);
                f.setAccessible(true);
                return f.get(obj);
            } catch (Throwable ignored2) {
                return null;
            }
        }
    }
}
