/*
 * Moves a player to one of three kinds of destination: a surface spot at given X/Z, a chunk whose
 * worldgen zone or biome info matches a text query, or a block of a requested ore that has an open
 * standing spot beside it. The ore path turns the user's text into a set of block-type indexes,
 * tries a location remembered in TeleportMemory, scans chunks already in memory, and only if that
 * finds nothing loads a bounded ring of chunks and scans again. Block reads, chunk loads and the
 * final move run inside world.execute or in futures continued on the world executor. The move
 * itself is requested by putting a Teleport component on the player entity. Two static entry
 * points reuse the same ore resolution and scans to store locations in TeleportMemory without
 * moving anyone, and many reflective helpers probe optional methods by name, treating any failure
 * as "not available".
 */
package com.dranenix.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.OreGenLibraryPlugin;
import com.dranenix.runtime.ChunkAccess;
import com.dranenix.runtime.OreGenRuntime;
import com.dranenix.runtime.ResolvedOre;
import com.dranenix.runtime.TeleportMemory;
import com.dranenix.runtime.WorldgenIntrospection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Vector3d;

/**
 * Every option is a defaulted argument, so execute reads each one inside its own try and keeps the
 * default when reading fails. Mode priority is fixed: direct X/Z wins over a biome query, which
 * wins over an ore search, and within ore mode --last wins over probe and search.
 */
public class TpCommand extends AbstractPlayerCommand {
    /**
     * Base-game ore families in their canonical spelling. parseBaseFamily returns these exact
     * strings, so "iron" or "Ore_iron_Stone" both become "Iron" before block keys are built from
     * them.
     */
    private static final String[] BASE_ORE_FAMILIES = {
            "Copper", "Iron", "Gold", "Cobalt", "Thorium", "Silver", "Adamantite", "Mithril", "Onyxium"
    };
    /**
     * Host-rock suffixes combined as Ore_<Family>_<Host> by resolveBaseOreBlockIds, so one family
     * resolves to at most seven block indexes, one for each suffix that exists in the block asset
     * map.
     */
    private static final String[] BASE_ORE_HOST_SUFFIXES = {
            "Stone", "Basalt", "Sandstone", "Shale", "Slate", "Volcanic",
            "Magma"
    };

    /**
     * Memo of pack-scoped lookups keyed "<normalized family>||<pack key>". An empty array records
     * a lookup that found nothing, so the asset map is not scanned again for it. Nothing in this
     * class removes entries, and the concurrent map allows reads and writes from several threads.
     */
    private static final ConcurrentHashMap<String, int[]> ASSET_ORE_ID_CACHE = new ConcurrentHashMap<>();

    /**
     * Matches keys that start with "Ore_" in any case and captures the text up to the next
     * underscore: "Ore_Iron_Stone" and "Ore_Iron" both give "Iron", while "Ore_" alone does not
     * match because the group needs at least one character.
     */
    private static final Pattern ORE_PREFIX_FAMILY = Pattern.compile("^Ore_([^_]+)(?:_.*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Source of the runtime. execute fetches the runtime again on every call because it can be
     * absent.
     */
    private final OreGenLibraryPlugin plugin;

    /**
     * Raw ore text. It may be a custom ore id, a base family, an Ore_ key, quoted text, or
     * "Family||packKey" to limit the search to one asset pack.
     */
    private final DefaultArg<String> oreIdArg;
    /**
     * Optional biome teleport token. If provided, /cog tp --Biome=... will teleport
     * to the nearest biome with that name within --radius chunks (default 8).
     */
    private final DefaultArg<String> biomeArg;
    /**
     * Read as blocks for ore searches (clamped to 512, then rounded up to whole chunks) and as
     * chunks for biome searches (clamped to 512).
     */
    private final DefaultArg<Integer> radiusArg;
    /**
     * Top Y of every scan. execute clamps it to 1..310, and each scanner caps it again.
     */
    private final DefaultArg<Integer> maxYArg;
    /**
     * Number of matching biome samples to pass over before one is accepted. execute clamps it to
     * 0..9999.
     */
    private final DefaultArg<Integer> nextArg;
        /**
         * Chunk radius of the loading second pass for ore searches. execute caps it at 16, and 0
         * disables the pass.
         */
        private final DefaultArg<Integer> fallbackArg;
        /**
         * Any non-zero value selects the remembered-location path, which does no scanning at all.
         */
        private final DefaultArg<Integer> lastArg;
        /** 0 = no, 1 = yes: search and store a representative location, but do not teleport. */
        private final DefaultArg<Integer> probeArg;

    /**
     * Teleport-to-surface mode.
     *
     * If coordinates are provided, ore/biome search args are ignored.
     *
     * Example: /cog tp --x=1234 --z=-567
     */
    private static final int OGL_SENTINEL_INT = Integer.MIN_VALUE;
    /**
     * The default is OGL_SENTINEL_INT, which execute reads as "not given". Direct mode needs both
     * X and Z to differ from it, so passing Integer.MIN_VALUE explicitly is the same as leaving
     * the option out.
     */
    private final DefaultArg<Integer> xArg;
    private final DefaultArg<Integer> zArg;
    /**
     * Only appears in the success message of direct X/Z mode. A blank label is shown as "Coord".
     */
    private final DefaultArg<String> labelArg;

    private static volatile Method CACHED_BIOME_METHOD;
    private static volatile boolean CACHED_BIOME_METHOD_READY = false;

    /**
     * requireNonNull makes a missing plugin fail when the command is constructed rather than on
     * its first use. Each withDefaultArg call registers one optional named argument together with
     * the value execute sees when the option is omitted.
     */
    public TpCommand(OreGenLibraryPlugin plugin) {
        super("tp", "Teleport near the nearest vein of a custom ore");
        this.plugin = Objects.requireNonNull(plugin);
        // An empty default lets execute tell an omitted ore from a given one with isBlank.
        this.oreIdArg = withDefaultArg(
                "ore",
            "Ore id from CustomOreTypes.xml (example: Glowrift) OR base ore family (Copper/Iron/Mithril/etc)",
                ArgTypes.STRING,
            "",
                "OreId"
        );
    // Biome names can include spaces / numbers, so this is a String argument.
    this.biomeArg = withDefaultArg(
        "biome",
        "Teleport to the nearest biome by name (example: --Biome=Desert or --Biome=Desert1_Rocky)",
        ArgTypes.STRING,
        "",
        "Biome"
    );
        this.radiusArg = withDefaultArg(
                "radius",
            "Search radius (ore: blocks up to 512, loaded-only primary; fallback uses --fallback chunks, default 16; biome: chunks up to 512)",
                ArgTypes.INTEGER,
                8,
                "Radius (chunks)"
        );
        this.maxYArg = withDefaultArg(
                "maxY",
                "Maximum Y to scan (bigger values cost more)",
                ArgTypes.INTEGER,
                120,
                "MaxY"
        );
        this.nextArg = withDefaultArg(
                "next",
            "Skip the first N matches (useful if the closest match is not the one you want)",
                ArgTypes.INTEGER,
                0,
                "Next"
        );
                this.fallbackArg = withDefaultArg(
                                "fallback",
                                "Fallback radius in chunks for ore search if the primary loaded-only pass finds nothing (default: 16). Fallback allows chunk load.",
                                ArgTypes.INTEGER,
                                16,
                                "Fallback"
                );

                this.lastArg = withDefaultArg(
                                "last",
                                "Teleport to the last known stored location for this ore (1 = yes).",
                                ArgTypes.INTEGER,
                                0,
                                "Last"
                );

                this.probeArg = withDefaultArg(
                                "probe",
                                "Probe and store a representative coordinate without teleporting (1 = yes).",
                                ArgTypes.INTEGER,
                                0,
                                "Probe"
                );

                        this.xArg = withDefaultArg(
                                "x",
                                "Target X world coordinate (for direct surface teleport)",
                                ArgTypes.INTEGER,
                                OGL_SENTINEL_INT,
                                "X"
                        );
                        this.zArg = withDefaultArg(
                                "z",
                                "Target Z world coordinate (for direct surface teleport)",
                                ArgTypes.INTEGER,
                                OGL_SENTINEL_INT,
                                "Z"
                        );
                        this.labelArg = withDefaultArg(
                                "label",
                                "Optional label for logging (no spaces recommended)",
                                ArgTypes.STRING,
                                "",
                                "Label"
                        );
    }

        /** Maximum number of chunks allowed to be forced-loaded by fallback search/probe. */
        private static final int OGL_MAX_ALLOWLOAD_CHUNKS = 120;

    /**
     * Parses and clamps every option up front, then picks exactly one mode. All block reads, chunk
     * loads and teleports are deferred to world.execute or chunk-load futures. As a result, this
     * method returns before any search finishes, and outcomes are reported later through ctx
     * messages.
     */
    @Override
    protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
        // Without a runtime there are no custom ore definitions to resolve, so the command stops
        // with a message instead of trying only base ores.
        OreGenRuntime rt = plugin.getRuntimeUnsafe();
        if (rt == null) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Runtime not ready."));
            return;
        }

        String oreId = "";
        try {
            // A failure to read this one option leaves the ore text empty instead of aborting the
            // command. The same pattern is repeated for every option below.
            Object v = this.oreIdArg.get(ctx);
            if (v instanceof String s) {
                oreId = s.trim();
            }
        } catch (Exception ignored) {
            oreId = "";
        }

        // Quotes are stripped before the "||" split, so input such as "\"Law||PackA\"" still
        // splits into "Law" and "PackA".
        oreId = sanitizeOreInput(oreId);

        // Decode pack-scoped ore key: "OreId||packKey" -> "OreId" + packKey
        String orePackKey = null;
        String oreFamilyKey = oreId;
        // Splits at the first "||" only: "Iron||PackA||x" gives family "Iron" and pack "PackA||x".
        // Both halves are sanitized again so quotes around either half are removed.
        if (oreId != null && oreId.contains("||")) {
            String[] parts = oreId.split("\\Q||\\E", 2);
            if (parts.length >= 1) oreFamilyKey = sanitizeOreInput(parts[0]);
            if (parts.length >= 2) orePackKey = sanitizeOreInput(parts[1]);
        }

        if (oreFamilyKey == null) oreFamilyKey = "";

        String biomeQuery = "";
        try {
            Object bv = this.biomeArg.get(ctx);
            if (bv instanceof String s) biomeQuery = s.trim();
        } catch (Exception ignored) {
            biomeQuery = "";
        }

        int directX = OGL_SENTINEL_INT;
        int directZ = OGL_SENTINEL_INT;
        String directLabel = "";
        try {
            Object xv = this.xArg.get(ctx);
            if (xv instanceof Integer i) directX = i;
        } catch (Exception ignored) {
            directX = OGL_SENTINEL_INT;
        }
        try {
            Object zv = this.zArg.get(ctx);
            if (zv instanceof Integer i) directZ = i;
        } catch (Exception ignored) {
            directZ = OGL_SENTINEL_INT;
        }
        try {
            Object lv = this.labelArg.get(ctx);
            if (lv instanceof String s) directLabel = s.trim();
        } catch (Exception ignored) {
            directLabel = "";
        }

        // Both coordinates must be given. Supplying only --x falls through to the ore and biome
        // checks as if no coordinate had been given.
        boolean hasDirectXZ = (directX != OGL_SENTINEL_INT) && (directZ != OGL_SENTINEL_INT);

        // Stops with the usage text when none of the three modes has input.
        if (!hasDirectXZ && oreId.isBlank() && (biomeQuery == null || biomeQuery.isBlank())) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Usage: /cog tp --ore=<OreId|Family> OR /cog tp --Biome=<Query> OR /cog tp --x=<X> --z=<Z> [--label=<Label>] [--maxY=<y>] [--radius=<blocks>] (ore) or [--radius=<chunks>] (biome) [--next=<n>]"));
            return;
        }

        int radiusRaw = 8;
        try {
            Object v = this.radiusArg.get(ctx);
            if (v instanceof Integer i) radiusRaw = i;
        } catch (Exception ignored) {}
        // A negative radius becomes 0. In ore mode that rounds to zero chunks, which skips the
        // loaded-only pass entirely.
        radiusRaw = Math.max(0, radiusRaw);

        int maxY = 120;
        try {
            Object v = this.maxYArg.get(ctx);
            if (v instanceof Integer i) maxY = i;
        } catch (Exception ignored) {}
        // Keeps Y within 1..310: --maxY=500 becomes 310 and --maxY=0 becomes 1.
        maxY = Math.max(1, Math.min(maxY, 310));

        int next = 0;
        try {
            Object v = this.nextArg.get(ctx);
            if (v instanceof Integer i) next = i;
        } catch (Exception ignored) {}
        // Bounds the skip count so the biome ring scan is never asked to pass over an unbounded
        // number of matches.
        next = Math.max(0, Math.min(next, 9999));

        int fallbackRaw = 16;
        try {
            Object v = this.fallbackArg.get(ctx);
            if (v instanceof Integer i) fallbackRaw = i;
        } catch (Exception ignored) {}
        // Only negatives are corrected here. The upper cap of 16 is applied later, when ore mode
        // computes fallbackChunks.
        fallbackRaw = Math.max(0, fallbackRaw);

        // Optional booleans (0/1)
        int lastRaw = 0;
        try {
            Object v = this.lastArg.get(ctx);
            if (v instanceof Integer i) lastRaw = i;
        } catch (Exception ignored) {}
        // Any non-zero value counts as yes, so --last=2 behaves like --last=1.
        boolean useLast = (lastRaw != 0);

        int probeRaw = 0;
        try {
            Object v = this.probeArg.get(ctx);
            if (v instanceof Integer i) probeRaw = i;
        } catch (Exception ignored) {}
        boolean probeOnly = (probeRaw != 0);

        // The Player component is a precondition for every mode. Later callbacks fetch it again
        // because the entity can change before they run.
        final Player playerEntity = store.getComponent(ref, Player.getComponentType());
        if (playerEntity == null) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Could not get Player entity."));
            return;
        }

        // Direct coordinates take priority, and all ore and biome options are then ignored.
        if (hasDirectXZ) {
            teleportToSafeSurfaceAtXZ(ctx, store, ref, playerEntity, world, directX, directZ, maxY, directLabel);
            return;
        }

        if (biomeQuery != null && !biomeQuery.isBlank()) {
            // Biome mode counts the radius in chunks, so --radius=8 means 8 chunks here but only 8
            // blocks in ore mode.
            int biomeRadius = Math.max(0, Math.min(radiusRaw, 512));
            teleportToNearestBiome(ctx, store, ref, playerEntity, world, biomeQuery, biomeRadius, maxY, next);
            return;
        }

        // Ore mode defaults:
        // - Primary pass: loaded-only, up to 512-block radius (no chunk load)
        // - Fallback pass: small chunk-load region (default 16 chunks) if needed
        int radiusBlocks = Math.max(0, Math.min(radiusRaw, 512));
        // Rounds blocks up to whole 32-block chunks: 8 blocks gives (8+31)/32 = 1 chunk, 512 gives
        // 543/32 = 16, and 0 gives 0.
        int radiusChunks = (radiusBlocks + 31) / 32;
        // The loading pass is capped at 16 chunks whatever the user asks, so --fallback=40 becomes
        // 16.
        int fallbackChunks = Math.max(0, Math.min(fallbackRaw, 16));

        boolean isBaseGameOre = false;

        // Canonical memory family key (family without the Ore_ prefix).
        String oreFamilyMemoryKey = canonicalMemoryFamilyKey(oreFamilyKey);
        // Falls back to the trimmed family text when the canonical form comes out blank.
        if (oreFamilyMemoryKey == null || oreFamilyMemoryKey.isBlank()) {
            oreFamilyMemoryKey = (oreFamilyKey != null) ? oreFamilyKey.trim() : "";
        }
        // The display name prefers the canonical family, so "Ore_Glowrift" is shown as "Glowrift".
        String oreDisplayName = oreFamilyMemoryKey.isBlank() ? oreFamilyKey : oreFamilyMemoryKey;

        // Custom and pack sources are tried first. Their last step scans every Ore_ asset key by
        // family, so a base family such as Iron can already resolve there, leaving isBaseGameOre
        // false. The base path below runs only when that whole chain returns nothing.
        int[] oreBlockIds = resolveCustomOrAssetOreBlockIds(rt, oreFamilyKey, orePackKey);
        if (oreBlockIds == null || oreBlockIds.length == 0) {
            // Base-game ores are supported only when the user requests the base family.
            String fam = parseBaseFamily(oreFamilyKey);
            // parseBaseFamily gives null for anything that is not one of BASE_ORE_FAMILIES, with
            // or without a "base:" or "Ore_" wrapper.
            if (fam != null) {
                int[] baseIds = resolveBaseOreBlockIds(fam);
                if (baseIds != null && baseIds.length > 0) {
                    oreBlockIds = baseIds;
                    isBaseGameOre = true;
                    oreDisplayName = fam;
                }
            }
        }

        // Fails before any world work when no block index matched. The message points to the other
        // modes as alternatives.
        if (oreBlockIds == null || oreBlockIds.length == 0) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Unknown ore id: " + oreFamilyKey + ". Use /cog reload for custom ores. Note: base ores like Copper/Iron/Mithril are supported by family name. Tip: biome teleport is /cog tp --Biome=Desert"));
            return;
        }

        // Compute memory key + center once; block reads and chunk loading happen on the world thread.
        String oreKeyForMemory = (orePackKey != null && !orePackKey.isBlank()) ? (oreFamilyMemoryKey + "||" + orePackKey) : oreFamilyMemoryKey;
        // Memory keys are the canonical family plus the pack when one was given: family "Ore_Law"
        // with pack "PackA" is stored as "Law||PackA", and without a pack as "Law". Memory is
        // scoped by world name, and a world without a name uses the scope "world".
        String worldMemoryScope = (world != null && world.getName() != null && !world.getName().isBlank()) ? world.getName() : "world";

        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Could not get player position."));
            return;
        }
        Vector3d pos = tc.getPosition();
        // The int cast truncates toward zero (x = -3.7 gives -3). These centres only feed distance
        // comparisons and chunk ring offsets.
        final int centerX = (int) pos.x;
        final int centerZ = (int) pos.z;

        final int[] oreBlockIdsF = oreBlockIds;
        final String typeLabel = isBaseGameOre ? (oreDisplayName + " (base)") : oreDisplayName;

        // The last-known path never scans. It trusts the stored location and only re-checks its
        // standing spot.
        if (useLast) {
            // Last mode: look up the stored location (exact key, then family), then load it.
            TeleportMemory.StoredOre so = TeleportMemory.getOre(worldMemoryScope, oreKeyForMemory);
            boolean usedFamilyFallback = false;
            // The exact key is looked up first. Failing that, TeleportMemory's family lookup
            // receives the family as typed (for example "Ore_Law"), unlike the search path, which
            // passes the canonical family.
            if (so == null) {
                so = TeleportMemory.getOreByFamily(worldMemoryScope, oreFamilyKey);
                usedFamilyFallback = (so != null);
            }

            if (so == null) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] No stored location for ore '" + typeLabel + "'. Use TP or Probe first."));
                return;
            }

            ctx.sendMessage(Message.raw("[OreGenLibrary] Using last known location for '" + typeLabel + "'..." + (usedFamilyFallback ? " (family fallback)" : "")));
            final TeleportMemory.StoredOre soF = so;
            // Chunk loading and block reads must happen on the world thread, so the whole lookup
            // is queued with world.execute.
            world.execute(() -> {
                try {
                    int airId = resolveAirId();
                    // Loads the chunk that holds the stored ore block. The standing-spot checks
                    // below go through getBlockBudgeted, which only sees chunks already in memory.
                    long idx = ChunkUtil.indexChunkFromBlock(soF.oreX, soF.oreZ);
                    // thenAcceptAsync with the world as executor resumes the callback on the world
                    // thread once the load completes.
                    ChunkAccess.loadChunk(world, idx).thenAcceptAsync(chunkRef -> {
                        // The player may have left, or the chunk reference may have gone stale,
                        // while loading. Either case ends the callback without a message.
                        if (!ref.isValid() || chunkRef == null || !chunkRef.isValid()) return;

                        WorldChunk chunk = world.getChunkStore().getStore().getComponent(chunkRef, WorldChunk.getComponentType());
                        if (chunk == null) return;

                        // Best-effort ore existence check; keep going even if it is not present (still may have a valid safe spot).
                        int id;
                        // A failed read becomes OGL_SENTINEL_INT, which isAny never counts as an
                        // ore.
                        try {
                            id = ChunkAccess.getBlock(chunk, soF.oreX, soF.oreY, soF.oreZ);
                        } catch (Exception e) {
                            id = OGL_SENTINEL_INT;
                        }
                        // This is only a notice: a mined ore does not cancel the teleport, since
                        // the stored standing spot may still be open.
                        if (!isAny(id, oreBlockIdsF)) {
                            ctx.sendMessage(Message.raw("[OreGenLibrary] Note: stored ore block is not present (may be mined). Keeping last-known location."));
                        }

                        int tpX = soF.tpX, tpY = soF.tpY, tpZ = soF.tpZ;
                        // This budget object is shared by both checks below, so they draw from one
                        // count of 8.
                        ChunkBudget lastBudget = new ChunkBudget(8);
                        // When the stored feet position no longer passes, the six neighbours of
                        // the stored ore are tried instead. Any new standing spot is written back
                        // to memory under the current key with a fresh timestamp, so later calls
                        // skip this search.
                        if (!isTeleportSpotSafeBudgeted(world, tpX, tpY, tpZ, airId, lastBudget)) {
                            int[] tp = findSafeTeleportAdjacentBudgeted(world, soF.oreX, soF.oreY, soF.oreZ, airId, lastBudget);
                            if (tp == null) {
                                ctx.sendMessage(Message.raw("[OreGenLibrary] Found last known ore block, but no safe adjacent air pocket exists right now."));
                                return;
                            }
                            tpX = tp[0];
                            tpY = tp[1];
                            tpZ = tp[2];
                            TeleportMemory.putOre(new TeleportMemory.StoredOre(worldMemoryScope, oreKeyForMemory, soF.oreX, soF.oreY, soF.oreZ, tpX, tpY, tpZ, System.currentTimeMillis()));
                        }

                        // Centres the player on the block (+0.5 on X and Z) and raises the feet
                        // 0.1 above the top of the floor block.
                        Vector3d tpv = new Vector3d(tpX + 0.5, tpY + 0.1, tpZ + 0.5);
                        // TransformComponent is fetched only as an existence check.
                        // queuePlayerTeleport reads the rotation itself.
                        TransformComponent tc2 = store.getComponent(ref, TransformComponent.getComponentType());
                        if (tc2 == null) {
                            ctx.sendMessage(Message.raw("[OreGenLibrary] Could not get TransformComponent."));
                            return;
                        }
                        Player pe = store.getComponent(ref, Player.getComponentType());
                        if (pe == null) {
                            ctx.sendMessage(Message.raw("[OreGenLibrary] Player entity is not available."));
                            return;
                        }
                        // queuePlayerTeleport returns false when the entity reference is no longer
                        // valid or the entity has no transform.
                        if (!queuePlayerTeleport(pe, tpv)) {
                            ctx.sendMessage(Message.raw("[OreGenLibrary] Teleport failed (player is no longer available)."));
                            return;
                        }

                        ctx.sendMessage(Message.raw("[OreGenLibrary] Teleported to last known " + typeLabel + " ore at [" + soF.oreX + "," + soF.oreY + "," + soF.oreZ + "] (tp=" + tpX + "," + tpY + "," + tpZ + ")"));
                    }, world).exceptionally(error -> {
                        ctx.sendMessage(Message.raw("[OreGenLibrary] Could not load stored destination: " + error.getMessage()));
                        return null;
                    });
                } catch (Exception e) {
                    // Catches failures raised while starting the load, before any future exists.
                    ctx.sendMessage(Message.raw("[OreGenLibrary] Teleport failed: " + e));
                }
            });
            return;
        }

        // Both messages show the effective radii after clamping, not the raw option values.
        if (probeOnly) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Probing for closest '" + typeLabel + "' (primary=" + radiusBlocks + " blocks loaded-only, fallback=" + fallbackChunks + " chunks budgeted)..."));
        } else {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Searching for closest '" + typeLabel + "' (primary=" + radiusBlocks + " blocks loaded-only, fallback=" + fallbackChunks + " chunks budgeted)..."));
        }

        final int maxYF = maxY;
        final String oreFamilyKeyF = oreFamilyMemoryKey;

        // The search is one task on the world thread. If the loading pass is needed, it continues
        // later from the chunk-load futures.
        world.execute(() -> {
            Found best = null;

            // Try remembered within-radius location first (unless explicitly Probe-only).
            if (!probeOnly) {
                // A remembered location inside the search radius short-circuits all scanning.
                // Probe skips this step so that it always stores a fresh scan result.
                TeleportMemory.StoredOre cached = TeleportMemory.getOre(worldMemoryScope, oreKeyForMemory);
                if (cached == null) cached = TeleportMemory.getOreByFamily(worldMemoryScope, oreFamilyKeyF);
                if (cached != null) {
                    int ddx = cached.tpX - centerX;
                    int ddz = cached.tpZ - centerZ;
                    // Compares the squared horizontal distance from player to stored feet
                    // position. With radius 512, a spot 300 and 400 blocks away gives 90000 +
                    // 160000 = 250000, which is ≤ 262144, so the spot is used.
                    int r2 = radiusBlocks * radiusBlocks;
                    if (ddx * ddx + ddz * ddz <= r2) {
                        int airId = resolveAirId();
                        // The ore must still be present. A null budget reads only chunks already
                        // in memory, so an unloaded chunk yields the sentinel and the cached entry
                        // is passed over.
                        int oreBlockAtCached = getBlockBudgeted(world, cached.oreX, cached.oreY, cached.oreZ, null);
                        if (isAny(oreBlockAtCached, oreBlockIdsF)) {
                            int tpX = cached.tpX, tpY = cached.tpY, tpZ = cached.tpZ;
                            // If the stored spot is blocked, a neighbour of the ore is tried, and
                            // memory is updated before the final check.
                            if (!isTeleportSpotSafeBudgeted(world, tpX, tpY, tpZ, airId, null)) {
                                int[] tp = findSafeTeleportAdjacentBudgeted(world, cached.oreX, cached.oreY, cached.oreZ, airId, null);
                                if (tp != null) {
                                    tpX = tp[0];
                                    tpY = tp[1];
                                    tpZ = tp[2];
                                    TeleportMemory.putOre(new TeleportMemory.StoredOre(worldMemoryScope, oreKeyForMemory, cached.oreX, cached.oreY, cached.oreZ, tpX, tpY, tpZ, System.currentTimeMillis()));
                                }
                            }

                            // Checked again because the neighbour search may have found nothing.
                            // In that case the old coordinates still fail, the cached entry is
                            // abandoned, and scanning proceeds.
                            if (isTeleportSpotSafeBudgeted(world, tpX, tpY, tpZ, airId, null)) {
                                Vector3d tpv = new Vector3d(tpX + 0.5, tpY + 0.1, tpZ + 0.5);
                                TransformComponent tc2 = store.getComponent(ref, TransformComponent.getComponentType());
                                if (tc2 != null) {
                                    Player pe = store.getComponent(ref, Player.getComponentType());
                                    if (pe != null) {
                                        if (!queuePlayerTeleport(pe, tpv)) {
                                            ctx.sendMessage(Message.raw("[OreGenLibrary] Teleport failed (player is no longer available)."));
                                            // Returning ends the task, so the scans below never
                                            // run once the player entity has gone.
                                            return;
                                        }
                                        ctx.sendMessage(Message.raw("[OreGenLibrary] Teleported to cached " + typeLabel + " ore at [" + cached.oreX + "," + cached.oreY + "," + cached.oreZ + "] (tp=" + tpX + "," + tpY + "," + tpZ + ")"));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Primary pass: only inspect already-loaded chunks in a small radius.
            if (radiusChunks > 0) {
                // Runs only when the radius rounded to at least one chunk. It reads only chunks
                // already in memory, so it never causes loading, however large the radius.
                best = findNearestInCurrentlyLoadedChunks(world, centerX, centerZ, radiusChunks, maxYF, oreBlockIdsF);
            }

            final Found bestF = best;
            // Shared final step for both the loaded-only result and the loading-pass result, so
            // both are stored, reported and teleported the same way.
            final Consumer<Found> finishSearch = (bestN) -> {
                // With no result, the message depends on whether memory holds anything for the
                // exact key or for the canonical family.
                if (bestN == null) {
                    // If we have any stored location for this ore/family, prompt to use it.
                    if (TeleportMemory.hasOre(worldMemoryScope, oreKeyForMemory) || TeleportMemory.hasFamily(worldMemoryScope, oreFamilyKeyF)) {
                        ctx.sendMessage(Message.raw("[OreGenLibrary] Not found nearby. A stored location exists; use the UI button \"TP to last known\" or: /cog tp --ore=\"" + oreKeyForMemory + "\" --last=1"));
                    } else {
                        ctx.sendMessage(Message.raw("[OreGenLibrary] Not found. Note: the ore must be exposed (>= 3 adjacent air blocks) and have a safe adjacent spot. Explore more to load caves/veins, or use Probe to force-load a small fallback area."));
                    }
                    return;
                }

                // Store location for future use, regardless of probe or teleport.
                TeleportMemory.putOre(new TeleportMemory.StoredOre(worldMemoryScope, oreKeyForMemory, bestN.oreX, bestN.oreY, bestN.oreZ, bestN.tpX, bestN.tpY, bestN.tpZ, System.currentTimeMillis()));

                // The result has already been stored above, regardless of mode, so both a probe
                // and a later failed teleport leave a memory entry. Probe mode stops here without
                // moving the player.
                if (probeOnly) {
                    ctx.sendMessage(Message.raw("[OreGenLibrary] Probe stored location for " + typeLabel + " at [" + bestN.oreX + "," + bestN.oreY + "," + bestN.oreZ + "] (tp=" + bestN.tpX + "," + bestN.tpY + "," + bestN.tpZ + ")"));
                    return;
                }

                Vector3d tpv = new Vector3d(bestN.tpX + 0.5, bestN.tpY + 0.1, bestN.tpZ + 0.5);
                try {
                    TransformComponent tc2 = store.getComponent(ref, TransformComponent.getComponentType());
                    if (tc2 == null) {
                        ctx.sendMessage(Message.raw("[OreGenLibrary] Could not get TransformComponent."));
                        return;
                    }
                    Player pe = store.getComponent(ref, Player.getComponentType());
                    if (pe == null) {
                        ctx.sendMessage(Message.raw("[OreGenLibrary] Player entity is not available."));
                        return;
                    }
                    if (!queuePlayerTeleport(pe, tpv)) {
                        ctx.sendMessage(Message.raw("[OreGenLibrary] Teleport failed (player is no longer available)."));
                        return;
                    }
                    ctx.sendMessage(Message.raw("[OreGenLibrary] Teleported near " + typeLabel + " ore at [" + bestN.oreX + "," + bestN.oreY + "," + bestN.oreZ + "] (tp=" + bestN.tpX + "," + bestN.tpY + "," + bestN.tpZ + ")"));
                } catch (Exception e) {
                    ctx.sendMessage(Message.raw("[OreGenLibrary] Teleport failed: " + e));
                    // Prints a manual command with the truncated target coordinates when queuing
                    // the teleport threw.
                    ctx.sendMessage(Message.raw("[OreGenLibrary] Manual: /tp " + (int) tpv.x + " " + (int) tpv.y + " " + (int) tpv.z));
                }
            };

            // If primary found nothing and fallback is enabled, load the area around the player and scan it.
            if (bestF == null && fallbackChunks > 0) {
                // Runs only if the loaded-only pass found nothing and the fallback radius is
                // positive. The area is loaded and pinned first, then the ring scan runs with a
                // budget of 0, and the pins are released after finishSearch returns. A failed load
                // reports the exception message and no scan runs.
                runAfterLoading(
                        world,
                        centerX,
                        centerZ,
                        fallbackChunks,
                        OGL_MAX_ALLOWLOAD_CHUNKS,
                        () -> finishSearch.accept(findNearestWithAllowLoadBudget(world, centerX, centerZ, fallbackChunks, maxYF, oreBlockIdsF, 0)),
                        error -> ctx.sendMessage(Message.raw("[OreGenLibrary] Could not load search area: " + error.getMessage()))
                );
            } else {
                finishSearch.accept(bestF);
            }
        });
    }

    private record Found(int oreX, int oreY, int oreZ, int tpX, int tpY, int tpZ) {
    }

    /**
     * Helper for the UI: for each requested ore key (family|pack), load a bounded
     * area of chunks around the player, scan it and store a representative vein
     * location keyed by the same canonical rules as /cog tp.
     */
    public static void startOresOpenProbe(
            World world,
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            PlayerRef playerRef,
            OreGenLibraryPlugin plugin,
            List<String> oreKeys,
            Consumer<Set<String>> onDone
    ) {
        // Without a callback there is nowhere to report, so nothing happens. Every other early
        // exit reports an empty set.
        if (onDone == null) return;
        if (world == null || plugin == null || oreKeys == null || oreKeys.isEmpty()) {
            try {
                onDone.accept(Collections.emptySet());
            } catch (Exception ignored) {
            }
            return;
        }

        // Exceptions thrown by the callback are swallowed on every early exit, so a failing
        // handler cannot break the caller.
        final OreGenRuntime rt = plugin.getRuntimeUnsafe();
        if (rt == null) {
            try {
                onDone.accept(Collections.emptySet());
            } catch (Exception ignored) {
            }
            return;
        }

        // Keys are trimmed and blanks dropped. Duplicates stay in this list but collapse in the
        // sets built later.
        final List<String> keys = new ArrayList<>();
        for (String k : oreKeys) {
            if (k == null) continue;
            String trimmed = k.trim();
            if (!trimmed.isEmpty()) keys.add(trimmed);
        }
        if (keys.isEmpty()) {
            try {
                onDone.accept(Collections.emptySet());
            } catch (Exception ignored) {
            }
            return;
        }

        // The position is read on the world thread. A missing transform centres the scan at 0,0
        // instead of failing.
        world.execute(() -> {
            try {
                TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                Vector3d pos = (tc != null) ? tc.getPosition() : new Vector3d(0, 0, 0);
                int centerX = (int) pos.x;
                int centerZ = (int) pos.z;

                // Loads up to OGL_MAX_ALLOWLOAD_CHUNKS missing chunks within 16 rings of the
                // player before scanning. Any load failure reports an empty set, even though some
                // keys might have been found in chunks that were already in memory.
                runAfterLoading(
                        world,
                        centerX,
                        centerZ,
                        16,
                        OGL_MAX_ALLOWLOAD_CHUNKS,
                        () -> {
                            // The player may have left while chunks were loading. The result is
                            // then empty.
                            if (!ref.isValid()) {
                                onDone.accept(Collections.emptySet());
                                return;
                            }

                            // Bounded scan around the player.
                            int radiusChunks = 16;
                            int maxY = 120;
                            int airId = resolveAirId();

                            // Inverts keys into block ids, so one pass over the blocks can satisfy
                            // several keys: if "Iron" and "Iron||PackA" share an index, a single
                            // hit resolves both.
                            Map<Integer, Set<String>> idToKeys = new HashMap<>();
                            Set<String> remaining = new HashSet<>(keys);
                            for (String key : keys) {
                                int[] ids = resolveOreBlockIdsForUiKey(rt, key);
                                if (ids == null || ids.length == 0) continue;
                                for (int id : ids) {
                                    // The sentinel marks unreadable blocks elsewhere in this
                                    // class, so it is kept out of the target ids.
                                    if (id == OGL_SENTINEL_INT) continue;
                                    idToKeys.computeIfAbsent(id, ignoredKey -> new HashSet<>()).add(key);
                                }
                            }
                            // Stops when none of the keys resolved to a block, since there is
                            // nothing to scan for.
                            if (idToKeys.isEmpty()) {
                                onDone.accept(Collections.emptySet());
                                return;
                            }
                            // The same ids in array form feed the per-section prefilter.
                            int[] scanTargetIds = toTargetIdArray(idToKeys.keySet());

                            Set<String> found = new HashSet<>();
                            ChunkBudget budget = new ChunkBudget(OGL_MAX_ALLOWLOAD_CHUNKS);

                            int chunkSize = 32;
                            // Ring order gives deterministic nearest-first behavior.
                            for (int ring = 0; ring <= radiusChunks; ring++) {
                                // Rings are square shells of chunk offsets: ring 0 is the player's
                                // chunk, ring 1 the 8 around it, and ring r has 8r chunks. Radius
                                // 16 therefore covers 33 × 33 = 1089 chunks, nearest first.
                                for (int dx = -ring; dx <= ring; dx++) {
                                    for (int dz = -ring; dz <= ring; dz++) {
                                        if (remaining.isEmpty()) break;
                                        // Keeps only offsets on the shell of the current ring,
                                        // because inner offsets were handled by earlier rings.
                                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                                        // Shifts the player's block position by whole chunks. The
                                        // chunk looked up is the one containing the shifted block,
                                        // so every ring step lands in the next chunk along that
                                        // axis.
                                        int bx = centerX + dx * chunkSize;
                                        int bz = centerZ + dz * chunkSize;
                                        long idx = ChunkUtil.indexChunkFromBlock(bx, bz);
                                        // Returns only chunks already in memory. Chunks that were
                                        // not requested or failed to load are skipped.
                                        WorldChunk chunk = getChunkBudgeted(world, idx, budget);
                                        if (chunk == null) continue;

                                        // Shifting chunk coordinates left by 5 gives the
                                        // world-block origin of a 32-wide chunk; for example,
                                        // chunk 3 starts at block 96.
                                        int baseX = chunk.getX() << 5;
                                        int baseZ = chunk.getZ() << 5;
                                        // Per-column Y limits from ChunkAccess.getHeight, clamped
                                        // to maxY. Cells above their column's limit are skipped.
                                        int[] columnMaxY = buildColumnScanMaxYCache(chunk, maxY);

                                        BlockChunk blockChunk = getBlockChunkSafe(chunk);
                                        BlockSection lastSection = null;
                                        boolean sectionMayContainTarget = true;

                                        // Y is the outer loop, so the section lookup happens once
                                        // per layer. The prefilter is recomputed only when the
                                        // section object changes.
                                        for (int y = 1; y <= maxY; y++) {
                                            // Section prefiltering is used only when the chunk
                                            // exposes a BlockChunk. Otherwise every layer is
                                            // scanned.
                                            if (blockChunk != null) {
                                                BlockSection section = null;
                                                try {
                                                    section = ChunkAccess.getSectionAtBlockY(chunk, y);
                                                } catch (Throwable ignored) {
                                                    section = null;
                                                }
                                                if (section != lastSection) {
                                                    lastSection = section;
                                                    sectionMayContainTarget = sectionMayContainAnyTarget(section, scanTargetIds);
                                                }
                                                // Skips the whole 32 × 32 layer when its section
                                                // cannot hold any target id.
                                                if (!sectionMayContainTarget) continue;
                                            }

                                            for (int localX = 0; localX < 32; localX++) {
                                                int x = baseX + localX;
                                                for (int localZ = 0; localZ < 32; localZ++) {
                                                    // The column index is localZ × 32 + localX; for
                                                    // example, localX 3 and localZ 2 give 67.
                                                    if (y > columnMaxY[(localZ << 5) | localX]) continue;
                                                    int z = baseZ + localZ;
                                                    int id;
                                                    try {
                                                        id = ChunkAccess.getBlock(chunk, x, y, z);
                                                    } catch (Exception e) {
                                                        continue;
                                                    }
                                                    Set<String> keysForId = idToKeys.get(id);
                                                    if (keysForId == null || keysForId.isEmpty()) continue;
                                                    // Only store locations that have a safe adjacent standing spot.
                                                    int[] tp = findSafeTeleportAdjacentBudgeted(world, x, y, z, airId, budget);
                                                    // A hit counts only if one of its six neighbours has
                                                    // air at the feet and two blocks above and a non-air
                                                    // floor below.
                                                    if (tp == null) continue;

                                                    for (String key : keysForId) {
                                                        // remove returns false for a key already found, so
                                                        // each key keeps its first hit in ring order.
                                                        if (!remaining.remove(key)) continue;
                                                        found.add(key);

                                                        try {
                                                            long now = System.currentTimeMillis();
                                                            // Stored under the same canonical key rules as the
                                                            // command, so a later --last=1 finds it.
                                                            String memKey = canonicalMemoryOreKey(key);
                                                            if (!memKey.isBlank()) {
                                                                String worldMemoryScope = (world != null && world.getName() != null && !world.getName().isBlank()) ? world.getName() : "world";
                                                                TeleportMemory.putOre(worldMemoryScope, memKey, x, y, z, tp[0], tp[1], tp[2], now);
                                                            }
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                    // This break chain unwinds every loop level as soon
                                                    // as all keys are found.
                                                    if (remaining.isEmpty()) break;
                                                }
                                                if (remaining.isEmpty()) break;
                                            }
                                            if (remaining.isEmpty()) break;
                                        }
                                    }
                                    if (remaining.isEmpty()) break;
                                }
                                if (remaining.isEmpty()) break;
                            }

                            // Reports the keys that received a stored location. Keys that were
                            // unresolvable or not found are simply absent.
                            onDone.accept(found);
                        },
                        error -> onDone.accept(Collections.emptySet())
                );
            } catch (Exception ignored) {
                try {
                    onDone.accept(Collections.emptySet());
                } catch (Exception ignored2) {
                }
            }
        });
    }

    /**
     * Closed-UI mode: load a bounded area of chunks near the player and store the nearest match for the given ore key.
     */
    public static void probeStoreOreForUi(
            World world,
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            OreGenLibraryPlugin plugin,
            String oreKey
    ) {
        // Invalid input and a scan without a match both end quietly; this path sends no messages.
        if (world == null || store == null || ref == null || plugin == null || oreKey == null) {
            return;
        }
        String key = oreKey.trim();
        if (key.isEmpty()) {
            return;
        }

        // Rejects input whose canonical memory key is empty, because there would be nothing to
        // store it under.
        String memoryKey = canonicalMemoryOreKey(key);
        if (memoryKey.isEmpty()) {
            return;
        }

        OreGenRuntime rt = plugin.getRuntimeUnsafe();
        if (rt == null) {
            return;
        }

        // Ids are resolved before anything is scheduled, so an unresolvable key never touches the
        // world.
        final int[] oreIds = resolveOreBlockIdsForUiKey(rt, key);
        if (oreIds == null || oreIds.length == 0) {
            return;
        }

        world.execute(() -> {
            try {
                // safeGetPosition returns 0,0,0 when the position cannot be read, so the scan then
                // centres on the origin.
                Vector3d pos = safeGetPosition(store, ref);

                int centerX = (int) pos.x;
                int centerZ = (int) pos.z;
                        runAfterLoading(
                            world,
                            centerX,
                            centerZ,
                            16,
                            OGL_MAX_ALLOWLOAD_CHUNKS,
                            () -> {
                                if (!ref.isValid()) return;
                                // Scans up to 16 rings and up to Y 120, keeping the nearest match
                                // in the first ring that has one.
                                Found best = findNearestWithAllowLoadBudget(world, centerX, centerZ, 16, 120, oreIds, OGL_MAX_ALLOWLOAD_CHUNKS);
                                if (best == null) return;
                                long now = System.currentTimeMillis();
                                String worldMemoryScope = (world.getName() != null && !world.getName().isBlank()) ? world.getName() : "world";
                                // Only that one match is stored. The world scope defaults to
                                // "world", as in the command.
                                TeleportMemory.putOre(worldMemoryScope, memoryKey, best.oreX(), best.oreY(), best.oreZ(), best.tpX(), best.tpY(), best.tpZ(), now);
                            },
                            error -> {
                            }
                        );
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Same resolution chain as execute (pack, runtime and any-pack assets, then base family),
     * without display names or memory keys.
     */
    private static int[] resolveOreBlockIdsForUiKey(OreGenRuntime rt, String oreKey) {
        if (rt == null || oreKey == null) return null;
        String k = oreKey.trim();
        if (k.isEmpty()) return null;

        k = sanitizeOreInput(k);

        // accept packed form "OreId||packKey"
        String orePackKey = null;
        String oreFamilyKey = k;
        if (k.contains("||")) {
            String[] parts = k.split("\\Q||\\E", 2);
            if (parts.length >= 1) oreFamilyKey = sanitizeOreInput(parts[0]);
            if (parts.length >= 2) orePackKey = sanitizeOreInput(parts[1]);
        }

        if (oreFamilyKey == null) oreFamilyKey = "";

        int[] oreBlockIds = resolveCustomOrAssetOreBlockIds(rt, oreFamilyKey, orePackKey);
        if (oreBlockIds == null || oreBlockIds.length == 0) {
            String fam = parseBaseFamily(oreFamilyKey);
            if (fam != null) {
                int[] baseIds = resolveBaseOreBlockIds(fam);
                if (baseIds != null && baseIds.length > 0) {
                    oreBlockIds = baseIds;
                }
            }
        }
        return oreBlockIds;
    }

        /**
         * Counter of chunks a search may consume. A negative max is treated as 0, which gives a
         * budget that is already spent.
         */
        private static final class ChunkBudget {
                private final int max;
                private int used;

                ChunkBudget(int max) {
                        this.max = Math.max(0, max);
                }

                /**
                 * True while fewer than max chunks have been consumed, so max 0 always gives
                 * false.
                 */
                boolean hasRemaining() {
                        return used < max;
                }

                void consumeOne() {
                        used++;
                }

                int used() { return used; }
        }

        /**
         * Delegates to tryGetChunk with loading turned off.
         */
        private static WorldChunk getChunkBudgeted(World world, long idx, ChunkBudget budget) {
                return tryGetChunk(world, idx, false);
        }

        /**
         * Maps a block X/Z to its chunk index. A null budget goes straight to tryGetChunk.
         */
        private static WorldChunk getChunkForBlockBudgeted(World world, int x, int z, ChunkBudget budget) {
                long idx = ChunkUtil.indexChunkFromBlock(x, z);
                if (budget == null) return tryGetChunk(world, idx, false);
                return getChunkBudgeted(world, idx, budget);
        }

        /**
         * Returns the block index at the position, or OGL_SENTINEL_INT when the world is null, Y
         * is outside 0..310, the chunk is not in memory, or the read throws.
         */
        private static int getBlockBudgeted(World world, int x, int y, int z, ChunkBudget budget) {
                if (world == null) return OGL_SENTINEL_INT;
                if (y < 0 || y > 310) return OGL_SENTINEL_INT;
                WorldChunk c = getChunkForBlockBudgeted(world, x, z, budget);
                if (c == null) return OGL_SENTINEL_INT;
                try {
                        return ChunkAccess.getBlock(c, x, y, z);
                } catch (Exception e) {
                        return OGL_SENTINEL_INT;
                }
        }

        /**
         * A standing spot needs air at the feet, the head and one block above, plus a floor that
         * is not air. Y is limited to 1..308 so both y−1 and y+2 stay within 0..310. An unreadable
         * feet or head block fails the test, while an unreadable floor yields the sentinel, which
         * isAir rejects, so it counts as floor.
         */
        private static boolean isTeleportSpotSafeBudgeted(World world, int x, int y, int z, int airId, ChunkBudget budget) {
                if (y < 1 || y > 308) return false;
                int feet = getBlockBudgeted(world, x, y, z, budget);
                int head = getBlockBudgeted(world, x, y + 1, z, budget);
                int head2 = getBlockBudgeted(world, x, y + 2, z, budget);
                int floor = getBlockBudgeted(world, x, y - 1, z, budget);
                if (!isAir(feet, airId)) return false;
                if (!isAir(head, airId)) return false;
                if (!isAir(head2, airId)) return false;
                return !isAir(floor, airId);
        }

        /**
         * Tries the six neighbours of the ore in a fixed order (+X, −X, +Z, −Z, above, below) and
         * returns the first that passes the same test as isTeleportSpotSafeBudgeted. Spots beside
         * the ore are therefore preferred over the spot on top of it.
         */
        private static int[] findSafeTeleportAdjacentBudgeted(World world, int oreX, int oreY, int oreZ, int airId, ChunkBudget budget) {
                int[][] dirs = new int[][]{
                                {1, 0, 0}, {-1, 0, 0},
                                {0, 0, 1}, {0, 0, -1},
                                {0, 1, 0}, {0, -1, 0}
                };
                for (int[] d : dirs) {
                        int x = oreX + d[0];
                        int y = oreY + d[1];
                        int z = oreZ + d[2];
                        if (y < 1 || y > 308) continue;
                        int feet = getBlockBudgeted(world, x, y, z, budget);
                        if (!isAir(feet, airId)) continue;
                        int head = getBlockBudgeted(world, x, y + 1, z, budget);
                        int head2 = getBlockBudgeted(world, x, y + 2, z, budget);
                        if (!isAir(head, airId) || !isAir(head2, airId)) continue;
                        int floor = getBlockBudgeted(world, x, y - 1, z, budget);
                        if (isAir(floor, airId)) continue;
                        return new int[]{x, y, z};
                }
                return null;
        }

        /**
         * Linear search, which suits the handful of ids per ore. The sentinel never matches, even
         * if it appears in the list.
         */
        private static boolean isAny(int id, int[] oreIds) {
                if (id == OGL_SENTINEL_INT) return false;
                for (int oreId : oreIds) {
                        if (id == oreId) return true;
                }
                return false;
        }

        /**
         * Returns null when the chunk is null or the accessor throws. The scanners then scan every
         * layer without section prefiltering.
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
         * Decides whether a section is worth scanning. A null section and an all-air section are
         * skipped, an empty target list means scan, and a contains check that throws also means
         * scan, so errors include a section rather than exclude it.
         */
        private static boolean sectionMayContainAnyTarget(BlockSection section, int[] targetIds) {
                if (section == null) return false;
                try {
                        if (section.isSolidAir()) return false;
                } catch (Throwable ignored) {
                        // Continue if runtime shape differs from expected API.
                }
                if (targetIds == null || targetIds.length == 0) return true;
                for (int id : targetIds) {
                        if (id == OGL_SENTINEL_INT) continue;
                        try {
                                if (section.contains(id)) return true;
                        } catch (Throwable ignored) {
                                return true;
                        }
                }
                return false;
        }

        /**
         * Builds a 1024-entry table of per-column Y limits, starting from the clamped maxY.
         * Heights below 0 become 0 and heights above the cap become the cap: with maxY 120, a
         * column reporting 200 is scanned to 120, and a column whose lookup throws keeps the cap.
         */
        private static int[] buildColumnScanMaxYCache(WorldChunk chunk, int maxY) {
                final int cap = Math.max(1, Math.min(maxY, 310));
                final int[] out = new int[32 * 32];
                Arrays.fill(out, cap);
                if (chunk == null) return out;

                for (int localX = 0; localX < 32; localX++) {
                        for (int localZ = 0; localZ < 32; localZ++) {
                                int h = cap;
                                try {
                                        h = ChunkAccess.getHeight(chunk, localX, localZ);
                                } catch (Throwable ignored) {
                                }
                                if (h < 0) h = 0;
                                if (h > cap) h = cap;
                                out[(localZ << 5) | localX] = h;
                        }
                }
                return out;
        }

        /**
         * Unboxes a set into an array, dropping null elements and trimming the array when any were
         * dropped.
         */
        private static int[] toTargetIdArray(Set<Integer> ids) {
                if (ids == null || ids.isEmpty()) return new int[0];
                int[] out = new int[ids.size()];
                int n = 0;
                for (Integer id : ids) {
                        if (id == null) continue;
                        out[n++] = id;
                }
                if (n == out.length) return out;
                int[] trimmed = new int[n];
                System.arraycopy(out, 0, trimmed, 0, n);
                return trimmed;
        }

            /**
             * Tries "Air", then "Block_Air", in the block asset map. Integer.MIN_VALUE from
             * getIndex is treated as not found, and if neither name resolves, 0 is used.
             */
            private static int resolveAirId() {
                try {
                        int id = BlockType.getAssetMap().getIndex("Air");
                        if (id != OGL_SENTINEL_INT) return id;
                } catch (Exception ignored) {
                }
                try {
                        int id = BlockType.getAssetMap().getIndex("Block_Air");
                        return id == OGL_SENTINEL_INT ? 0 : id;
                } catch (Exception ignored) {
                        return 0;
                }
            }

            /**
             * Counts both the resolved air index and index 0 as air. The sentinel for an
             * unreadable block never counts as air.
             */
            private static boolean isAir(int id, int airId) {
                        if (id == OGL_SENTINEL_INT) return false;
                return (id == airId) || (id == 0);
            }

            /**
             * Reads through the given chunk. A null chunk, a Y outside 0..310, or a failed read
             * all count as not air.
             */
            private static boolean isAir(WorldChunk chunk, int airId, int x, int y, int z) {
                if (chunk == null) return false;
                if (y < 0 || y > 310) return false;
                    try {
                        int id = ChunkAccess.getBlock(chunk, x, y, z);
                        return isAir(id, airId);
                    } catch (Exception ignored) {
                        return false;
                    }
            }

            /**
             * Counts air among the six face neighbours and returns as soon as the count reaches
             * minAirNeighbors. Unreadable neighbours are skipped rather than counted. With 3
             * required, an ore with air on top, in front and on one side qualifies.
             */
            private static boolean isOreExposedToAir(WorldChunk chunk, int x, int y, int z, int airId, int minAirNeighbors) {
                int airCount = 0;
                int[][] dirs = new int[][]{
                        {1, 0, 0}, {-1, 0, 0},
                        {0, 1, 0}, {0, -1, 0},
                        {0, 0, 1}, {0, 0, -1}
                };
                for (int[] d : dirs) {
                    int nx = x + d[0];
                    int ny = y + d[1];
                    int nz = z + d[2];
                    int nid;
                    try {
                        nid = ChunkAccess.getBlock(chunk, nx, ny, nz);
                    } catch (Exception ignored) {
                        continue;
                    }
                    if (isAir(nid, airId)) {
                        airCount++;
                        if (airCount >= minAirNeighbors) return true;
                    }
                }
                return false;
            }

            /**
             * Find a nearby air block adjacent to the ore that has enough headroom for a standing player.
             * Returns an integer tp position (x,y,z) where the feet should be.
             */
            private static int[] findSafeTeleportAdjacent(WorldChunk chunk, int oreX, int oreY, int oreZ, int airId) {
                // Same direction order and test as findSafeTeleportAdjacentBudgeted, but every
                // read goes through this one chunk, and any failed read skips that direction.
                int[][] dirs = new int[][]{
                        {1, 0, 0}, {-1, 0, 0},
                        {0, 0, 1}, {0, 0, -1},
                        {0, 1, 0}, {0, -1, 0}
                };
                for (int[] d : dirs) {
                    int x = oreX + d[0];
                    int y = oreY + d[1];
                    int z = oreZ + d[2];

                    int feet;
                    try {
                        feet = ChunkAccess.getBlock(chunk, x, y, z);
                    } catch (Exception ignored) {
                        continue;
                    }
                    if (!isAir(feet, airId)) continue;

                    // Need headroom (y+1 and y+2)
                    try {
                        if (!isAir(ChunkAccess.getBlock(chunk, x, y + 1, z), airId) || !isAir(ChunkAccess.getBlock(chunk, x, y + 2, z), airId)) {
                            continue;
                        }
                    } catch (Exception ignored) {
                        continue;
                    }

                    // Require a non-air floor below the standing spot
                    try {
                        int floor = ChunkAccess.getBlock(chunk, x, y - 1, z);
                        if (isAir(floor, airId)) continue;
                    } catch (Exception ignored) {
                        continue;
                    }

                    return new int[]{x, y, z};
                }
                return null;
            }

            /**
             * A lighter test than isTeleportSpotSafeBudgeted: it checks one head block instead of
             * two, allows Y 1..309, and fails the spot on any failed read.
             */
            private static boolean isTeleportSpotSafe(WorldChunk chunk, int x, int y, int z, int airId) {
                if (chunk == null) return false;
                if (y < 1 || y > 309) return false;
                try {
                    int feet = ChunkAccess.getBlock(chunk, x, y, z);
                    int head = ChunkAccess.getBlock(chunk, x, y + 1, z);
                    int floor = ChunkAccess.getBlock(chunk, x, y - 1, z);
                    if (!isAir(feet, airId)) return false;
                    if (!isAir(head, airId)) return false;
                    return !isAir(floor, airId);
                } catch (Exception ignored) {
                    return false;
                }
            }

    /**
     * Finds the indexes of loaded chunks by calling the first store getter that exists and returns
     * non-null, then the first index getter on that store that does the same, and converting the
     * result to long[]. An empty array tells the caller that enumeration is unavailable.
     */
    private static long[] getLoadedChunkIndexes(World world) {
        if (world == null) return new long[0];

        Object store = null;
        String[] storeMethods = new String[]{"getChunkStore", "getChunkCache", "getChunkProvider", "getChunkManager"};
        for (String m : storeMethods) {
            try {
                Method mm = world.getClass().getMethod(m);
                mm.setAccessible(true);
                store = mm.invoke(world);
                if (store != null) break;
            } catch (Exception ignored) {
            }
        }
        if (store == null) return new long[0];

        Object idxObj = null;
        String[] idxMethods = new String[]{"getChunkIndexes", "getLoadedChunkIndexes", "getTickingChunkIndexes", "getLoadedIndexes", "getAllChunkIndexes"};
        for (String m : idxMethods) {
            try {
                Method mm = store.getClass().getMethod(m);
                mm.setAccessible(true);
                idxObj = mm.invoke(store);
                if (idxObj != null) break;
            } catch (Exception ignored) {
            }
        }
        if (idxObj == null) return new long[0];

        // Accepts the index collection in several shapes: a long[] directly, an object with
        // toLongArray, an object whose toArray gives long[] or boxed numbers, or an Iterable of
        // numbers.
        if (idxObj instanceof long[] asLongs) return asLongs;

        try {
            Method toLongArray = idxObj.getClass().getMethod("toLongArray");
            toLongArray.setAccessible(true);
            Object v = toLongArray.invoke(idxObj);
            if (v instanceof long[] asLongs) return asLongs;
        } catch (Exception ignored) {
        }

        try {
            Method toArray = idxObj.getClass().getMethod("toArray");
            toArray.setAccessible(true);
            Object v = toArray.invoke(idxObj);
            if (v instanceof long[] asLongs) return asLongs;
            // Non-numeric elements are dropped and the array is trimmed, so [1L, "x", 3] gives {1,
            // 3}.
            if (v instanceof Object[] asObjects) {
                long[] out = new long[asObjects.length];
                int n = 0;
                for (Object o : asObjects) {
                    if (o instanceof Long l) {
                        out[n++] = l;
                    } else if (o instanceof Number num) {
                        out[n++] = num.longValue();
                    }
                }
                if (n == out.length) return out;
                long[] trimmed = new long[n];
                System.arraycopy(out, 0, trimmed, 0, n);
                return trimmed;
            }
        } catch (Exception ignored) {
        }

        try {
            ArrayList<Long> indexes = new ArrayList<>();
            if (idxObj instanceof Iterable<?> it) {
                for (Object o : it) {
                    if (o instanceof Long l) indexes.add(l);
                    else if (o instanceof Number num) indexes.add(num.longValue());
                }
            } else if (idxObj instanceof Collection<?> c) {
                for (Object o : c) {
                    if (o instanceof Long l) indexes.add(l);
                    else if (o instanceof Number num) indexes.add(num.longValue());
                }
            }
            long[] out = new long[indexes.size()];
            for (int i = 0; i < indexes.size(); i++) out[i] = indexes.get(i);
            // An object that is neither Iterable nor Collection gives an empty array.
            return out;
        } catch (Exception ignored) {
            return new long[0];
        }
    }

    /**
     * The loaded-only primary pass. When chunks can be enumerated, every loaded chunk within
     * radiusChunks of the player's chunk on both axes is scanned in full. Otherwise a square of
     * chunk offsets, capped at 64 per side, is probed. Either way the winner has the smallest
     * squared horizontal distance from the player to its standing spot, taken over every candidate
     * rather than just the first ring.
     */
    private static Found findNearestInCurrentlyLoadedChunks(
            World world,
            int centerX,
            int centerZ,
            int radiusChunks,
            int maxY,
            int[] oreIds
    ) {
        if (world == null) return null;
        int bestDist2 = Integer.MAX_VALUE;
        Found best = null;
        int airId = resolveAirId();

        int chunkSize = 32;
        // An arithmetic shift rounds toward negative infinity, so block −1 lies in chunk −1 and
        // block 31 in chunk 0.
        int centerCx = centerX >> 5;
        int centerCz = centerZ >> 5;

        long[] idxs = getLoadedChunkIndexes(world);
        // Without enumeration the square scan is capped at 64, which is at most 129 × 129 chunk
        // lookups.
        int safeRadius = radiusChunks;
        boolean haveEnum = idxs != null && idxs.length > 0;
        if (!haveEnum) {
            // Without loaded-chunk enumeration, fall back to a bounded
            // loaded-only scan around center.
            safeRadius = Math.min(radiusChunks, 64);
        }

        // If we can enumerate loaded chunks, use it.
        if (haveEnum) {
            for (long idx : idxs) {
                WorldChunk chunk = tryGetChunk(world, idx, false);
                if (chunk == null) continue;

                int cx = chunk.getX();
                int cz = chunk.getZ();
                // Filters by the larger of the two axis distances: with radius 1 and centre chunk
                // (5, 5), chunks (4..6, 4..6) pass and (7, 5) is skipped.
                if (Math.abs(cx - centerCx) > radiusChunks || Math.abs(cz - centerCz) > radiusChunks) continue;

                int baseX = cx << 5;
                int baseZ = cz << 5;

                int[] columnMaxY = buildColumnScanMaxYCache(chunk, maxY);

                BlockChunk blockChunk = getBlockChunkSafe(chunk);
                BlockSection lastSection = null;
                boolean sectionMayContainTarget = true;

                for (int y = 1; y <= maxY; y++) {
                    if (blockChunk != null) {
                        BlockSection section = null;
                        try {
                            section = ChunkAccess.getSectionAtBlockY(chunk, y);
                        } catch (Throwable ignored) {
                            section = null;
                        }
                        if (section != lastSection) {
                            lastSection = section;
                            sectionMayContainTarget = sectionMayContainAnyTarget(section, oreIds);
                        }
                        if (!sectionMayContainTarget) continue;
                    }

                    for (int localX = 0; localX < 32; localX++) {
                        int x = baseX + localX;
                        for (int localZ = 0; localZ < 32; localZ++) {
                            if (y > columnMaxY[(localZ << 5) | localX]) continue;
                            int z = baseZ + localZ;
                            int id;
                            try {
                                id = ChunkAccess.getBlock(chunk, x, y, z);
                            } catch (Exception e) {
                                continue;
                            }
                                    if (!isAny(id, oreIds)) continue;

                                    // A null budget means neighbour reads only consult chunks
                                    // already in memory. A neighbour across an unloaded border
                                    // therefore counts as unreadable.
                                    int[] tp = findSafeTeleportAdjacentBudgeted(world, x, y, z, airId, null);
                                    if (tp == null) continue;
                            int ddx = tp[0] - centerX;
                            int ddz = tp[2] - centerZ;
                            int d2 = ddx * ddx + ddz * ddz;
                            // Strict less-than keeps the first candidate at equal distance, so
                            // ties go to the earlier chunk and, within a chunk, to the lower Y.
                            if (d2 < bestDist2) {
                                bestDist2 = d2;
                                best = new Found(x, y, z, tp[0], tp[1], tp[2]);
                            }
                        }
                    }
                }
            }

            return best;
        }

        // Fallback: scan the square of chunk coordinates around center (loaded chunks only).
        for (int dx = -safeRadius; dx <= safeRadius; dx++) {
            // Square scan in dx-then-dz order. Unlike the ring scans it never stops early, so it
            // returns the nearest match over the whole square.
            for (int dz = -safeRadius; dz <= safeRadius; dz++) {
                int bx = centerX + dx * chunkSize;
                int bz = centerZ + dz * chunkSize;
                long idx = ChunkUtil.indexChunkFromBlock(bx, bz);
                WorldChunk chunk = tryGetChunk(world, idx, false);
                if (chunk == null) continue;

                int baseX = chunk.getX() << 5;
                int baseZ = chunk.getZ() << 5;

                int[] columnMaxY = buildColumnScanMaxYCache(chunk, maxY);

                BlockChunk blockChunk = getBlockChunkSafe(chunk);
                BlockSection lastSection = null;
                boolean sectionMayContainTarget = true;

                for (int y = 1; y <= maxY; y++) {
                    if (blockChunk != null) {
                        BlockSection section = null;
                        try {
                            section = ChunkAccess.getSectionAtBlockY(chunk, y);
                        } catch (Throwable ignored) {
                            section = null;
                        }
                        if (section != lastSection) {
                            lastSection = section;
                            sectionMayContainTarget = sectionMayContainAnyTarget(section, oreIds);
                        }
                        if (!sectionMayContainTarget) continue;
                    }

                    for (int localX = 0; localX < 32; localX++) {
                        int x = baseX + localX;
                        for (int localZ = 0; localZ < 32; localZ++) {
                            if (y > columnMaxY[(localZ << 5) | localX]) continue;
                            int z = baseZ + localZ;
                            int id;
                            try {
                                id = ChunkAccess.getBlock(chunk, x, y, z);
                            } catch (Exception e) {
                                continue;
                            }
                                    if (!isAny(id, oreIds)) continue;

                                    int[] tp = findSafeTeleportAdjacentBudgeted(world, x, y, z, airId, null);
                                    if (tp == null) continue;
                            int ddx = tp[0] - centerX;
                            int ddz = tp[2] - centerZ;
                            int d2 = ddx * ddx + ddz * ddz;
                            if (d2 < bestDist2) {
                                bestDist2 = d2;
                                best = new Found(x, y, z, tp[0], tp[1], tp[2]);
                            }
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * Ring scan used once runAfterLoading has pinned the area; the radius is capped at 16 and Y at
     * 310. It stops after the first ring with any match and returns the nearest match in that ring
     * only, so a match in the next ring that is closer in straight-line distance is never
     * compared.
     */
    private static Found findNearestWithAllowLoadBudget(
            World world,
            int centerX,
            int centerZ,
            int radiusChunks,
            int maxY,
            int[] oreIds,
            int chunkBudgetMax
    ) {
        if (world == null) return null;

        // Caps the radius at 16 rings, even when callers pass more.
        int r = Math.max(0, Math.min(radiusChunks, 16));
        int yCap = Math.max(1, Math.min(maxY, 310));
        int airId = resolveAirId();
        ChunkBudget budget = new ChunkBudget(chunkBudgetMax);

        int bestDist2 = Integer.MAX_VALUE;
        Found best = null;

        int chunkSize = 32;
        for (int ring = 0; ring <= r; ring++) {
            boolean foundThisRing = false;

            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;

                    int bx = centerX + dx * chunkSize;
                    int bz = centerZ + dz * chunkSize;
                    long idx = ChunkUtil.indexChunkFromBlock(bx, bz);
                    WorldChunk chunk = getChunkBudgeted(world, idx, budget);
                    if (chunk == null) continue;

                    int baseX = chunk.getX() << 5;
                    int baseZ = chunk.getZ() << 5;

                    int[] columnMaxY = buildColumnScanMaxYCache(chunk, yCap);
                    BlockChunk blockChunk = getBlockChunkSafe(chunk);
                    BlockSection lastSection = null;
                    boolean sectionMayContainTarget = true;

                    for (int y = 1; y <= yCap; y++) {
                        if (blockChunk != null) {
                            BlockSection section = null;
                            try {
                                section = ChunkAccess.getSectionAtBlockY(chunk, y);
                            } catch (Throwable ignored) {
                                section = null;
                            }
                            if (section != lastSection) {
                                lastSection = section;
                                sectionMayContainTarget = sectionMayContainAnyTarget(section, oreIds);
                            }
                            if (!sectionMayContainTarget) continue;
                        }

                        for (int localX = 0; localX < 32; localX++) {
                            int x = baseX + localX;
                            for (int localZ = 0; localZ < 32; localZ++) {
                                if (y > columnMaxY[(localZ << 5) | localX]) continue;
                                int z = baseZ + localZ;
                                int id;
                                try {
                                    id = ChunkAccess.getBlock(chunk, x, y, z);
                                } catch (Exception e) {
                                    continue;
                                }
                                if (!isAny(id, oreIds)) continue;

                                int[] tp = findSafeTeleportAdjacentBudgeted(world, x, y, z, airId, budget);
                                if (tp == null) continue;

                                int ddx = tp[0] - centerX;
                                int ddz = tp[2] - centerZ;
                                int d2 = ddx * ddx + ddz * ddz;
                                if (d2 < bestDist2) {
                                    bestDist2 = d2;
                                    best = new Found(x, y, z, tp[0], tp[1], tp[2]);
                                }
                            }
                        }
                    }

                    // best can only be non-null here once the current ring has produced a match,
                    // because earlier rings that matched would have ended the loop.
                    if (best != null) foundThisRing = true;
                }
            }

            // The early exit bounds the work: a first match in ring 2 means at most 1 + 8 + 16 =
            // 25 chunks were scanned.
            if (foundThisRing) break;
        }

        return best;
    }

    /**
     * Outcome of a dispatch attempt. via names the route or the object and method that accepted
     * the call, or "none".
     */
    private record DispatchResult(boolean dispatched, String via) {
    }

    /**
     * Builds "tp X Y Z" from floored coordinates (x = −3.7 gives −4). The command is offered,
     * without and then with a leading slash, to command-running methods on the context, the
     * player, the world's server command system and finally the context's server command system.
     * The first route that accepts it is returned.
     */
    private static DispatchResult dispatchBuiltInTp(CommandContext ctx, PlayerRef player, World world, Vector3d pos) {
        if (pos == null) return new DispatchResult(false, "none");
        int x = (int) Math.floor(pos.x);
        int y = (int) Math.floor(pos.y);
        int z = (int) Math.floor(pos.z);

        String cmdNoSlash = "tp " + x + " " + y + " " + z;
        String cmdSlash = "/" + cmdNoSlash;

        String[] direct = new String[]{"executeCommand", "dispatchCommand", "runCommand", "submitCommand", "performCommand", "executeRaw", "execute"};

        // CommandContext
        if (tryInvokeCommandDispatched(ctx, direct, cmdNoSlash, ctx, player, world)) return new DispatchResult(true, "ctx");
        if (tryInvokeCommandDispatched(ctx, direct, cmdSlash, ctx, player, world)) return new DispatchResult(true, "ctx");

        // Player
        if (player != null) {
            String[] playerMethods = new String[]{"executeCommand", "runCommand", "dispatchCommand", "submitCommand", "sendCommand", "chat", "sendChat", "performCommand"};
            if (tryInvokeCommandDispatched(player, playerMethods, cmdNoSlash, ctx, player, world)) return new DispatchResult(true, "player");
            if (tryInvokeCommandDispatched(player, playerMethods, cmdSlash, ctx, player, world)) return new DispatchResult(true, "player");
        }

        // World/server CommandSystem
        if (world != null) {
            // The server and its command system are found by getter name, so a missing getter
            // simply skips this route.
            Object server = tryInvokeGetter(world, new String[]{"getServer", "server"});
            if (server != null) {
                Object commandSystem = tryInvokeGetter(server, new String[]{"getCommandSystem", "getCommandManager", "getCommands", "commands"});
                if (commandSystem != null) {
                    if (tryInvokeCommandDispatched(commandSystem, direct, cmdNoSlash, ctx, player, world)) return new DispatchResult(true, "server.commandSystem");
                    if (tryInvokeCommandDispatched(commandSystem, direct, cmdSlash, ctx, player, world)) return new DispatchResult(true, "server.commandSystem");
                }
            }
        }

        // CommandContext may also carry a server reference
        if (ctx != null) {
            Object server = tryInvokeGetter(ctx, new String[]{"getServer", "server"});
            if (server != null) {
                Object commandSystem = tryInvokeGetter(server, new String[]{"getCommandSystem", "getCommandManager", "getCommands", "commands"});
                if (commandSystem != null) {
                    if (tryInvokeCommandDispatched(commandSystem, direct, cmdNoSlash, ctx, player, world)) return new DispatchResult(true, "ctx.server.commandSystem");
                    if (tryInvokeCommandDispatched(commandSystem, direct, cmdSlash, ctx, player, world)) return new DispatchResult(true, "ctx.server.commandSystem");
                }
            }
        }

        return new DispatchResult(false, "none");
    }

    /**
     * Checks the permission string on the context and then the player, then falls back to
     * operator-style boolean getters. A lookup that fails or is missing counts as not permitted.
     */
    private static boolean hasTeleportPermission(CommandContext ctx, PlayerRef player) {
        final String perm = "hytale.teleport.command.tp";

        if (hasPermissionLike(ctx, perm)) return true;
        if (hasPermissionLike(player, perm)) return true;

        // Fall back to operator-style boolean flags.
        if (hasBooleanGetter(player, new String[]{"isOp", "isOperator", "isAdmin", "isModerator", "isStaff"})) return true;
        if (hasBooleanGetter(ctx, new String[]{"isOp", "isOperator", "isAdmin", "isModerator", "isStaff"})) return true;

        return false;
    }

    /**
     * Tries each permission method name that takes one String and returns the first Boolean
     * answer, including false. A name that is missing, throws, or returns a non-Boolean moves on
     * to the next name.
     */
    private static boolean hasPermissionLike(Object target, String perm) {
        if (target == null || perm == null || perm.isBlank()) return false;
        String[] names = new String[]{"hasPermission", "checkPermission", "isPermitted", "canUse", "hasRight"};
        for (String n : names) {
            try {
                Method m = target.getClass().getMethod(n, String.class);
                m.setAccessible(true);
                Object r = m.invoke(target, perm);
                if (r instanceof Boolean b) return b;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * True only when some getter exists and returns Boolean.TRUE. Missing or throwing getters are
     * skipped.
     */
    private static boolean hasBooleanGetter(Object target, String[] names) {
        if (target == null || names == null) return false;
        for (String n : names) {
            if (n == null || n.isBlank()) continue;
            try {
                Method m = target.getClass().getMethod(n);
                m.setAccessible(true);
                Object r = m.invoke(target);
                if (r instanceof Boolean b && b) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Tries teleport-like methods on the player, then the world, then the world's server,
     * returning the first call that was accepted.
     */
    private static DispatchResult tryTeleportViaServerApi(PlayerRef player, World world, Vector3d pos) {
        if (player == null || pos == null) return new DispatchResult(false, "none");

        int xi = (int) Math.floor(pos.x);
        int yi = (int) Math.floor(pos.y);
        int zi = (int) Math.floor(pos.z);

        // Player-level teleport methods
        String[] pNames = new String[]{"teleport", "teleportTo", "requestTeleport", "moveTo", "moveToPosition", "setPosition", "setLocation"};
        DispatchResult pr = tryInvokeTeleportLike(player, pNames, pos, xi, yi, zi, player);
        if (pr.dispatched()) return pr;

        // World-level teleport methods
        if (world != null) {
            String[] wNames = new String[]{"teleportPlayer", "teleportEntity", "teleport", "movePlayer", "moveEntity", "requestTeleport"};
            DispatchResult wr = tryInvokeTeleportLike(world, wNames, pos, xi, yi, zi, player);
            if (wr.dispatched()) return wr;

            Object server = tryInvokeGetter(world, new String[]{"getServer", "server"});
            if (server != null) {
                DispatchResult sr = tryInvokeTeleportLike(server, wNames, pos, xi, yi, zi, player);
                if (sr.dispatched()) return sr;
            }
        }

        return new DispatchResult(false, "none");
    }

    /**
     * For every method with a matching name and 1 to 6 parameters, arguments are filled by type: a
     * parameter the player fits gets the player, Vector3d gets the position, the first three int
     * or double parameters get X, Y and Z in order (later ones get 0), and booleans get true. Any
     * other parameter type rejects that overload. For example, teleport(PlayerRef, int, int, int)
     * receives (player, xi, yi, zi). A Boolean false result moves on to the next overload.
     */
    private static DispatchResult tryInvokeTeleportLike(Object target, String[] methodNames, Vector3d pos, int xi, int yi, int zi, PlayerRef player) {
        if (target == null || methodNames == null) return new DispatchResult(false, "none");

        for (String name : methodNames) {
            if (name == null || name.isBlank()) continue;
            for (Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(name)) continue;
                int pc = m.getParameterCount();
                if (pc < 1 || pc > 6) continue;

                Class<?>[] pt = m.getParameterTypes();
                Object[] args = new Object[pc];
                boolean ok = true;
                for (int i = 0; i < pc; i++) {
                    Class<?> t = pt[i];
                    Object a = null;
                    if (player != null && t.isAssignableFrom(player.getClass())) {
                        a = player;
                    } else if (t == Vector3d.class) {
                        a = pos;
                    } else if (t == int.class || t == Integer.class) {
                        // Determine which axis based on count of ints so far
                        int prior = 0;
                        for (int j = 0; j < i; j++) if (pt[j] == int.class || pt[j] == Integer.class) prior++;
                        if (prior == 0) a = xi;
                        else if (prior == 1) a = yi;
                        else if (prior == 2) a = zi;
                        else a = 0;
                    } else if (t == double.class || t == Double.class) {
                        int prior = 0;
                        for (int j = 0; j < i; j++) if (pt[j] == double.class || pt[j] == Double.class) prior++;
                        if (prior == 0) a = (double) xi;
                        else if (prior == 1) a = (double) yi;
                        else if (prior == 2) a = (double) zi;
                        else a = 0.0;
                    } else if (t == boolean.class || t == Boolean.class) {
                        a = Boolean.TRUE;
                    } else {
                        ok = false;
                        break;
                    }
                    args[i] = a;
                }
                if (!ok) continue;
                try {
                    m.setAccessible(true);
                    Object r = m.invoke(target, args);
                    if (r instanceof Boolean b) {
                        if (!b) continue;
                    }
                    return new DispatchResult(true, target.getClass().getSimpleName() + "." + name);
                } catch (Exception ignored) {
                }
            }
        }

        return new DispatchResult(false, "none");
    }

    /**
     * Tries each name as a no-argument method and, if that call throws, its bean form ("server"
     * becomes "getServer"). The first call that completes ends the search, even when it returned
     * null.
     */
    private static Object tryInvokeGetter(Object target, String[] names) {
        if (target == null || names == null) return null;
        for (String n : names) {
            if (n == null || n.isBlank()) continue;
            try {
                Method m = target.getClass().getMethod(n);
                m.setAccessible(true);
                return m.invoke(target);
            } catch (Exception ignored) {
                // Try bean-style getter (getX)
                String bean = "get" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
                try {
                    Method m = target.getClass().getMethod(bean);
                    m.setAccessible(true);
                    return m.invoke(target);
                } catch (Exception ignored2) {
                }
            }
        }
        return null;
    }

    /**
     * First tries one-String overloads. It then tries overloads with 2 to 4 parameters, where the
     * first String parameter gets the command and every other parameter gets the first candidate
     * whose class fits, or null. A Boolean false result moves on; any other completed call counts
     * as dispatched.
     */
    private static boolean tryInvokeCommandDispatched(Object target, String[] methodNames, String cmd, Object... candidates) {
        if (target == null || methodNames == null || cmd == null) return false;

        // 1) Common: method(String)
        for (String name : methodNames) {
            try {
                Method m = target.getClass().getMethod(name, String.class);
                m.setAccessible(true);
                Object r = m.invoke(target, cmd);
                if (r instanceof Boolean b) {
                    if (!b) continue;
                }
                return true;
            } catch (Exception ignored) {
            }
        }

        // 2) Some implementations use method(String, extraContext)
        for (String name : methodNames) {
            for (Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(name)) continue;
                int pc = m.getParameterCount();
                if (pc < 2 || pc > 4) continue;
                Class<?>[] pt = m.getParameterTypes();

                // Find first String param as command text
                int strIdx = -1;
                for (int i = 0; i < pt.length; i++) {
                    if (pt[i] == String.class) {
                        strIdx = i;
                        break;
                    }
                }
                if (strIdx == -1) continue;

                Object[] args = new Object[pt.length];
                for (int i = 0; i < pt.length; i++) {
                    if (i == strIdx) {
                        args[i] = cmd;
                        continue;
                    }

                    // Try to fill remaining params from candidate objects
                    Object filler = null;
                    if (candidates != null) {
                        for (Object c : candidates) {
                            if (c == null) continue;
                            if (pt[i].isAssignableFrom(c.getClass())) {
                                filler = c;
                                break;
                            }
                        }
                    }
                    args[i] = filler;
                }

                try {
                    m.setAccessible(true);
                    Object r = m.invoke(target, args);
                    if (r instanceof Boolean b) {
                        if (!b) continue;
                    }
                    return true;
                } catch (Exception ignored) {
                }
            }
        }

        return false;
    }

    /**
     * Never throws: a missing component, a null position, or any exception gives the origin.
     */
    private static Vector3d safeGetPosition(Store<EntityStore> store, Ref<EntityStore> ref) {
        try {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) return new Vector3d(0, 0, 0);
            Vector3d p = tc.getPosition();
            return (p != null) ? p : new Vector3d(0, 0, 0);
        } catch (Exception ignored) {
            return new Vector3d(0, 0, 0);
        }
    }

    /**
     * True when the points are more than 2 blocks apart in 3D. Offsets (1, 1, 1) give 3 ≤ 4, so
     * false; offsets (2, 1, 0) give 5 > 4, so true. A null on either side gives false.
     */
    private static boolean movedEnough(Vector3d a, Vector3d b) {
        if (a == null || b == null) return false;
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double dz = a.z - b.z;
        double d2 = dx * dx + dy * dy + dz * dz;
        return d2 > (2.0 * 2.0);
    }

    /**
     * Clamps the delay to 0..200 ticks and converts it at 50 ms per tick, so 200 ticks is 10
     * seconds. When the scheduler fires, world.execute hands the task back to the world thread.
     */
    private static boolean scheduleLater(World world, Runnable r, int ticks) {
        if (world == null || r == null) return false;
        int t = Math.max(0, Math.min(ticks, 200));
        OreGenLibraryPlugin.getInstance().getSchedulerUnsafe().schedule(
            () -> world.execute(r),
            t * 50L,
            TimeUnit.MILLISECONDS
        );
        return true;
    }

    /**
     * Moves the entity by writing the new position into its TransformComponent, then offers the
     * component to any 3-argument set, put, update or save method on the store or on the object
     * its get() returns. Once setPosition succeeds the result is true, whether or not any
     * write-back method was found.
     */
    private static boolean teleportByUpdatingTransform(Store<EntityStore> store, Ref<EntityStore> ref, Vector3d pos) {
        if (store == null || ref == null || pos == null) return false;
        TransformComponent tc;
        try {
            tc = store.getComponent(ref, TransformComponent.getComponentType());
        } catch (Exception e) {
            return false;
        }
        if (tc == null) return false;

        // Mutate the position directly.
        try {
            tc.setPosition(pos);
        } catch (Exception ignored) {
            return false;
        }

        // Best-effort persistence: try store write methods, if present.
        Object compType = null;
        try {
            compType = TransformComponent.getComponentType();
        } catch (Exception ignored) {
        }

        if (compType != null) {
            if (tryInvoke3(store, "setComponent", ref, compType, tc)) return true;
            if (tryInvoke3(store, "putComponent", ref, compType, tc)) return true;
            if (tryInvoke3(store, "updateComponent", ref, compType, tc)) return true;
            if (tryInvoke3(store, "saveComponent", ref, compType, tc)) return true;
        }

        // Some stores wrap the underlying store object.
        try {
            Method get = store.getClass().getMethod("get");
            get.setAccessible(true);
            Object underlying = get.invoke(store);
            if (underlying != null && compType != null) {
                if (tryInvoke3(underlying, "setComponent", ref, compType, tc)) return true;
                if (tryInvoke3(underlying, "putComponent", ref, compType, tc)) return true;
                if (tryInvoke3(underlying, "updateComponent", ref, compType, tc)) return true;
                if (tryInvoke3(underlying, "saveComponent", ref, compType, tc)) return true;
            }
        } catch (Exception ignored) {
        }

        // Even if we couldn't persist, the component object was mutated and may be sufficient.
        return true;
    }

    /**
     * Invokes the first public method with this name and three parameters that completes without
     * throwing. Argument types are not checked beforehand, so mismatched overloads throw and are
     * skipped.
     */
    private static boolean tryInvoke3(Object target, String name, Object a0, Object a1, Object a2) {
        if (target == null || name == null) return false;
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name)) continue;
            if (m.getParameterCount() != 3) continue;
            try {
                m.setAccessible(true);
                m.invoke(target, a0, a1, a2);
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Ring scan over chunk coordinates around the center, inspecting loaded chunks only.
     * Only ores exposed to at least 3 air neighbours with a safe adjacent spot count.
     *
     * Safety:
     * - Ring radius 64 chunks max.
     * - Bounded, deterministic ordering by ring then dx/dz.
     */
    private static Found findNearestInLoadedChunks(
            World world,
            int centerX,
            int centerZ,
            int radiusChunks,
            int maxY,
            int[] oreIds
    ) {
        int chunkSize = 32;
        int bestDist2 = Integer.MAX_VALUE;
        Found best = null;

        int r = Math.max(0, Math.min(radiusChunks, 64));
        int airId = resolveAirId();

        boolean allowLoad = r <= 32;

        for (int ring = 0; ring <= r; ring++) {
            boolean foundThisRing = false;
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;

                    int bx = centerX + dx * chunkSize;
                    int bz = centerZ + dz * chunkSize;

                    long idx = ChunkUtil.indexChunkFromBlock(bx, bz);
                                        WorldChunk chunk = tryGetChunk(world, idx, allowLoad);

                    if (chunk == null) continue;

                    int baseX = chunk.getX() << 5;
                    int baseZ = chunk.getZ() << 5;

                                        int[] columnMaxY = buildColumnScanMaxYCache(chunk, maxY);
                                        BlockChunk blockChunk = getBlockChunkSafe(chunk);
                                        BlockSection lastSection = null;
                                        boolean sectionMayContainTarget = true;

                    for (int y = 1; y <= maxY; y++) {
                                                if (blockChunk != null) {
                                                        BlockSection section = null;
                                                        try {
                                                                section = ChunkAccess.getSectionAtBlockY(chunk, y);
                                                        } catch (Throwable ignored) {
                                                                section = null;
                                                        }
                                                        if (section != lastSection) {
                                                                lastSection = section;
                                                                sectionMayContainTarget = sectionMayContainAnyTarget(section, oreIds);
                                                        }
                                                        if (!sectionMayContainTarget) continue;
                                                }

                        for (int x = 0; x < 32; x++) {
                            int wx = baseX + x;
                                                        for (int z = 0; z < 32; z++) {
                                                                if (y > columnMaxY[(z << 5) | x]) continue;
                                int wz = baseZ + z;

                                int id;
                                try {
                                    id = ChunkAccess.getBlock(chunk, wx, y, wz);
                                } catch (Exception e) {
                                    continue;
                                }

                                                                // Unlike the other scanners, an ore here must also
                                                                // have three air neighbours. That check runs before
                                                                // the standing-spot search, so buried ore is
                                                                // rejected cheaply.
                                                                if (!isAny(id, oreIds) || !isOreExposedToAir(chunk, wx, y, wz, airId, 3)) continue;

                                                                // Uses the single-chunk variant, so every neighbour
                                                                // read goes through this chunk only.
                                                                int[] tp = findSafeTeleportAdjacent(chunk, wx, y, wz, airId);
                                                                if (tp == null) continue;

                                                                int ddx = tp[0] - centerX;
                                                                int ddz = tp[2] - centerZ;
                                int d2 = ddx * ddx + ddz * ddz;
                                if (d2 < bestDist2) {
                                    bestDist2 = d2;
                                                                        best = new Found(wx, y, wz, tp[0], tp[1], tp[2]);
                                }
                            }
                        }
                    }
                    // Same early exit as the budgeted scan: the first ring with any match ends the
                    // search.
                    if (best != null) {
                        foundThisRing = true;
                    }
                }
            }
            if (foundThisRing) {
                break;
            }
        }

        return best;
    }

    /**
     * Returns the chunk only if it is already in memory, via ChunkAccess.getLoadedChunk. A null
     * world gives null.
     */
    private static WorldChunk tryGetChunk(World world, long idx, boolean allowLoad) {
        if (world == null) return null;
        return ChunkAccess.getLoadedChunk(world, idx);
    }

    /**
     * Requests missing chunks around the centre and pins each one with addKeepLoaded once it
     * arrives. After all loads settle, the action or onError runs on the world thread, and the
     * pins are then always released.
     */
    private static void runAfterLoading(
            World world,
            int centerX,
            int centerZ,
            int radius,
            int limit,
            Runnable action,
            Consumer<Throwable> onError
    ) {
        List<CompletableFuture<Ref<ChunkStore>>> loads = new ArrayList<>();
        List<WorldChunk> retained = new ArrayList<>();
        int requested = 0;
        // Rings are capped at 16 whatever radius is passed. The label lets the request limit stop
        // all three loops at once.
        rings:
        for (int ring = 0; ring <= Math.min(radius, 16); ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    long index = ChunkUtil.indexChunkFromBlock(centerX + dx * 32, centerZ + dz * 32);
                    // Chunks already in memory are neither requested nor pinned, and they do not
                    // count toward the limit. With 1089 positions in 16 rings and a limit of 120,
                    // at most 120 loads are issued, nearest rings first.
                    if (ChunkAccess.getLoadedChunk(world, index) != null) continue;
                    if (requested >= limit) break rings;
                    requested++;
                    // The continuation runs on the world executor, so retained is only modified on
                    // the world thread. Each pin keeps its chunk in memory until the action has
                    // finished.
                    loads.add(ChunkAccess.loadChunk(world, index).thenApplyAsync(ref -> {
                        if (ref != null && ref.isValid()) {
                            WorldChunk chunk = world.getChunkStore().getStore().getComponent(ref, WorldChunk.getComponentType());
                            if (chunk != null) {
                                chunk.addKeepLoaded();
                                retained.add(chunk);
                            }
                        }
                        return ref;
                    }, world));
                }
            }
        }

        // allOf fails if any load failed, and onError then runs instead of the action. With
        // nothing to load, allOf is already complete and the action is simply queued on the world
        // executor.
        CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new)).handleAsync((ignored, error) -> {
            try {
                if (error == null) action.run();
                else onError.accept(error);
            } catch (Throwable failure) {
                // An exception thrown by the action is also passed to onError, so callers get one
                // report either way.
                onError.accept(failure);
            } finally {
                // Pins are released in finally, so a throwing action or error handler still lets
                // the chunks unload. Only chunks whose load actually completed are in retained.
                for (WorldChunk chunk : retained) {
                    chunk.removeKeepLoaded();
                }
            }
            return null;
        }, world);
    }

    /**
     * Sends a start message, then on the world thread samples zone and biome info at chunk centres
     * in rings around the player, skips the first next matches, loads the chunk of the hit, and
     * picks a surface spot there. Columns whose own info matches the query are preferred.
     */
    private void teleportToNearestBiome(
            CommandContext ctx,
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            Player playerEntity,
            World world,
            String biomeQuery,
            int radiusChunks,
            int maxY,
            int next
    ) {
        int r = Math.max(0, Math.min(radiusChunks, 512));
        // The lower bound is 5 here rather than execute's 1, so --maxY=1 arrives here as 5.
        int maxYCap = Math.max(5, Math.min(maxY, 310));
        int nextSkip = Math.max(0, Math.min(next, 9999));

        String biomeQueryL = (biomeQuery == null) ? "" : biomeQuery.trim().toLowerCase(Locale.ROOT);
        // Zone-style queries only change message wording. Matching is the same for every query.
        boolean zoneLike = biomeQueryL.startsWith("zone")
                || biomeQueryL.contains("zone_")
                || (biomeQueryL.contains("zone") && biomeQueryL.contains("tier"));

        if (zoneLike) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Searching zone map for '" + biomeQuery + "' within a " + r + "-block radius. Will load the target chunk for a safe teleport spot..."));
        } else {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Searching biome map for '" + biomeQuery + "' within a " + r + "-block radius. Will load the target chunk for a safe teleport spot..."));
        }

        world.execute(() -> {
            try {
                TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) {
                    ctx.sendMessage(Message.raw("[OreGenLibrary] Could not get TransformComponent."));
                    return;
                }

                Vector3d pos = tc.getPosition();
                int centerX = (int) pos.x;
                int centerZ = (int) pos.z;

                // Query the worldgen provider data.
                int[] found = findNearestBiomeByProvider(world, centerX, centerZ, r, biomeQuery, nextSkip);
                // found holds the X/Z of the matching sample, which is a chunk centre, or null
                // when no sample in range matched after skipping.
                if (found == null) {
                    if (zoneLike) {
                        ctx.sendMessage(Message.raw("[OreGenLibrary] Zone/Tier not found within " + r + "-block radius for '" + biomeQuery + "'. Tip: try Biome=Zone4 (any tier) or increase --radius."));
                        return;
                    }

                    ctx.sendMessage(Message.raw("[OreGenLibrary] Biome not found within " + r + "-block radius for '" + biomeQuery + "'. Tip: try a more general query like Biome=Desert (matches any biome containing 'Desert') or increase --radius."));
                    return;
                }

                int targetX = found[0];
                int targetZ = found[1];

                // Ensure the destination chunk is actually loaded (force-load allowed here), then pick a safe surface spot.
                long idx = ChunkUtil.indexChunkFromBlock(targetX, targetZ);
                ChunkAccess.loadChunk(world, idx).thenAcceptAsync(chunkRef -> {
                    // Ends without a message when the player has left or the loaded chunk
                    // reference is no longer valid.
                    if (!ref.isValid() || chunkRef == null || !chunkRef.isValid()) return;

                    WorldChunk chunk = world.getChunkStore().getStore().getComponent(chunkRef, WorldChunk.getComponentType());
                    if (chunk == null) return;

                    int airId = resolveAirId();
                    // Column search inside the target chunk. Null means no sampled column had a
                    // floor with three air blocks above it between Y 2 and maxY.
                    int[] tp = findSafeSurfaceSpotInChunkMatchingQuery(world, chunk, airId, maxYCap, biomeQuery);
                    // Without a column, the player is sent to height min(200, maxY) at the sample,
                    // the chunk centre, and no blocks there are checked.
                    if (tp == null) {
                        // Fallback: default point when no safe surface spot is found.
                        tp = new int[]{targetX, Math.min(200, maxYCap), targetZ};
                    }
                    // There is no +0.1 lift here, unlike the ore paths. Y is the first air block
                    // above the floor.
                    Vector3d tpVec = new Vector3d(tp[0] + 0.5, tp[1], tp[2] + 0.5);
                    sendClientTeleport(ctx, store, ref, playerEntity, tpVec, "Biome=" + biomeQuery);
                }, world).exceptionally(error -> {
                    ctx.sendMessage(Message.raw("[OreGenLibrary] Could not load biome destination: " + error.getMessage()));
                    return null;
                });
            } catch (Exception e) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Biome teleport failed: " + e));
            }
        });
    }

    /**
     * Loads the chunk holding X/Z and looks for a surface column near the requested point, then
     * among nine fixed columns. If both fail it uses min(200, maxY) at the chunk centre with no
     * block checks.
     */
    private void teleportToSafeSurfaceAtXZ(
            CommandContext ctx,
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            Player playerEntity,
            World world,
            int worldX,
            int worldZ,
            int maxY,
            String label
    ) {
        int maxYCap = Math.max(5, Math.min(maxY, 310));
        final String labelF = (label == null) ? "" : label;

        ctx.sendMessage(Message.raw("[OreGenLibrary] Teleporting to cached coordinate X=" + worldX + " Z=" + worldZ + " (safe surface)..."));

        world.execute(() -> {
            try {
                long idx = ChunkUtil.indexChunkFromBlock(worldX, worldZ);
                ChunkAccess.loadChunk(world, idx).thenAcceptAsync(chunkRef -> {
                    if (!ref.isValid() || chunkRef == null || !chunkRef.isValid()) return;

                    WorldChunk chunk = world.getChunkStore().getStore().getComponent(chunkRef, WorldChunk.getComponentType());
                    if (chunk == null) return;

                    int airId = resolveAirId();

                    // Try to place directly above the requested XZ first.
                    int baseX = chunk.getX() << 5;
                    int baseZ = chunk.getZ() << 5;
                    // The local offset within the 32-wide chunk is kept to 1..30. Block 70 in
                    // chunk 2 (origin 64) gives 6; block 64 gives 0, which becomes 1; block −1
                    // (origin −32) gives 31, which becomes 30.
                    int localX = worldX - baseX;
                    int localZ = worldZ - baseZ;
                    if (localX < 1) localX = 1;
                    if (localX > 30) localX = 30;
                    if (localZ < 1) localZ = 1;
                    if (localZ > 30) localZ = 30;

                    // The near-point search runs first, then findSafeSurfaceSpotInChunk tries its
                    // nine fixed columns.
                    int[] tp = findSafeSurfaceSpotNearLocal(chunk, airId, maxYCap, localX, localZ);
                    if (tp == null) {
                        tp = findSafeSurfaceSpotInChunk(chunk, airId, maxYCap);
                    }
                    if (tp == null) {
                        tp = new int[]{baseX + 16, Math.min(200, maxYCap), baseZ + 16};
                    }

                    Vector3d tpVec = new Vector3d(tp[0] + 0.5, tp[1], tp[2] + 0.5);
                    // A blank label is shown as "Coord" in the success message.
                    String lbl = labelF.isEmpty() ? "Coord" : labelF;
                    sendClientTeleport(ctx, store, ref, playerEntity, tpVec, lbl);
                }, world).exceptionally(error -> {
                    ctx.sendMessage(Message.raw("[OreGenLibrary] Could not load destination: " + error.getMessage()));
                    return null;
                });
            } catch (Exception e) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Direct surface teleport failed: " + e));
            }
        });
    }

    /**
     * Walks square rings up to 14 around the local column, staying within 1..30. In each column it
     * scans down from the top for the first block that is neither air nor a liquid and
     * has three air blocks above it. The result is the world position of the feet, one block above
     * that floor.
     */
    private static int[] findSafeSurfaceSpotNearLocal(WorldChunk chunk, int airId, int maxY, int localX, int localZ) {
        if (chunk == null) return null;
        int baseX = chunk.getX() << 5;
        int baseZ = chunk.getZ() << 5;

        int yTop = Math.max(5, Math.min(maxY, 310));
        int[] liquids = resolveLiquidIds();

        // Ring scan in-block (0..14) for a safe standing pocket.
        for (int r = 0; r <= 14; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int lx = localX + dx;
                    int lz = localZ + dz;
                    if (lx < 1 || lx > 30 || lz < 1 || lz > 30) continue;

                    for (int y = yTop; y >= 2; y--) {
                        int ground;
                        try {
                            ground = ChunkAccess.getBlock(chunk, lx, y, lz);
                        } catch (Exception ignored) {
                            continue;
                        }
                        if (isAir(ground, airId) || isLiquidId(ground, liquids)) continue;
                        if (!isAir(chunk, airId, lx, y + 1, lz)) continue;
                        if (!isAir(chunk, airId, lx, y + 2, lz)) continue;
                        if (!isAir(chunk, airId, lx, y + 3, lz)) continue;
                        return new int[]{baseX + lx, y + 1, baseZ + lz};
                    }
                }
            }
        }

        return null;
    }

    /**
     * Samples one point per chunk, the chunk centre at Y 100, in rings of growing distance.
     * Returns the first match left after skip matches have been passed over: with skip 1, the
     * first matching chunk is passed over and the second is returned.
     */
    private static int[] findNearestBiomeByProvider(World world, int centerX, int centerZ, int radiusChunks, String query, int skip) {
        int r = Math.max(0, Math.min(radiusChunks, 512));
        int centerChunkX = centerX >> 5;
        int centerChunkZ = centerZ >> 5;

        // Ring scan over chunks, sampling a single representative block per chunk.
        for (int ring = 0; ring <= r; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;

                    int chunkX = centerChunkX + dx;
                    int chunkZ = centerChunkZ + dz;
                    int sampleX = (chunkX << 5) + 16;
                    int sampleZ = (chunkZ << 5) + 16;

                    WorldgenIntrospection.ZoneBiomeInfo info = WorldgenIntrospection.tryGetZoneBiomeInfoAt(world, sampleX, 100, sampleZ);
                    if (!queryMatches(info, query)) continue;

                    if (skip <= 0) {
                        return new int[]{sampleX, sampleZ};
                    }
                    skip--;
                }
            }
        }

        return null;
    }

    /**
     * Wraps a bare biome name in a ZoneBiomeInfo with every other field null, so the same matching
     * rules apply to it.
     */
    private static boolean biomeMatches(String biomeName, String query) {
        WorldgenIntrospection.ZoneBiomeInfo fake = new WorldgenIntrospection.ZoneBiomeInfo(null, null, null, null, null, biomeName);
        return queryMatches(fake, query);
    }

    /**
     * Samples at Y 100, like the ring scan in findNearestBiomeByProvider.
     */
    private static String getBiomeNameAt(World world, int blockX, int blockZ) {
        return WorldgenIntrospection.tryGetBiomeNameAt(world, blockX, 100, blockZ);
    }

    /**
     * Looks first for one of several fixed names taking (int, int), then for any public (int, int)
     * method whose lowercased name contains "biome" or "zone". Whatever matches first is returned,
     * without checking its return type.
     */
    private static Method findBiomeMethod(Class<?> worldClass) {
        // We want a method of shape (int,int) -> something that resembles a biome/zone identifier.
        String[] candidateNames = new String[]{"getBiomeNameAt", "getBiomeTypeAt", "getBiomeAt", "getBiome", "getZoneAt", "getZoneNameAt"};
        for (String name : candidateNames) {
            try {
                Method m = worldClass.getMethod(name, int.class, int.class);
                m.setAccessible(true);
                return m;
            } catch (Exception ignored) {
            }
        }

        // Fallback: scan methods for (int,int) and name hints
        try {
            for (Method m : worldClass.getMethods()) {
                if (m.getParameterCount() != 2) continue;
                Class<?>[] ps = m.getParameterTypes();
                if (ps[0] != int.class || ps[1] != int.class) continue;
                String n = m.getName().toLowerCase(Locale.ROOT);
                if (n.contains("biome") || n.contains("zone")) {
                    m.setAccessible(true);
                    return m;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Looks for locate-style methods whose first four parameters are (String, int, int, int).
     * Four-parameter forms receive type, X, Z and radius; longer ones also receive skip. A result
     * is accepted as an int array of at least 3 elements or as an object with public int fields x,
     * y and z. An exception during invoke abandons the remaining overloads of that name and moves
     * to the next name.
     */
    private static int[] tryLocateStructure(World world, String type, int centerX, int centerZ, int radiusChunks, int skip) {
        if (world == null) return null;
        String[] names = new String[]{"locate", "locateStructure", "locateFeature", "findNearestStructure", "findNearestFeature"};
        for (String name : names) {
            try {
                for (Method m : world.getClass().getMethods()) {
                    if (!m.getName().equals(name)) continue;
                    Class<?>[] ps = m.getParameterTypes();
                    if (ps.length < 4) continue;
                    if (ps[0] != String.class || ps[1] != int.class || ps[2] != int.class || ps[3] != int.class) continue;

                    Object out;
                    if (ps.length == 4) {
                        out = m.invoke(world, type, centerX, centerZ, radiusChunks);
                    } else {
                        out = m.invoke(world, type, centerX, centerZ, radiusChunks, skip);
                    }
                    if (out == null) continue;
                    // An int array result is cut down to its first three elements.
                    if (out instanceof int[] arr && arr.length >= 3) return new int[]{arr[0], arr[1], arr[2]};

                    try {
                        // Common patterns: returns a Vector3i-like object
                        Field fx = out.getClass().getField("x");
                        Field fy = out.getClass().getField("y");
                        Field fz = out.getClass().getField("z");
                        return new int[]{fx.getInt(out), fy.getInt(out), fz.getInt(out)};
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Matches a query against zone and biome info in four steps: zone and tier numbers, exact
     * names, all underscore segments, then one generic token. Query spaces become underscores and
     * case is ignored, so "Desert Rocky" is tried as "desert_rocky".
     */
    private static boolean queryMatches(WorldgenIntrospection.ZoneBiomeInfo info, String query) {
        if (info == null) return false;
        if (query == null) return false;
        String q = query.trim();
        if (q.isEmpty()) return false;

        // Canonicalize query
        String ql = q.toLowerCase(Locale.ROOT);
        ql = ql.trim();
        ql = ql.replace(' ', '_');

        String biome = (info.biomeName == null) ? "" : info.biomeName.trim().toLowerCase(Locale.ROOT);
        String zone = (info.zoneName == null) ? "" : info.zoneName.trim().toLowerCase(Locale.ROOT);
        String discovery = (info.zoneDiscoveryKey == null) ? "" : info.zoneDiscoveryKey.trim().toLowerCase(Locale.ROOT);
        // normalizeCategoryKey derives a category from the discovery key. It is only ever compared
        // for exact equality with the query or its generic token.
        String category = ResolvedOre.normalizeCategoryKey(info.zoneDiscoveryKey);

        // 1) Zone/tier exact match first (supports zone1_tier1 / zone1-tier1 / "Zone 1 Tier 1")
        if (ql.contains("zone") && ql.contains("tier")) {
            // Numbers decide zone and tier matches, so "Zone 1 Tier 2", "zone1_tier2" and
            // "zone_1_tier_2" all ask for zone 1, tier 2. The info's zone id is preferred, then
            // numbers parsed from the discovery key, then from the zone name.
            Integer wantZone = extractZoneNumber(ql);
            Integer wantTier = extractTierNumber(ql);
            if (wantZone != null && wantTier != null) {
                Integer haveZone = (info.zoneId != null) ? info.zoneId : extractZoneNumber(discovery);
                Integer haveTier = extractTierNumber(discovery);
                if (haveTier == null) haveTier = extractTierNumber(zone);
                if (haveZone == null) haveZone = extractZoneNumber(zone);

                // Both numbers must be known and both must match. A query naming only a zone never
                // passes this step.
                if (haveZone != null && haveTier != null && haveZone.intValue() == wantZone.intValue() && haveTier.intValue() == wantTier.intValue()) {
                    return true;
                }
            }
        }

        // 2) Exact match against any known name field
        if (!biome.isEmpty() && biome.equals(ql)) return true;
        if (!zone.isEmpty() && zone.equals(ql)) return true;
        if (!discovery.isEmpty() && discovery.equals(ql)) return true;
        if (category != null && !category.isBlank() && category.equals(ql)) return true;

        // 3) Token matching (all segments must be present)
        if (ql.indexOf('_') >= 0) {
            // With an underscore, the query is a list of segments that must all appear in one
            // name: "desert_rocky" matches "desert_rocky_2" but not "desert_1". Step 4 never runs
            // for these queries.
            String[] toks = ql.split("_");
            if (nameHasAllSegments(biome, toks)) return true;
            if (nameHasAllSegments(zone, toks)) return true;
            if (nameHasAllSegments(discovery, toks)) return true;
            return false;
        }

        // 4) Generic token fallback (type-like inputs such as "desert" or families: Desert/Forest/Plains/Mountain/...)
        String tok = normalizeGenericBiomeToken(ql);
        // Single-word queries match whole segments only: "desert" matches "desert_rocky" but not
        // "desert1_rocky", because "desert1" is a different segment.
        if (tok.isBlank()) tok = ql;
        if (category != null && !category.isBlank() && category.equals(tok)) return true;
        if (nameHasSegment(biome, tok)) return true;
        if (nameHasSegment(zone, tok)) return true;
        if (nameHasSegment(discovery, tok)) return true;
        return false;
    }

    /**
     * Finds "zone", optional underscores and then digits anywhere in the lowercased text:
     * "zone_12" gives 12, "Zone 3 Tier 1" gives 3, and "zone" without digits gives null. Digits
     * too long for an int also give null.
     */
    private static Integer extractZoneNumber(String s) {
        if (s == null) return null;
        String sl = s.trim().toLowerCase(Locale.ROOT);
        if (sl.isBlank()) return null;
        sl = sl.replace(' ', '_');

        // zone1 / zone_1
        Matcher m = Pattern.compile("zone[_]*([0-9]+)").matcher(sl);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group(1));
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same parsing with "tier", so "zone1_tier4" gives 4.
     */
    private static Integer extractTierNumber(String s) {
        if (s == null) return null;
        String sl = s.trim().toLowerCase(Locale.ROOT);
        if (sl.isBlank()) return null;
        sl = sl.replace(' ', '_');

        Matcher m = Pattern.compile("tier[_]*([0-9]+)").matcher(sl);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group(1));
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * True when the whole name equals the token or any underscore-separated piece does. Blank
     * inputs give false.
     */
    private static boolean nameHasSegment(String nameLower, String tokenLower) {
        if (nameLower == null || nameLower.isBlank() || tokenLower == null || tokenLower.isBlank()) return false;
        if (nameLower.equals(tokenLower)) return true;
        String[] segs = nameLower.split("_");
        for (String s : segs) {
            if (s == null || s.isBlank()) continue;
            if (s.equals(tokenLower)) return true;
        }
        return false;
    }

    /**
     * Every non-blank token must be a segment of the same name. Blank tokens from doubled
     * underscores are ignored, so "desert__rocky" behaves like "desert_rocky".
     */
    private static boolean nameHasAllSegments(String nameLower, String[] tokensLower) {
        if (nameLower == null || nameLower.isBlank() || tokensLower == null || tokensLower.length == 0) return false;
        for (String t : tokensLower) {
            if (t == null) continue;
            String tt = t.trim();
            if (tt.isEmpty()) continue;
            if (!nameHasSegment(nameLower, tt)) return false;
        }
        return true;
    }

    /**
     * Reduces a single-word query to a family token. Text containing an underscore returns empty,
     * so the caller keeps the original query. One misspelling is corrected, and the plurals below
     * become singular, so "mountains" matches a "mountain" segment.
     */
    private static String normalizeGenericBiomeToken(String raw) {
        if (raw == null) return "";
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isBlank()) return "";

        // If caller already specified an underscore, treat it as a precise segment key.
        if (s.indexOf('_') >= 0) return "";

        Matcher m = Pattern.compile("([a-z]+)\\\\s*$").matcher(s);
        if (m.find()) {
            s = m.group(1);
        }

        // Common misspelling.
        if (s.equals("tempreate")) s = "temperate";

        // Accept plural forms for these main families
        switch (s) {
            case "mountains":
                return "mountain";
            case "forests":
                return "forest";
            case "lakes":
                return "lake";
            case "beaches":
                return "beach";
            case "trenches":
                return "trench";
            default:
                return s;
        }
    }

    /**
     * Collects the indexes of the water and lava block names present in the asset map. Only
     * positive indexes are kept, so missing names just shorten the list.
     */
    private static int[] resolveLiquidIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        String[] keys = new String[]{
                "Water", "Water_Still", "Water_Flowing",
                "Lava", "Lava_Still", "Lava_Flowing"
        };

        for (String k : keys) {
            try {
                int id = BlockType.getAssetMap().getIndex(k);
                if (id > 0) ids.add(id);
            } catch (Throwable ignored) {
            }
        }

        int[] out = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) out[i] = ids.get(i);
        return out;
    }

    /**
     * Linear membership test. A null list means nothing counts as liquid.
     */
    private static boolean isLiquidId(int id, int[] liquids) {
        if (liquids == null) return false;
        for (int v : liquids) {
            if (v == id) return true;
        }
        return false;
    }

    /**
     * Samples a 15 × 15 grid of columns spaced 2 blocks apart around the chunk centre, in rings
     * outward from it, and accepts only columns whose own zone or biome info matches the query.
     * That is 1 + 8 + 16 + … + 56 = 225 columns in all.
     */
    private static int[] findSafeSurfaceSpotInChunkMatchingQuery(World world, WorldChunk chunk, int airId, int maxY, String query) {
        if (chunk == null) return null;
        int baseX = chunk.getX() << 5;
        int baseZ = chunk.getZ() << 5;
        int yTop = Math.max(5, Math.min(maxY, 310));

        int[] liquids = resolveLiquidIds();

        for (int r = 0; r <= 14; r += 2) {
            for (int dx = -r; dx <= r; dx += 2) {
                for (int dz = -r; dz <= r; dz += 2) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;

                    int lx = 16 + dx;
                    int lz = 16 + dz;
                    // With centre 16 and offsets of at most 14, the columns stay within 2..30,
                    // inside the same 1..30 window as the other surface scans.
                    if (lx < 1 || lx > 30 || lz < 1 || lz > 30) continue;

                    int wx = baseX + lx;
                    int wz = baseZ + lz;
                    WorldgenIntrospection.ZoneBiomeInfo info = WorldgenIntrospection.tryGetZoneBiomeInfoAt(world, wx, 100, wz);
                    if (!queryMatches(info, query)) continue;

                    for (int y = yTop; y >= 2; y--) {
                        int ground;
                        try {
                            ground = ChunkAccess.getBlock(chunk, lx, y, lz);
                        } catch (Exception ignored) {
                            continue;
                        }
                        if (isAir(ground, airId) || isLiquidId(ground, liquids)) continue;
                        if (!isAir(chunk, airId, lx, y + 1, lz)) continue;
                        if (!isAir(chunk, airId, lx, y + 2, lz)) continue;
                        if (!isAir(chunk, airId, lx, y + 3, lz)) continue;
                        return new int[]{wx, y + 1, wz};
                    }
                }
            }
        }

        // Fallback: if we can't confirm the query, return the old safe-surface logic but exclude liquids.
        int[] tp = findSafeSurfaceSpotInChunk(chunk, airId, maxY);
        // The unfiltered search can land on water or lava, so its floor is read again, and a
        // liquid floor gives null. The caller then uses its fixed fallback point.
        if (tp != null) {
            try {
                int lx = tp[0] - baseX;
                int lz = tp[2] - baseZ;
                int ground = ChunkAccess.getBlock(chunk, lx, tp[1] - 1, lz);
                if (isLiquidId(ground, liquids)) return null;
            } catch (Throwable ignored) {
            }
        }
        return tp;
    }

    /**
     * Tries nine columns, the centre first and then points 8 blocks away. In each it scans down
     * from the top for the first non-air block with three air blocks above it. Liquids are not
     * excluded here.
     */
    private static int[] findSafeSurfaceSpotInChunk(WorldChunk chunk, int airId, int maxY) {
        if (chunk == null) return null;
        int baseX = chunk.getX() << 5;
        int baseZ = chunk.getZ() << 5;
        // sample a few points around the center for variety
        final int[][] samples = new int[][]{
                {16, 16}, {8, 16}, {24, 16}, {16, 8}, {16, 24},
                {8, 8}, {24, 24}, {8, 24}, {24, 8}
        };

        int yTop = Math.max(5, Math.min(maxY, 310));
        for (int[] s : samples) {
            int lx = s[0];
            int lz = s[1];

            // Find a surface block by scanning down from yTop
            for (int y = yTop; y >= 2; y--) {
                int b;
                try {
                    b = ChunkAccess.getBlock(chunk, lx, y, lz);
                } catch (Exception ignored) {
                    continue;
                }
                if (isAir(b, airId)) continue;

                // Standing spot: y+1 through y+3 need air
                if (!isAir(chunk, airId, lx, y + 1, lz)) continue;
                if (!isAir(chunk, airId, lx, y + 2, lz)) continue;
                if (!isAir(chunk, airId, lx, y + 3, lz)) continue;

                return new int[]{baseX + lx, y + 1, baseZ + lz};
            }
        }
        return null;
    }

    /**
     * Fetches the components again at send time, then reports success with truncated coordinates,
     * or the exception text on failure.
     */
    private static void sendClientTeleport(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, Player playerEntity, Vector3d tpVec, String label) {
        try {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Teleport failed (no TransformComponent)."));
                return;
            }
            Player pe = store.getComponent(ref, Player.getComponentType());
            if (pe == null) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Player entity is not available."));
                return;
            }
            if (!queuePlayerTeleport(pe, tpVec)) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Teleport failed (player is no longer available)."));
                return;
            }
            ctx.sendMessage(Message.raw("[OreGenLibrary] Teleported to " + label + " at [" + (int) tpVec.x + "," + (int) tpVec.y + "," + (int) tpVec.z + "]"));
        } catch (Exception e) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Teleport failed: " + e));
        }
    }

    /**
     * Teleport the player by putting a Teleport component on the entity.
     * Prefer this over mutating TransformComponent directly.
     */
    private static boolean queuePlayerTeleport(Player pe, Vector3d position) {
        // The move is requested by adding a Teleport component built from the target position and
        // the player's current rotation, so the view direction is kept. False means the entity
        // reference is invalid or has no transform.
        if (pe == null || position == null) return false;
        Ref<EntityStore> ref = pe.getReference();
        if (ref == null || !ref.isValid()) return false;

        TransformComponent transform = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return false;

        Teleport teleport = new Teleport(position, transform.getRotation());
        ref.getStore().putComponent(ref, Teleport.getComponentType(), teleport);
        return true;
    }

    /**
     * Accepts an optional "base:" prefix in any case, then either an Ore_<Family>… key or a bare
     * family name, and returns the canonical family from BASE_ORE_FAMILIES. "base:copper" gives
     * "Copper", "ore_iron_stone" gives "Iron", and "Glowrift" gives null.
     */
    private static String parseBaseFamily(String oreArg) {
        if (oreArg == null) return null;
        String s = oreArg.trim();
        if (s.isEmpty()) return null;

        if (s.regionMatches(true, 0, "base:", 0, 5)) {
            s = s.substring(5).trim();
        }

        // If caller passed Ore_<Family>_..., extract family.
        Matcher m = ORE_PREFIX_FAMILY.matcher(s);
        if (m.matches()) {
            String fam = m.group(1);
            for (String f : BASE_ORE_FAMILIES) {
                if (f.equalsIgnoreCase(fam)) return f;
            }
        }

        for (String f : BASE_ORE_FAMILIES) {
            if (f.equalsIgnoreCase(s)) return f;
        }

        return null;
    }

    /**
     * Three sources in order: Ore_ assets from the named pack, the runtime's ids for an ore
     * definition, then Ore_ assets from any pack. Within each source the query candidates are
     * tried in order, and the first non-empty answer wins.
     */
    private static int[] resolveCustomOrAssetOreBlockIds(OreGenRuntime rt, String oreFamilyKey, String orePackKey) {
        // When a pack key is provided, resolve the ore block ids directly from that pack's entries in the asset map.

        List<String> candidates = buildOreQueryCandidates(oreFamilyKey);
        if (candidates.isEmpty()) return null;

        // 1) If pack selected, find matching Ore_* in that pack's asset map.
        if (orePackKey != null && !orePackKey.isBlank()) {
            for (String c : candidates) {
                int[] ids = resolveAssetOreBlockIds(c, orePackKey);
                if (ids != null && ids.length > 0) return ids;
            }
        }

        // 2) Global runtime cache for "aggregated/global" ore id (works for non-pack-scoped ores).
        if (rt != null) {
            for (String c : candidates) {
                int[] ids = rt.getOreBlockIdsForOreDef(c);
                if (ids != null && ids.length > 0) return ids;
            }
        }

        // 3) Last resort: scan all Ore_* asset keys for a matching family (any pack).
        for (String c : candidates) {
            int[] ids = resolveAnyAssetOreBlockIds(c);
            if (ids != null && ids.length > 0) return ids;
        }

        return null;
    }

    /**
     * Candidate spellings in insertion order without duplicates: "Glowrift" gives [Glowrift,
     * Ore_Glowrift], "Ore_Law" gives [Ore_Law, Law], and "ore_law" gives [ore_law, law, Ore_law].
     */
    private static List<String> buildOreQueryCandidates(String raw) {
        if (raw == null) return List.of();
        String s0 = raw.trim();
        if (s0.isEmpty()) return List.of();

        LinkedHashSet<String> out = new LinkedHashSet<>();
        out.add(s0);

        String stripped = stripOrePrefix(s0);
        if (!stripped.isBlank()) {
            out.add(stripped);
            out.add("Ore_" + stripped);
        }

        if (!s0.regionMatches(true, 0, "ore_", 0, 4)) out.add("Ore_" + s0);

        return new ArrayList<>(out);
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

    private static String canonicalMemoryFamilyKey(String familyKey) {
        // Canonical memory family is the family without Ore_ prefix:
        // - "Ore_Law" -> "Law"
        // - "Ore_Glowrift" -> "Glowrift"
        // - "Law" -> "Law"
        String s = stripOrePrefix(familyKey);
        if (!s.isBlank()) return s;
        return (familyKey == null) ? "" : familyKey.trim();
    }

    private static String canonicalMemoryOreKey(String oreKey) {
        // Canonical memory key stores ONE location per true (family + pack) tuple.
        // Examples:
        // - "Ore_Law||Ore_Glowrift" -> "Law||Ore_Glowrift"
        // - "Ore_Law" -> "Law"
        // - "Law||Ore_Glowrift" -> "Law||Ore_Glowrift"
        if (oreKey == null) return "";
        String k = sanitizeOreInput(oreKey);
        if (k.isEmpty()) return "";

        String orePackKey = null;
        String oreFamilyKey = k;
        if (k.contains("||")) {
            String[] parts = k.split("\\Q||\\E", 2);
            if (parts.length >= 1) oreFamilyKey = (parts[0] == null) ? "" : parts[0].trim();
            if (parts.length >= 2) orePackKey = (parts[1] == null) ? null : parts[1].trim();
        }

        String fam = canonicalMemoryFamilyKey(oreFamilyKey);
        if (fam.isBlank()) fam = (oreFamilyKey == null) ? "" : oreFamilyKey.trim();
        if (fam.isBlank()) return "";

        if (orePackKey != null && !orePackKey.isBlank()) {
            return fam + "||" + orePackKey;
        }
        return fam;
    }

    /**
     * Strips pairs of matching outer quotes repeatedly, then any unmatched quote left on either
     * edge. "\"'Iron'\"" gives Iron, "\"Iron" gives Iron, and a string made only of quotes gives
     * an empty result.
     */
    private static String sanitizeOreInput(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // Remove matched wrapping quotes.
        while (s.length() >= 2) {
            boolean quoted = (s.startsWith("\"") && s.endsWith("\""))
                || (s.startsWith("'") && s.endsWith("'"));
            if (!quoted) break;
            s = s.substring(1, s.length() - 1).trim();
        }

        // Remove any lingering quote chars on either edge.
        while (!s.isEmpty() && (s.startsWith("\"") || s.startsWith("'"))) s = s.substring(1).trim();
        while (!s.isEmpty() && (s.endsWith("\"") || s.endsWith("'"))) s = s.substring(0, s.length() - 1).trim();

        return s;
    }

    /**
     * Scans every Ore_ asset key whose normalized family equals the query's and whose asset pack
     * equals packKey exactly, collecting positive indexes. Results, including empty ones, are
     * cached per family and pack.
     */
    private static int[] resolveAssetOreBlockIds(String familyQuery, String packKey) {
        if (familyQuery == null || familyQuery.isBlank()) return null;
        if (packKey == null || packKey.isBlank()) return null;

        String famNorm = normalizeOreFamilyKey(familyQuery);
        String cacheKey = famNorm + "||" + packKey;
        int[] cached = ASSET_ORE_ID_CACHE.get(cacheKey);
        // A cached empty array means no match and is returned as null, the same as a fresh miss.
        if (cached != null) return cached.length == 0 ? null : cached;

        ArrayList<Integer> ids = new ArrayList<>();
        try {
            var am = BlockType.getAssetMap();
            Map<String, BlockType> map = (am != null) ? am.getAssetMap() : null;
            if (map != null) {
                for (Object kObj : map.keySet()) {
                    if (kObj == null) continue;
                    String key = String.valueOf(kObj);
                    if (!key.startsWith("Ore_")) continue;

                    String fam = parseFamilyFromOreBlockKey(key);
                    if (fam == null || fam.isBlank()) continue;
                    String famCandidate = normalizeOreFamilyKey(fam);
                    if (!famCandidate.equals(famNorm)) continue;

                    // Pack check
                    String pk = null;
                    try {
                        // The pack is requested with the key object and, if that throws, with its
                        // string form. A null pack becomes an empty string, which never equals the
                        // non-blank packKey.
                        pk = am.getAssetPack((String) kObj);
                    } catch (Throwable ignored) {
                        try {
                            pk = am.getAssetPack(key);
                        } catch (Throwable ignored2) {
                        }
                    }
                    if (pk == null) pk = "";
                    if (!pk.equals(packKey)) continue;

                    int idx;
                    try {
                        idx = am.getIndex((String) kObj);
                    } catch (Throwable ignored) {
                        try {
                            idx = am.getIndex(key);
                        } catch (Throwable ignored2) {
                            continue;
                        }
                    }
                    if (idx > 0) ids.add(idx);
                }
            }
        } catch (Throwable ignored) {
        }

        if (ids.isEmpty()) {
            ASSET_ORE_ID_CACHE.put(cacheKey, new int[0]);
            return null;
        }

        int[] out = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) out[i] = ids.get(i);
        ASSET_ORE_ID_CACHE.put(cacheKey, out);
        return out;
    }

    /**
     * Works like resolveAssetOreBlockIds without the pack check or the cache. Every call rescans
     * the asset map, and the result may combine ores of the same family from several packs.
     */
    private static int[] resolveAnyAssetOreBlockIds(String familyQuery) {
        if (familyQuery == null || familyQuery.isBlank()) return null;
        String famNorm = normalizeOreFamilyKey(familyQuery);

        ArrayList<Integer> ids = new ArrayList<>();
        try {
            var am = BlockType.getAssetMap();
            Map<String, BlockType> map = (am != null) ? am.getAssetMap() : null;
            if (map != null) {
                for (Object kObj : map.keySet()) {
                    if (kObj == null) continue;
                    String key = String.valueOf(kObj);
                    if (!key.startsWith("Ore_")) continue;

                    String fam = parseFamilyFromOreBlockKey(key);
                    if (fam == null || fam.isBlank()) continue;
                    String famCandidate = normalizeOreFamilyKey(fam);
                    if (!famCandidate.equals(famNorm)) continue;

                    int idx;
                    try {
                        idx = am.getIndex((String) kObj);
                    } catch (Throwable ignored) {
                        try {
                            idx = am.getIndex(key);
                        } catch (Throwable ignored2) {
                            continue;
                        }
                    }
                    if (idx > 0) ids.add(idx);
                }
            }
        } catch (Throwable ignored) {
        }

        if (ids.isEmpty()) return null;
        int[] out = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) out[i] = ids.get(i);
        return out;
    }

    /**
     * Treats the last underscore segment as the host rock and everything before it as the family.
     * "Ore_Copper_Stone" gives "Copper", "Ore_Deep_Iron_Basalt" gives "Deep_Iron", and
     * "Ore_Glowrift" gives "Glowrift". Empty inner segments are skipped, so "Ore__Stone" gives "".
     */
    private static String parseFamilyFromOreBlockKey(String key) {
        if (key == null) return null;
        if (!key.startsWith("Ore_")) return null;
        String rest = key.substring(4);
        if (rest.isBlank()) return null;

        String[] parts = rest.split("_");
        if (parts.length == 0) return null;
        if (parts.length == 1) return parts[0];

        // Heuristic: assume last segment is a host suffix; family is everything before it.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            if (parts[i] == null || parts[i].isBlank()) continue;
            if (sb.length() > 0) sb.append("_");
            sb.append(parts[i]);
        }
        String fam = sb.toString().trim();
        return fam.isBlank() ? parts[0] : fam;
    }

    /**
     * Builds the comparison form of a family: spaces become underscores, one leading "ore_" in any
     * case is removed, and the result is lowercased, so "Ore_Deep Iron" gives "deep_iron".
     */
    private static String normalizeOreFamilyKey(String familyKey) {
        if (familyKey == null) return "";
        String s = familyKey.trim().replace(' ', '_');
        if (s.regionMatches(true, 0, "ore_", 0, 4)) {
            s = s.substring(4);
        }
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Looks up Ore_<Family>_<Host> for each host suffix and keeps the positive indexes. A family
     * with none of these blocks gives null.
     */
    private static int[] resolveBaseOreBlockIds(String family) {
        if (family == null || family.isBlank()) return null;

        List<Integer> ids = new ArrayList<>();
        for (String host : BASE_ORE_HOST_SUFFIXES) {
            String key = "Ore_" + family + "_" + host;
            int idx;
            try {
                idx = BlockType.getAssetMap().getIndex(key);
            } catch (Exception ignored) {
                continue;
            }
            if (idx > 0) ids.add(idx);
        }

        if (ids.isEmpty()) return null;
        int[] out = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) out[i] = ids.get(i);
        return out;
    }

    /**
     * Same lookup as tryGetChunk but without a load flag. A null world gives null.
     */
    private static WorldChunk tryGetLoadedChunk(World world, long idx) {
        if (world == null) return null;
        return ChunkAccess.getLoadedChunk(world, idx);
    }
}
