/*
 * Points a held compass item at the nearest block of a chosen ore within 32 blocks. A secondary
 * use steps the player through the available ore targets. A ticking system handles players whose
 * active hotbar item is the compass: it rescans the loaded chunks around them and swaps the held
 * item for the variant whose needle state shows a heading, Above or Below. Both paths share
 * per-player state in a concurrent map keyed by UUID, and that entry is removed on disconnect. An
 * adminOnly flag, read once from a properties file at registration, can restrict both crafting and
 * use.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.OreGenLibraryPlugin;
import com.dranenix.model.OreConfig;
import com.dranenix.model.OreDefinition;
import com.dranenix.model.VeinReplaceRule;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

public final class ProspectorCompass extends SimpleInstantInteraction {

    private static final String ITEM = "OreGenLibrary_ProspectorsCompass";
    private static final String PERMISSION = "oregenlibrary.prospect.admin";
    /**
     * Used as the half-size of the scanned box and as the radius of the sphere a hit must lie in.
     */
    private static final int RANGE = 32;
    private static final List<String> VANILLA_ORES =
            List.of("Copper", "Iron", "Gold", "Cobalt", "Thorium", "Silver", "Adamantite", "Mithril", "Onyxium");
    private static final List<String> HOSTS =
            List.of("Stone", "Basalt", "Sandstone", "Shale", "Slate", "Volcanic", "Magma");
    /**
     * The needle has sixteen direction states, named Heading0 through Heading15.
     */
    private static final int HEADINGS = 16;
    /**
     * Each player's needle is redrawn at most every 125 ms, so up to eight times a second.
     */
    private static final long FRAME_INTERVAL_NANOS = 125_000_000L;
    /**
     * A full block scan is repeated every three seconds, or sooner when the world or config object
     * changes.
     */
    private static final long SURVEY_INTERVAL_NANOS = 3_000_000_000L;
    /**
     * The interaction and the ticking system both create entries here lazily with computeIfAbsent;
     * the disconnect listener is the only place entries are removed.
     */
    private static final Map<UUID, SurveyState> SURVEYS = new ConcurrentHashMap<>();
    /**
     * Written only in register and read from event, interaction and tick code, so it is volatile.
     */
    private static volatile boolean adminOnly;

    /**
     * Mutable per-player state with no locking. The nextFrame and nextSurvey fields hold
     * System.nanoTime deadlines, where 0 means due now.
     */
    private static final class SurveyState {
        String target;
        long nextFrame;
        long nextSurvey;
        /**
         * Compared by reference, so any new config instance forces a rescan even if its contents
         * are equal.
         */
        OreConfig surveyedConfig;
        World surveyedWorld;
        /**
         * When null, the needle returns to the plain compass item.
         */
        OreHit hit;
    }

    /**
     * Absolute block coordinates of the nearest matching block found by survey.
     */
    private record OreHit(int x, int y, int z) { }

    public static void register(OreGenLibraryPlugin plugin) {
        // Relative path, resolved against the server's working directory.
        Path file = Path.of("mods", "oregenlibrary-data", "oregenlibrary-prospecting.properties");
        Properties prospecting = new Properties();
        try {
            Files.createDirectories(file.getParent());
            try {
                // CREATE_NEW writes the default file only when none exists, so an existing file is
                // never overwritten.
                Files.writeString(file, """
                        # true restricts crafting and use to operators or players with
                        # oregenlibrary.prospect.admin. Restart after changing this file.
                        adminOnly=false
                        """, StandardOpenOption.CREATE_NEW);
            } catch (FileAlreadyExistsException ignored) { }
            try (BufferedReader reader = Files.newBufferedReader(file)) {
                prospecting.load(reader);
            }
        } catch (IOException | IllegalArgumentException e) {
            // On failure the properties stay empty, so adminOnly falls back to false below.
            plugin.getLogger().atWarning().log("Could not read compass settings from %s: %s", file, e.getMessage());
        }
        // parseBoolean treats any value other than a case-insensitive "true" as false.
        adminOnly = Boolean.parseBoolean(prospecting.getProperty("adminOnly", "false").trim());
        // Registers this interaction under "OreGenLibrary_Prospect" so item configs can name it;
        // adminOnly is already set before any system is registered.
        plugin.getCodecRegistry(Interaction.CODEC).register("OreGenLibrary_Prospect", ProspectorCompass.class, CODEC);
        plugin.getEntityStoreRegistry().registerSystem(new CraftRestriction());
        plugin.getEntityStoreRegistry().registerSystem(new CompassTracking(plugin));
        plugin.getEventRegistry().registerGlobal(
                PlayerDisconnectEvent.class, event -> SURVEYS.remove(event.getPlayerRef().getUuid()));
    }

    private static boolean canUse(PlayerRef player) {
        return !adminOnly || player.hasPermission(PERMISSION);
    }

    /**
     * Cancels the pre-craft event for the compass recipe when adminOnly is on and the crafter
     * lacks the permission.
     */
    private static final class CraftRestriction extends EntityEventSystem<EntityStore, CraftRecipeEvent.Pre> {

        private CraftRestriction() {
            super(CraftRecipeEvent.Pre.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return PlayerRef.getComponentType();
        }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                           CommandBuffer<EntityStore> buffer, CraftRecipeEvent.Pre event) {
            // Events that are already cancelled are skipped, so the player is not sent a message
            // twice.
            if (!adminOnly || event.isCancelled()) {
                return;
            }
            MaterialQuantity output = event.getCraftedRecipe().getPrimaryOutput();
            // Only the recipe's primary output is checked; a recipe with no primary output is let
            // through.
            if (output == null || !ITEM.equals(output.getItemId())) {
                return;
            }
            PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
            if (canUse(player)) {
                return;
            }
            event.setCancelled(true);
            tell(player, "Compass crafting is restricted to admins.");
        }
    }

    @Override
    protected void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldown) {
        // Only the secondary use cycles targets; every other interaction type does nothing.
        if (type != InteractionType.Secondary) {
            return;
        }

        Ref<EntityStore> entity = context.getEntity();
        CommandBuffer<EntityStore> buffer = context.getCommandBuffer();
        if (entity == null || !entity.isValid() || buffer == null) {
            return;
        }
        PlayerRef player = buffer.getComponent(entity, PlayerRef.getComponentType());
        OreGenLibraryPlugin plugin = OreGenLibraryPlugin.getInstance();
        if (player == null || plugin == null || !isCompass(context.getHeldItem())) {
            return;
        }
        if (!canUse(player)) {
            tell(player, "Compass use is restricted to admins.");
            return;
        }
        // In a blacklisted world the use is silently ignored and the selected target stays as it
        // was.
        if (plugin.isWorldBlacklisted(entity.getStore().getExternalData().getWorld())) {
            return;
        }

        SurveyState state = SURVEYS.computeIfAbsent(player.getUuid(), ignored -> new SurveyState());
        NavigableMap<String, Set<String>> targets = targets(plugin.getLastConfigUnsafe());
        // Each use steps to the next target; after the last one it falls back to any ore.
        state.target = state.target == null
                ? targets.navigableKeySet().stream().findFirst().orElse(null)
                : targets.higherKey(state.target);
        // Forgets the previous target's location so the needle does not keep pointing at it.
        state.hit = null;
        tell(player, "Target: " + (state.target == null ? "Any prospectable ore" : state.target));
        // Zero deadlines let the next tick survey for the new target and redraw straight away
        // instead of waiting out the survey and frame intervals.
        state.nextSurvey = 0L;
        state.nextFrame = 0L;
    }

    private static boolean isCompass(ItemStack stack) {
        if (ItemStack.isEmpty(stack)) {
            return false;
        }
        // Accepts the base item id, and also any item id that the compass asset maps to one of its
        // states, such as a needle variant.
        if (ITEM.equals(stack.getItemId())) {
            return true;
        }
        Item compass = Item.getAssetMap().getAsset(ITEM);
        return compass != null && compass.getStateForItem(stack.getItemId()) != null;
    }

    private static final class CompassTracking extends EntityTickingSystem<EntityStore> {

        private final OreGenLibraryPlugin plugin;

        private CompassTracking(OreGenLibraryPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public Query<EntityStore> getQuery() {
            // Only players with a hotbar, position and head rotation are ticked.
            return Query.and(PlayerRef.getComponentType(), InventoryComponent.Hotbar.getComponentType(),
                    TransformComponent.getComponentType(), HeadRotation.getComponentType());
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                         CommandBuffer<EntityStore> buffer) {
            InventoryComponent.Hotbar hotbar = chunk.getComponent(index, InventoryComponent.Hotbar.getComponentType());
            ItemStack stack = hotbar.getActiveItem();
            // Only the active slot is watched, so a compass elsewhere in the hotbar keeps whatever
            // needle state it last had.
            if (!isCompass(stack)) {
                return;
            }

            PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
            SurveyState state = SURVEYS.computeIfAbsent(player.getUuid(), ignored -> new SurveyState());
            long now = System.nanoTime();
            // The deadline is checked by subtracting, which stays correct if nanoTime wraps; a
            // zero value always counts as due.
            if (state.nextFrame != 0L && now - state.nextFrame < 0L) {
                return;
            }
            // The next frame is scheduled before any work, so an early return below still
            // throttles.
            state.nextFrame = now + FRAME_INTERVAL_NANOS;

            World world = store.getExternalData().getWorld();
            OreConfig config = plugin.getLastConfigUnsafe();
            Vector3d position = chunk.getComponent(index, TransformComponent.getComponentType()).getPosition();
            // Permission and blacklist are checked on every frame, so losing access clears the hit
            // and resets the needle.
            if (canUse(player) && !plugin.isWorldBlacklisted(world)) {
                // Resurvey when the interval has passed or the world or config changed.
                if (state.nextSurvey == 0L || now - state.nextSurvey >= 0L
                        || state.surveyedWorld != world || state.surveyedConfig != config) {
                    // An unknown or removed target resolves to an empty id set, and survey then
                    // returns null.
                    state.hit = survey(world, position, targetIds(config, state.target));
                    state.nextSurvey = now + SURVEY_INTERVAL_NANOS;
                }
            } else {
                state.hit = null;
            }
            // World and config are recorded even when no scan ran, so regaining access does not
            // trigger a scan by itself.
            state.surveyedWorld = world;
            state.surveyedConfig = config;

            Item compass = Item.getAssetMap().getAsset(ITEM);
            if (compass == null) {
                // Without the compass asset, needle states cannot be mapped to item ids.
                return;
            }
            float yaw = chunk.getComponent(index, HeadRotation.getComponentType()).getRotation().yaw();
            // The current state is passed in so the needle's turn rate can be limited.
            String frame = needleState(position, yaw, state.hit, compass.getStateForItem(stack.getItemId()));
            String desired = frame == null ? ITEM : compass.getItemIdForState(frame);
            // A state with no item id, or one that matches what is already held, leaves the slot
            // unchanged.
            if (desired != null && !desired.equals(stack.getItemId())) {
                // Rebuilds the stack with the same quantity, durability, quality and metadata;
                // only the item id changes.
                ItemStack updated = new ItemStack(desired, stack.getQuantity(), stack.getDurability(),
                        stack.getMaxDurability(), stack.getQualityIndex(), stack.getMetadata());
                hotbar.getInventory().replaceItemStackInSlot((short) hotbar.getActiveSlot(), stack, updated);
            }
        }
    }

    /**
     * Returns the needle state name for a hit, or null for the plain item when there is nothing in
     * range or the ore is effectively at the player.
     */
    private static String needleState(Vector3d position, float yaw, OreHit hit, String current) {
        if (hit == null) {
            return null;
        }
        // Adding 0.5 aims at the centre of the block rather than its corner.
        double dx = hit.x + 0.5 - position.x;
        double dy = hit.y + 0.5 - position.y;
        double dz = hit.z + 0.5 - position.z;
        double horizontal = Math.hypot(dx, dz);
        // Anything farther than 33 blocks in straight-line distance is ignored, for example dx 30,
        // dy 10, dz 10, whose squared length of 1100 is more than 1089.
        if (horizontal * horizontal + dy * dy > (double) (RANGE + 1) * (RANGE + 1)) {
            return null;
        }
        // The target counts as steep when the vertical gap exceeds both 2 and 1.35 times the
        // horizontal one. With a horizontal distance of 4, dy 6 gives Above because 6 is more than
        // 5.4, while dy 5 falls through to a heading.
        if (Math.abs(dy) > Math.max(2.0, horizontal * 1.35)) {
            return dy > 0.0 ? "Above" : "Below";
        }
        // The target is nearly straight above or below but within two blocks vertically, so no
        // direction is shown.
        if (horizontal < 0.5) {
            return null;
        }

        // Direction to the ore relative to the player's yaw, in sixteen sectors; the needle
        // turns at most two sectors per frame.
        double heading = (Rotation3f.lookAt(dx, 0.0, dz).yaw() - yaw) * HEADINGS / (Math.PI * 2.0);
        int next = Math.floorMod((int) Math.round(heading), HEADINGS);
        if (current != null && current.startsWith("Heading")) {
            int old = Integer.parseInt(current.substring("Heading".length()));
            // The wrapped difference lies in -8 to 7. From old 15 to next 1, delta is
            // floorMod(-6,16) minus 8, which is 2, so the needle reaches 1. From old 0 to next 8,
            // delta is -8, clamped to -2, so the needle moves to 14.
            int delta = Math.floorMod(next - old + HEADINGS / 2, HEADINGS) - HEADINGS / 2;
            next = Math.floorMod(old + Math.clamp(delta, -2, 2), HEADINGS);
        }
        return "Heading" + next;
    }

    /**
     * Resolves a target's block names to block asset indices, or those of every target when
     * selected is null. Names that are missing or unknown assets are dropped.
     */
    private static Set<Integer> targetIds(OreConfig config, String selected) {
        Set<Integer> ids = new HashSet<>();
        BlockTypeAssetMap<String, BlockType> assets = BlockType.getAssetMap();
        for (Map.Entry<String, Set<String>> target : targets(config).entrySet()) {
            if (selected != null && !selected.equalsIgnoreCase(target.getKey())) {
                continue;
            }
            for (String block : target.getValue()) {
                BlockType asset = assets.getAsset(block);
                if (asset != null && !asset.isUnknown()) {
                    ids.add(assets.getIndex(block));
                }
            }
        }
        return ids;
    }

    /**
     * Maps each target label to its block names. The defaults give nine vanilla ores across seven
     * hosts, such as Ore_Iron_Basalt. Config ores then merge into labels by id, ignoring case.
     */
    private static NavigableMap<String, Set<String>> targets(OreConfig config) {
        NavigableMap<String, Set<String>> targets =
                new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String ore : VANILLA_ORES) {
            Set<String> blocks = new HashSet<>();
            for (String host : HOSTS) {
                blocks.add("Ore_" + ore + "_" + host);
            }
            targets.put(ore, blocks);
        }
        if (config == null) {
            return targets;
        }

        // This set ignores case, so a hidden name removes a target block even when the case
        // differs.
        Set<String> hidden = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (OreDefinition ore : config.getOres()) {
            Set<String> blocks = OreSnapshot.blocks(ore);
            if (ore.isProspectable()) {
                targets.computeIfAbsent(ore.getId(), ignored -> new HashSet<>()).addAll(blocks);
            } else {
                hidden.addAll(blocks);
            }
        }
        // Blocks of non-prospectable ores and replacements are removed from every target.
        for (VeinReplaceRule rule : config.getVeinReplaces()) {
            if (!rule.isEnabled()) {
                continue;
            }
            if (rule.isProspectable()) {
                // A rule with a blank name is labelled by the block it places.
                String label = rule.getName().isBlank() ? rule.getReplaceWith() : rule.getName();
                targets.computeIfAbsent(label, ignored -> new HashSet<>()).add(rule.getReplaceWith());
            } else {
                hidden.add(rule.getReplaceWith());
            }
        }
        for (Set<String> blocks : targets.values()) {
            blocks.removeIf(hidden::contains);
        }
        // Targets left with no blocks are dropped, so target cycling skips them.
        targets.values().removeIf(Set::isEmpty);
        return targets;
    }

    private static OreHit survey(World world, Vector3d position, Set<Integer> blockOres) {
        OreHit found = null;
        // Starts at 1025 so only blocks with a squared distance of at most 1024, within the
        // 32-block sphere, can win.
        int best = RANGE * RANGE + 1;
        int px = (int) Math.floor(position.x);
        int py = (int) Math.floor(position.y);
        int pz = (int) Math.floor(position.z);
        // Vertical scanning is clamped to world heights 0 to 319. At py -40 the window is 0 to -8,
        // and the method returns early.
        int bottom = Math.max(0, py - RANGE);
        int top = Math.min(319, py + RANGE);
        if (blockOres.isEmpty() || bottom > top) {
            return null;
        }

        // Chunk columns and sections are 32 blocks wide, and the arithmetic shift floors negative
        // coordinates. For px 10, cx runs from -22>>5 = -1 to 42>>5 = 1.
        for (int cx = (px - RANGE) >> 5; cx <= (px + RANGE) >> 5; cx++) {
            for (int cz = (pz - RANGE) >> 5; cz <= (pz + RANGE) >> 5; cz++) {
                // Only chunks that are already loaded are scanned; unloaded ones are skipped
                // rather than loaded.
                WorldChunk chunk = ChunkAccess.getLoadedChunk(world, ChunkUtil.indexChunk(cx, cz));
                if (chunk == null) {
                    continue;
                }
                for (int sy = bottom >> 5; sy <= top >> 5; sy++) {
                    BlockSection section = ChunkAccess.getSectionAtBlockY(chunk, sy << 5);
                    if (section == null || section.isSolidAir()) {
                        continue;
                    }
                    boolean hasOre = false;
                    // Checks the section's value set for any target id first, so sections without
                    // one skip the per-block loop.
                    for (int id : section.values()) {
                        if (blockOres.contains(id)) {
                            hasOre = true;
                            break;
                        }
                    }
                    if (!hasOre) {
                        continue;
                    }
                    // The y range is limited to both the section's 32 layers and the vertical
                    // window.
                    for (int y = Math.max(bottom, sy << 5); y <= Math.min(top, (sy << 5) + 31); y++) {
                        int dy = y - py;
                        for (int z = 0; z < 32; z++) {
                            int dz = (cz << 5) + z - pz;
                            int yz = dy * dy + dz * dz;
                            // If dy² plus dz² is already no closer than the best hit, no x in this
                            // row can improve on it.
                            if (yz >= best) {
                                continue;
                            }
                            for (int x = 0; x < 32; x++) {
                                int dx = (cx << 5) + x - px;
                                int distance = yz + dx * dx;
                                // The strict comparison keeps the earliest block found when
                                // distances tie; y & 31 gives the layer within the section.
                                if (distance < best && blockOres.contains(section.get(x, y & 31, z))) {
                                    best = distance;
                                    found = new OreHit((cx << 5) + x, y, (cz << 5) + z);
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    private static void tell(PlayerRef player, String message) {
        // Every player message carries the same compass prefix.
        player.sendMessage(Message.raw("[Prospector's Compass] " + message));
    }

    /**
     * No extra fields are declared; the codec extends SimpleInstantInteraction's and builds new
     * instances for the registration in register.
     */
    public static final BuilderCodec<ProspectorCompass> CODEC = BuilderCodec.builder(
            ProspectorCompass.class, ProspectorCompass::new, SimpleInstantInteraction.CODEC).build();
}
