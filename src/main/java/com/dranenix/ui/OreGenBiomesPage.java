/*
 * Builds and drives a paged in-game UI page that lists biome names, or Zone/Tier pairs, and turns
 * a row click into a teleport command for the owning player. build renders the whole page from the
 * fields: it picks a source list (every configured biome, biomes sampled around the player, or one
 * Zone/Tier row), filters it by the active tab, orders it, slices out 30 rows and binds one action
 * string to each button. handleDataEvent reads that action back from the event's JSON, changes the
 * selection or dirty flags, and then rebuilds or runs a command. Sampling results are cached in
 * fields and only recomputed when a dirty flag is set or the player's chunk changes.
 */
package com.dranenix.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.runtime.WorldgenIntrospection;
import com.dranenix.util.PermissionsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.joml.Vector3d;

public final class OreGenBiomesPage
extends CustomUIPage {
    /**
     * Rows per page; build uses it in its paging math and fills the selectors #Row0 to #Row29, so
     * the two must agree.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * JSON key under which every bound button sends its action string; handleDataEvent reads the
     * same key back through JsonTiny.
     */
    private static final String KEY_ACTION = "OGL_Action";
    /**
     * Radius and grid step of the configured-biome probe, in chunks; with these values each axis
     * has 129 samples (from -512 to 512 in steps of 8), giving 16641 lookups per probe.
     */
    private static final int CONFIGURED_PROBE_RADIUS_CHUNKS = 512;
    private static final int CONFIGURED_PROBE_STEP_CHUNKS = 8;
    /**
     * Player this page belongs to; it is checked for teleport permission and is the sender of
     * every command the page runs.
     */
    private final PlayerRef owner;
    private int pageIndex;
    private Mode mode;
    private View view;
    private Cat category;
    /**
     * Zone stays within 1..4 and tier within 1..8 when set from events; build also caps the tier
     * at the selected zone's maximum.
     */
    private int selectedZone = 1;
    private int selectedTier = 1;
    /**
     * Set whenever zone tier limits must be recomputed; ensureZoneTierInfo clears it after one
     * pass.
     */
    private boolean zoneTierInfoDirty = true;
    /**
     * Highest tier per zone number 1..4, rebuilt by ensureZoneTierInfo; every zone starts at 5 and
     * only configured keys with a higher tier raise it.
     */
    private final HashMap<Integer, Integer> zoneMaxTier = new HashMap<>();
    /**
     * Radius in chunks for the known-biome scan, always clamped to 0..512; 0 samples only the
     * player's own chunk.
     */
    private int knownRadiusChunks;
    /**
     * Forces the next known scan to ignore its cache; getKnownBiomes clears it once it rescans.
     */
    private boolean forceRefresh;
    /**
     * Last known scan result, shared between the biome and zone scans and tagged by knownCacheView
     * so one is never returned for the other.
     */
    private List<String> knownCache;
    private View knownCacheView;
    /**
     * Radius and center chunk the cached list was built for; a change in any of them makes the
     * cache stale.
     */
    private int cacheRadius;
    private int cacheCenterChunkX;
    private int cacheCenterChunkZ;
    /**
     * Forces ensureConfiguredProbe to resample even if the player has not left the chunk it last
     * probed from.
     */
    private boolean configuredProbeDirty = true;
    private int configuredProbeCenterChunkX;
    private int configuredProbeCenterChunkZ;
    /**
     * Nearest probed coordinate per biome from the latest probe, keyed by trimmed lowercase name;
     * cleared at the start of each probe.
     */
    private final HashMap<String, ProbeCoord> configuredNearby = new HashMap<>();
    /**
     * Closest coordinate ever seen per biome; never cleared, so a biome found by an earlier probe
     * still offers a "last known" teleport after the player moves away.
     */
    private final HashMap<String, ProbeCoord> lastKnown = new HashMap<>();
    /**
     * Same two maps as above but keyed by the zone display key from zoneDisplayKey.
     */
    private final HashMap<String, ProbeCoord> configuredNearbyZones = new HashMap<>();
    private final HashMap<String, ProbeCoord> lastKnownZones = new HashMap<>();

    /**
     * Starts on the biome view, the ALL tab and page 0 with every cache marked stale; a null mode
     * falls back to CONFIGURED and the radius is clamped, so 1000 becomes 512 and -4 becomes 0.
     */
    public OreGenBiomesPage(PlayerRef playerRef, CustomPageLifetime lifetime, Mode mode, int initialRadiusChunks) {
        super(playerRef, lifetime);
        this.owner = playerRef;
        this.pageIndex = 0;
        this.mode = mode != null ? mode : Mode.CONFIGURED;
        this.view = View.BIOMES;
        this.category = Cat.ALL;
        this.knownRadiusChunks = Math.max(0, Math.min(512, initialRadiusChunks));
        this.forceRefresh = true;
    }

    /**
     * Reuses an open page with new inputs: a null mode keeps the current one, the radius is
     * clamped as in the constructor, every cache is marked stale and the list returns to page 0
     * before rebuilding.
     */
    public void setModeAndInputs(Mode mode, int radiusChunks) {
        this.mode = mode != null ? mode : this.mode;
        this.knownRadiusChunks = Math.max(0, Math.min(512, radiusChunks));
        this.forceRefresh = true;
        this.configuredProbeDirty = true;
        this.zoneTierInfoDirty = true;
        this.pageIndex = 0;
        // Rebuild failures are swallowed here and in every event branch, so a bad refresh leaves
        // the page as it was instead of ending the call with an exception.
        try {
            this.rebuild();
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * Appends the page layout, binds every static button to its action string, then fills title,
     * rows, footer and tab labels from the current fields. Row TP buttons are bound here per
     * render, so their payload always reflects the list as drawn. Data loading happens inside this
     * method, so a render may trigger a full probe or scan.
     */
    public void build(Ref<EntityStore> playerRef, UICommandBuilder ui, UIEventBuilder events, Store<EntityStore> store) {
        ui.append("Pages/OreGenLibrary_BiomesPage.ui");
        OreGenBiomesPage.bind(events, "#TopModeBiomes", "view:biomes");
        OreGenBiomesPage.bind(events, "#TopModeZones", "view:zones");
        OreGenBiomesPage.bind(events, "#TabAll", "tab:all");
        OreGenBiomesPage.bind(events, "#TabDesert", "tab:desert");
        OreGenBiomesPage.bind(events, "#TabPlains", "tab:plains");
        OreGenBiomesPage.bind(events, "#TabForest", "tab:forest");
        OreGenBiomesPage.bind(events, "#TabMountain", "tab:mountain");
        OreGenBiomesPage.bind(events, "#TabLake", "tab:lake");
        OreGenBiomesPage.bind(events, "#TabBeach", "tab:beach");
        OreGenBiomesPage.bind(events, "#TabWastes", "tab:wastes");
        OreGenBiomesPage.bind(events, "#TabCanyon", "tab:canyon");
        OreGenBiomesPage.bind(events, "#TabPlateau", "tab:plateau");
        OreGenBiomesPage.bind(events, "#TabCaldera", "tab:caldera");
        OreGenBiomesPage.bind(events, "#TabCliffs", "tab:cliffs");
        OreGenBiomesPage.bind(events, "#TabCavern", "tab:cavern");
        OreGenBiomesPage.bind(events, "#TabReef", "tab:reef");
        OreGenBiomesPage.bind(events, "#TabCoral", "tab:coral");
        OreGenBiomesPage.bind(events, "#TabCold", "tab:cold");
        OreGenBiomesPage.bind(events, "#TabGlacier", "tab:glacier");
        OreGenBiomesPage.bind(events, "#TabJungle", "tab:jungle");
        OreGenBiomesPage.bind(events, "#TabSwamp", "tab:swamp");
        OreGenBiomesPage.bind(events, "#TabTundra", "tab:tundra");
        OreGenBiomesPage.bind(events, "#TabIsland", "tab:island");
        OreGenBiomesPage.bind(events, "#TabOcean", "tab:ocean");
        OreGenBiomesPage.bind(events, "#TabRiver", "tab:river");
        OreGenBiomesPage.bind(events, "#TabRocks", "tab:rocks");
        OreGenBiomesPage.bind(events, "#TabGrass", "tab:grass");
        OreGenBiomesPage.bind(events, "#TabSavannah", "tab:savannah");
        OreGenBiomesPage.bind(events, "#TabScrub", "tab:scrub");
        OreGenBiomesPage.bind(events, "#TabShore", "tab:shore");
        OreGenBiomesPage.bind(events, "#TabShallow", "tab:shallow");
        OreGenBiomesPage.bind(events, "#TabPillars", "tab:pillars");
        OreGenBiomesPage.bind(events, "#TabTemperate", "tab:temperate");
        OreGenBiomesPage.bind(events, "#TabTropical", "tab:tropical");
        OreGenBiomesPage.bind(events, "#TabTrench", "tab:trench");
        OreGenBiomesPage.bind(events, "#TabVolcano", "tab:volcano");
        OreGenBiomesPage.bind(events, "#TabCustom", "tab:custom");
        OreGenBiomesPage.bind(events, "#Rad16", "radius:16");
        OreGenBiomesPage.bind(events, "#Rad32", "radius:32");
        OreGenBiomesPage.bind(events, "#Rad64", "radius:64");
        OreGenBiomesPage.bind(events, "#Rad128", "radius:128");
        OreGenBiomesPage.bind(events, "#Rad256", "radius:256");
        OreGenBiomesPage.bind(events, "#Rad512", "radius:512");
        OreGenBiomesPage.bind(events, "#RefreshBtn", "refresh");
        OreGenBiomesPage.bind(events, "#PrevPage", "page:prev");
        OreGenBiomesPage.bind(events, "#NextPage", "page:next");
        OreGenBiomesPage.bind(events, "#Zone1Btn", "zone:1");
        OreGenBiomesPage.bind(events, "#Zone2Btn", "zone:2");
        OreGenBiomesPage.bind(events, "#Zone3Btn", "zone:3");
        OreGenBiomesPage.bind(events, "#Zone4Btn", "zone:4");
        OreGenBiomesPage.bind(events, "#Tier1Btn", "tier:1");
        OreGenBiomesPage.bind(events, "#Tier2Btn", "tier:2");
        OreGenBiomesPage.bind(events, "#Tier3Btn", "tier:3");
        OreGenBiomesPage.bind(events, "#Tier4Btn", "tier:4");
        OreGenBiomesPage.bind(events, "#Tier5Btn", "tier:5");
        OreGenBiomesPage.bind(events, "#Tier6Btn", "tier:6");
        OreGenBiomesPage.bind(events, "#Tier7Btn", "tier:7");
        OreGenBiomesPage.bind(events, "#Tier8Btn", "tier:8");
        // Mode decides whether the radius bar shows; view decides between the category sidebar and
        // the zone/tier bar.
        boolean isKnown = this.mode == Mode.KNOWN;
        boolean isZones = this.view == View.ZONES;
        ui.set("#RadiusBar.Visible", isKnown);
        ui.set("#Sidebar.Visible", !isZones);
        ui.set("#ZoneTierBar.Visible", isZones);
        // The footer depends on both mode and view; in the zones view the text is the same for
        // either mode.
        String footer = isKnown ? (isZones ? "Tip: Select Zone 1-4, then Tier 1..max and press TP. This uses /cog tp --Biome=ZoneX_TierY and will find a safe surface spot." : "Tip: Probed list is cached. Use Refresh after moving far. /cog listbiomes shows all configured biomes.") : (isZones ? "Tip: Select Zone 1-4, then Tier 1..max and press TP. This uses /cog tp --Biome=ZoneX_TierY and will find a safe surface spot." : "Tip: On open/Refresh, OreGenLibrary probes a sampled grid in a 512-chunk radius and caches a representative coordinate per biome. TP is enabled when found nearby; if not found but previously seen, you\u2019ll get \"TP to last known\". Refresh after moving far.");
        List<String> filtered;
        World world = null;
        // The world is only taken from the store's external data when that is an EntityStore with
        // a world; otherwise world stays null, the configured list is empty and zone limits stay
        // at their default of 5.
        try {
            EntityStore es;
            Object ext;
            if (store != null && (ext = store.getExternalData()) instanceof EntityStore && (es = (EntityStore)ext).getWorld() != null) {
                world = es.getWorld();
            }
        }
        catch (Throwable ignored) {
        }
        // Default tier limit when zone data is missing; the result is clamped to 1..8 because only
        // eight tier buttons exist.
        int zonesMaxTierForSelected = 5;
        if (isZones) {
            this.ensureZoneTierInfo(world);
            zonesMaxTierForSelected = this.zoneMaxTier.getOrDefault(this.selectedZone, 5);
            if (zonesMaxTierForSelected < 1) {
                zonesMaxTierForSelected = 1;
            }
            if (zonesMaxTierForSelected > 8) {
                zonesMaxTierForSelected = 8;
            }
            if (this.selectedTier < 1) {
                this.selectedTier = 1;
            }
            if (this.selectedTier > zonesMaxTierForSelected) {
                this.selectedTier = zonesMaxTierForSelected;
            }
            // Tier buttons above the zone's limit are hidden; for a limit of 6, buttons 7 and 8
            // disappear.
            for (int t = 1; t <= 8; ++t) {
                try {
                    ui.set("#Tier" + t + "Btn.Visible", t <= zonesMaxTierForSelected);
                }
                catch (Throwable ignored) {}
            }
            // The zones view always shows exactly one row, naming the current Zone/Tier pair, so
            // its paging always reads page 1 of 1.
            String zoneTierLabel = "Zone" + this.selectedZone + " Tier" + this.selectedTier;
            filtered = new ArrayList<String>();
            filtered.add(zoneTierLabel);
            String listTitle = "Zones \u2014 Zone " + this.selectedZone + " (Tier 1-" + zonesMaxTierForSelected + ")";
            ui.set("#PageTitle.Text", listTitle);
            this.pageIndex = 0;
        } else {
            // Known mode scans around the player; configured mode lists every configured biome, or
            // nothing when no world was found.
            List<String> names = isKnown ? this.getKnownBiomes(world, store, playerRef) : (world == null ? List.of() : WorldgenIntrospection.getConfiguredBiomeNamesSorted(world));
            filtered = this.applyFilters(names);
            // Configured rows are ordered by probe result (nearby, then last known, then not
            // found); known rows are purely alphabetical, ignoring case.
            if (!isKnown) {
                this.ensureConfiguredProbe(world, store, playerRef);
                this.sortConfiguredFirst(filtered, this.configuredNearby, this.lastKnown);
            } else {
                filtered.sort(String.CASE_INSENSITIVE_ORDER);
            }
            String listTitle = isKnown ? "Known/Probed Biomes Near You (" + filtered.size() + ") \u2014 radius=" + this.knownRadiusChunks : "Configured Biomes (" + filtered.size() + ")";
            if (this.category != Cat.ALL) {
                listTitle = listTitle + " \u2014 tab: " + this.category.name().toLowerCase(Locale.ROOT);
            }
            ui.set("#PageTitle.Text", listTitle);
        }
        int total = filtered.size();
        // Ceiling division with a floor of one page: 61 names give (61+29)/30 = 3 pages, and 0
        // names still give 1 page so the label never reads "Page 1 / 0".
        int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        // pageIndex is clamped here rather than in the event handler, so "page:next" may overshoot
        // and is pulled back to the last page on render.
        if (this.pageIndex < 0) {
            this.pageIndex = 0;
        }
        if (this.pageIndex > pages - 1) {
            this.pageIndex = pages - 1;
        }
        // Slice for the current page: page index 2 of 61 names gives from 60 and to 61, so only
        // row 0 is filled and rows 1 to 29 are hidden.
        int from = this.pageIndex * PAGE_SIZE;
        int to = Math.min(total, from + PAGE_SIZE);
        // Checked once per render; without it every row shows only the disabled TP button, and
        // handleDataEvent checks again before any command runs.
        boolean canTp = PermissionsUtil.hasAny(this.owner, "dtapgaming.oregenlibrary.command.customoregen.tp", "dranenix.cog.tp");
        ui.set("#PageInfo.Text", "Page " + (this.pageIndex + 1) + " / " + pages + "   (" + total + ")");
        // All 30 row slots are visited so rows beyond the slice are hidden, which clears rows left
        // from a longer earlier list.
        for (int i = 0; i < PAGE_SIZE; ++i) {
            String rowSel = "#Row" + i;
            String nameSel = "#RowName" + i;
            String tpSel = "#RowTp" + i;
            String tpDisSel = "#RowTpDisabled" + i;
            int idx = from + i;
            if (idx < to) {
                String b = filtered.get(idx);
                ui.set(rowSel + ".Visible", true);
                ui.set(nameSel + ".Text", b);
                String tpLastSel = "#RowTpLast" + i;
                // Zone rows send OGL_ZONETP with an underscore query such as Zone2_Tier3, unlike
                // the space-separated label shown in the row.
                if (isZones) {
                    if (!canTp) {
                        ui.set(tpSel + ".Visible", false);
                        ui.set(tpLastSel + ".Visible", false);
                        ui.set(tpDisSel + ".Visible", true);
                        continue;
                    }
                    ui.set(tpSel + ".Visible", true);
                    ui.set(tpLastSel + ".Visible", false);
                    ui.set(tpDisSel + ".Visible", false);
                    String query = "Zone" + this.selectedZone + "_Tier" + this.selectedTier;
                    events.addEventBinding(CustomUIEventBindingType.Activating, tpSel, EventData.of(KEY_ACTION, "OGL_ZONETP:" + query), false);
                    continue;
                }
                if (!canTp) {
                    ui.set(tpSel + ".Visible", false);
                    ui.set(tpLastSel + ".Visible", false);
                    ui.set(tpDisSel + ".Visible", true);
                    continue;
                }
                // In configured mode the row shows one of three buttons: TP when the latest probe
                // found the biome, TP-to-last when only an earlier probe did, otherwise the
                // disabled button.
                if (!isKnown) {
                    String key = b.trim().toLowerCase(Locale.ROOT);
                    ProbeCoord pc = this.configuredNearby.get(key);
                    ProbeCoord lk = this.lastKnown.get(key);
                    boolean hasCurrent = pc != null;
                    boolean hasLast = !hasCurrent && lk != null;
                    ui.set(tpSel + ".Visible", hasCurrent);
                    ui.set(tpLastSel + ".Visible", hasLast);
                    ui.set(tpDisSel + ".Visible", !hasCurrent && !hasLast);
                    if (hasCurrent) {
                        events.addEventBinding(CustomUIEventBindingType.Activating, tpSel, EventData.of(KEY_ACTION, "OGL_TP:" + b), false);
                        continue;
                    }
                    if (!hasLast) continue;
                    events.addEventBinding(CustomUIEventBindingType.Activating, tpLastSel, EventData.of(KEY_ACTION, "OGL_TPLAST:" + b), false);
                    continue;
                }
                // In known mode the biome was just seen within the scan radius, so TP is always
                // offered and handled as a nearby biome search.
                ui.set(tpSel + ".Visible", true);
                ui.set(tpLastSel + ".Visible", false);
                ui.set(tpDisSel + ".Visible", false);
                events.addEventBinding(CustomUIEventBindingType.Activating, tpSel, EventData.of(KEY_ACTION, "OGL_TPNEAR:" + b), false);
                continue;
            }
            ui.set(rowSel + ".Visible", false);
        }
        ui.set("#FooterText.Text", footer);
        // Tab labels are rewritten on every render so only the active tab carries the bracket
        // marker.
        try {
            OreGenBiomesPage.setTabText(ui, "#TopModeBiomes", "Biomes", this.view == View.BIOMES);
            OreGenBiomesPage.setTabText(ui, "#TopModeZones", "Zones", this.view == View.ZONES);
            if (this.view == View.ZONES) {
                OreGenBiomesPage.setTabText(ui, "#Zone1Btn", "1", this.selectedZone == 1);
                OreGenBiomesPage.setTabText(ui, "#Zone2Btn", "2", this.selectedZone == 2);
                OreGenBiomesPage.setTabText(ui, "#Zone3Btn", "3", this.selectedZone == 3);
                OreGenBiomesPage.setTabText(ui, "#Zone4Btn", "4", this.selectedZone == 4);
                int mt = this.zoneMaxTier.getOrDefault(this.selectedZone, 5);
                if (mt < 1) {
                    mt = 1;
                }
                if (mt > 8) {
                    mt = 8;
                }
                // Only tiers up to the limit get the marker; hidden buttons above it still get
                // their plain number so their text stays consistent.
                for (int t = 1; t <= 8; ++t) {
                    String sel = "#Tier" + t + "Btn";
                    if (t <= mt) {
                        OreGenBiomesPage.setTabText(ui, sel, String.valueOf(t), this.selectedTier == t);
                        continue;
                    }
                    try {
                        ui.set(sel + ".Text", String.valueOf(t));
                    }
                    catch (Throwable ignored) {
                    }
                }
            }
            OreGenBiomesPage.setTabText(ui, "#TabAll", "All", this.category == Cat.ALL);
            OreGenBiomesPage.setTabText(ui, "#TabDesert", "Desert", this.category == Cat.DESERT);
            OreGenBiomesPage.setTabText(ui, "#TabPlains", "Plains", this.category == Cat.PLAINS);
            OreGenBiomesPage.setTabText(ui, "#TabForest", "Forest", this.category == Cat.FOREST);
            OreGenBiomesPage.setTabText(ui, "#TabMountain", "Mountain", this.category == Cat.MOUNTAIN);
            OreGenBiomesPage.setTabText(ui, "#TabLake", "Lake", this.category == Cat.LAKE);
            OreGenBiomesPage.setTabText(ui, "#TabBeach", "Beach", this.category == Cat.BEACH);
            OreGenBiomesPage.setTabText(ui, "#TabWastes", "Wastes", this.category == Cat.WASTES);
            OreGenBiomesPage.setTabText(ui, "#TabCanyon", "Canyon", this.category == Cat.CANYON);
            OreGenBiomesPage.setTabText(ui, "#TabPlateau", "Plateau", this.category == Cat.PLATEAU);
            OreGenBiomesPage.setTabText(ui, "#TabCaldera", "Caldera", this.category == Cat.CALDERA);
            OreGenBiomesPage.setTabText(ui, "#TabCliffs", "Cliffs", this.category == Cat.CLIFFS);
            OreGenBiomesPage.setTabText(ui, "#TabCavern", "Cavern", this.category == Cat.CAVERN);
            OreGenBiomesPage.setTabText(ui, "#TabReef", "Reef", this.category == Cat.REEF);
            OreGenBiomesPage.setTabText(ui, "#TabCoral", "Coral", this.category == Cat.CORAL);
            OreGenBiomesPage.setTabText(ui, "#TabCold", "Cold", this.category == Cat.COLD);
            OreGenBiomesPage.setTabText(ui, "#TabGlacier", "Glacier", this.category == Cat.GLACIER);
            OreGenBiomesPage.setTabText(ui, "#TabJungle", "Jungle", this.category == Cat.JUNGLE);
            OreGenBiomesPage.setTabText(ui, "#TabSwamp", "Swamp", this.category == Cat.SWAMP);
            OreGenBiomesPage.setTabText(ui, "#TabTundra", "Tundra", this.category == Cat.TUNDRA);
            OreGenBiomesPage.setTabText(ui, "#TabIsland", "Island", this.category == Cat.ISLAND);
            OreGenBiomesPage.setTabText(ui, "#TabOcean", "Ocean", this.category == Cat.OCEAN);
            OreGenBiomesPage.setTabText(ui, "#TabRiver", "River", this.category == Cat.RIVER);
            OreGenBiomesPage.setTabText(ui, "#TabRocks", "Rocks", this.category == Cat.ROCKS);
            OreGenBiomesPage.setTabText(ui, "#TabGrass", "Grass", this.category == Cat.GRASS);
            OreGenBiomesPage.setTabText(ui, "#TabSavannah", "Savannah", this.category == Cat.SAVANNAH);
            OreGenBiomesPage.setTabText(ui, "#TabScrub", "Scrub", this.category == Cat.SCRUB);
            OreGenBiomesPage.setTabText(ui, "#TabShore", "Shore", this.category == Cat.SHORE);
            OreGenBiomesPage.setTabText(ui, "#TabShallow", "Shallow", this.category == Cat.SHALLOW);
            OreGenBiomesPage.setTabText(ui, "#TabPillars", "Pillars", this.category == Cat.PILLARS);
            OreGenBiomesPage.setTabText(ui, "#TabTemperate", "Temperate", this.category == Cat.TEMPERATE);
            OreGenBiomesPage.setTabText(ui, "#TabTropical", "Tropical", this.category == Cat.TROPICAL);
            OreGenBiomesPage.setTabText(ui, "#TabTrench", "Trench", this.category == Cat.TRENCH);
            OreGenBiomesPage.setTabText(ui, "#TabVolcano", "Volcano", this.category == Cat.VOLCANO);
            OreGenBiomesPage.setTabText(ui, "#TabCustom", "Custom", this.category == Cat.CUSTOM);
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * Marks the active tab by wrapping its label in brackets, for example "Desert" becomes
     * "[Desert]"; a failing set is ignored so one missing element does not stop the other labels.
     */
    private static void setTabText(UICommandBuilder ui, String selector, String label, boolean active) {
        String text = active ? "[" + label + "]" : label;
        try {
            ui.set(selector + ".Text", text);
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * Dispatches on the action string sent by a button; each branch updates state and returns, and
     * the first matching prefix wins. Empty data, a missing key or a non-string value does
     * nothing.
     */
    public void handleDataEvent(Ref<EntityStore> playerRef, Store<EntityStore> store, String data) {
        String action;
        if (data == null || data.isEmpty()) {
            return;
        }
        action = JsonTiny.getString(data, KEY_ACTION);
        if (action == null || action.isEmpty()) {
            return;
        }
        // Any value other than "zones" selects the biome view; switching to zones resets the
        // category to ALL and marks every cache stale.
        if (action.startsWith("view:")) {
            String v = action.substring(5).trim().toLowerCase(Locale.ROOT);
            this.view = "zones".equals(v) ? View.ZONES : View.BIOMES;
            if (this.view == View.ZONES) {
                this.category = Cat.ALL;
            }
            this.pageIndex = 0;
            this.forceRefresh = true;
            this.configuredProbeDirty = true;
            this.zoneTierInfoDirty = true;
            try {
                this.rebuild();
            }
            catch (Throwable ignored) {
            }
            return;
        }
        // Tab, zone and tier actions are only honoured in the view that shows those buttons, so a
        // late event from the other view is ignored.
        if (action.startsWith("tab:") && this.view == View.BIOMES) {
            String t = action.substring(4).trim().toLowerCase(Locale.ROOT);
            this.category = this.parseCategory(t);
            this.pageIndex = 0;
            try {
                this.rebuild();
            }
            catch (Throwable ignored) {
            }
            return;
        }
        // A non-numeric zone keeps the current one and a number is clamped to 1..4; picking a zone
        // always resets the tier to 1 because the new zone may have fewer tiers.
        if (action.startsWith("zone:") && this.view == View.ZONES) {
            int z = OreGenBiomesPage.parseIntSafe(action.substring(5), this.selectedZone);
            if (z < 1) {
                z = 1;
            }
            if (z > 4) {
                z = 4;
            }
            this.selectedZone = z;
            this.selectedTier = 1;
            this.pageIndex = 0;
            try {
                this.rebuild();
            }
            catch (Throwable ignored) {
            }
            return;
        }
        // Tier is clamped only to 1..8 here; build later lowers it to the selected zone's limit.
        if (action.startsWith("tier:") && this.view == View.ZONES) {
            int t = OreGenBiomesPage.parseIntSafe(action.substring(5), this.selectedTier);
            if (t < 1) {
                t = 1;
            }
            if (t > 8) {
                t = 8;
            }
            this.selectedTier = t;
            this.pageIndex = 0;
            try {
                this.rebuild();
            }
            catch (Throwable ignored) {
            }
            return;
        }
        if (action.equals("page:prev")) {
            this.pageIndex = Math.max(0, this.pageIndex - 1);
            try {
                this.rebuild();
            }
            catch (Throwable ignored) {
            }
            return;
        }
        // Incremented without an upper bound; build clamps it to the last page.
        if (action.equals("page:next")) {
            ++this.pageIndex;
            try {
                this.rebuild();
            }
            catch (Throwable ignored) {
            }
            return;
        }
        // Zone teleport re-checks permission and passes the Zone/Tier query to the same biome
        // search used for nearby biomes.
        if (action.startsWith("OGL_ZONETP:") && this.view == View.ZONES) {
            String query = action.substring("OGL_ZONETP:".length()).trim();
            if (query.isEmpty()) {
                return;
            }
            if (!PermissionsUtil.hasAny(this.owner, "dtapgaming.oregenlibrary.command.customoregen.tp", "dranenix.cog.tp")) {
                return;
            }
            try {
                CommandManager.get().handleCommand(this.owner, "cog tp --Biome=" + query + " --radius=" + 512 + " --maxY=" + 310);
            }
            catch (Throwable ignored) {
            }
            return;
        }
        // Three row actions share one path: OGL_TP uses the latest probe coordinate, OGL_TPLAST
        // the last-known one, and OGL_TPNEAR goes straight to a biome search.
        if (action.startsWith("OGL_TP:") || action.startsWith("OGL_TPLAST:") || action.startsWith("OGL_TPNEAR:")) {
            String biome;
            boolean useLast = false;
            boolean useNear = false;
            if (action.startsWith("OGL_TP:")) {
                biome = action.substring("OGL_TP:".length()).trim();
            } else if (action.startsWith("OGL_TPLAST:")) {
                biome = action.substring("OGL_TPLAST:".length()).trim();
                useLast = true;
            } else {
                biome = action.substring("OGL_TPNEAR:".length()).trim();
                useNear = true;
            }
            if (biome.isEmpty()) {
                return;
            }
            if (!PermissionsUtil.hasAny(this.owner, "dtapgaming.oregenlibrary.command.customoregen.tp", "dranenix.cog.tp")) {
                return;
            }
            String key = biome.toLowerCase(Locale.ROOT);
            // Nearby teleports skip the coordinate maps and let the command search within the 512
            // radius.
            if (useNear) {
                try {
                    CommandManager.get().handleCommand(this.owner, "cog tp --Biome=" + biome + " --radius=" + 512 + " --maxY=" + 310);
                }
                catch (Throwable ignored) {
                }
                return;
            }
            // The lookup key is the lowercase biome name, matching how the probe stored it; the
            // view chooses between the biome and zone maps.
            ProbeCoord pc = useLast ? (this.view == View.ZONES ? this.lastKnownZones.get(key) : this.lastKnown.get(key)) : (this.view == View.ZONES ? this.configuredNearbyZones.get(key) : this.configuredNearby.get(key));
            if (pc != null) {
                try {
                    // The label is made command-safe by sanitizeLabel, for example "Zone1 Tier2!"
                    // becomes Biome_Zone1_Tier2_ in the biome view.
                    String label = (this.view == View.ZONES ? "Zone_" : "Biome_") + OreGenBiomesPage.sanitizeLabel(biome);
                    CommandManager.get().handleCommand(this.owner, "cog tp --x=" + pc.x + " --z=" + pc.z + " --maxY=" + 310 + " --label=" + label);
                }
                catch (Throwable ignored) {
                }
                return;
            }
            // When no stored coordinate exists, for example after a refresh dropped it, the click
            // falls back to a biome search instead of doing nothing.
            try {
                CommandManager.get().handleCommand(this.owner, "cog tp --Biome=" + biome + " --radius=" + 512 + " --maxY=" + 310);
            }
            catch (Throwable ignored) {
            }
            return;
        }
        // A radius that does not parse leaves the radius and cache flags unchanged, but the page
        // is still rebuilt.
        if (action.startsWith("radius:")) {
            try {
                int r = Integer.parseInt(action.substring("radius:".length()));
                this.knownRadiusChunks = Math.max(0, Math.min(512, r));
                this.forceRefresh = true;
                this.pageIndex = 0;
            }
            catch (Exception ignored) {
            }
            try {
                this.rebuild();
            }
            catch (Throwable ignored) {
            }
            return;
        }
        // Refresh marks both the known scan and the configured probe stale so the next render
        // resamples from the player's current chunk.
        if (action.equals("refresh")) {
            this.forceRefresh = true;
            this.configuredProbeDirty = true;
            try {
                this.rebuild();
            }
            catch (Throwable ignored) {
            }
        }
    }

    /**
     * Samples a coarse grid around the player's chunk and records, for each biome and zone found,
     * the sampled chunk center nearest the player. It returns early without a world, store or
     * position, and also when the player is still in the chunk last probed and nothing marked the
     * probe dirty.
     */
    private void ensureConfiguredProbe(World world, Store<EntityStore> store, Ref<EntityStore> playerRef) {
        if (world == null || store == null) {
            return;
        }
        TransformComponent tc = store.getComponent(playerRef, TransformComponent.getComponentType());
        if (tc == null) {
            return;
        }
        Vector3d pos = tc.getPosition();
        // Chunks here are 32 blocks wide and floor keeps negative positions correct: x = -5 gives
        // floor(-0.156) = -1, not 0.
        int centerChunkX = (int)Math.floor(pos.x / 32.0);
        int centerChunkZ = (int)Math.floor(pos.z / 32.0);
        if (!this.configuredProbeDirty && this.configuredProbeCenterChunkX == centerChunkX && this.configuredProbeCenterChunkZ == centerChunkZ) {
            return;
        }
        this.configuredProbeDirty = false;
        this.configuredProbeCenterChunkX = centerChunkX;
        this.configuredProbeCenterChunkZ = centerChunkZ;
        // Only the current-probe maps are cleared; the last-known maps keep entries from earlier
        // probes.
        this.configuredNearby.clear();
        this.configuredNearbyZones.clear();
        int r = CONFIGURED_PROBE_RADIUS_CHUNKS;
        int step = CONFIGURED_PROBE_STEP_CHUNKS;
        // Offsets run from -512 to 512 in steps of 8 chunks on each axis, so one probe makes 16641
        // lookups at a fixed height of 100.
        for (int dx = -r; dx <= r; dx += step) {
            for (int dz = -r; dz <= r; dz += step) {
                int cx = centerChunkX + dx;
                int cz = centerChunkZ + dz;
                // Shifting by 5 multiplies by 32 to get the chunk's first block, and +16 moves to
                // its center: chunk -1 gives block -16.
                int wx = (cx << 5) + 16;
                int wz = (cz << 5) + 16;
                WorldgenIntrospection.ZoneBiomeInfo info = WorldgenIntrospection.tryGetZoneBiomeInfoAt(world, wx, 100, wz);
                if (info == null) continue;
                // Squared distance in chunk offsets, so no square root is needed; offset (8, 16)
                // gives 64 + 256 = 320. On a tie the first sample visited is kept because only a
                // strictly smaller value replaces it.
                int dist2 = dx * dx + dz * dz;
                if (info.biomeName != null && !info.biomeName.isBlank()) {
                    String biomeName = info.biomeName.trim();
                    String key = biomeName.toLowerCase(Locale.ROOT);
                    ProbeCoord existing = this.configuredNearby.get(key);
                    if (existing == null || dist2 < existing.dist2Chunks) {
                        this.configuredNearby.put(key, new ProbeCoord(wx, wz, dist2));
                    }
                    // A last-known entry is replaced only by a closer sample, where closer is
                    // measured from the center of whichever probe found it.
                    ProbeCoord lk = this.lastKnown.get(key);
                    if (lk == null || dist2 < lk.dist2Chunks) {
                        this.lastKnown.put(key, new ProbeCoord(wx, wz, dist2));
                    }
                }
                // Zone samples are recorded even when the biome name is blank, since the zone key
                // comes from other fields.
                String zone = OreGenBiomesPage.zoneDisplayKey(info);
                if (zone == null || zone.isBlank()) continue;
                String zoneKey = zone.trim().toLowerCase(Locale.ROOT);
                ProbeCoord existingZ = this.configuredNearbyZones.get(zoneKey);
                if (existingZ == null || dist2 < existingZ.dist2Chunks) {
                    this.configuredNearbyZones.put(zoneKey, new ProbeCoord(wx, wz, dist2));
                }
                ProbeCoord lkz = this.lastKnownZones.get(zoneKey);
                if (lkz != null && dist2 >= lkz.dist2Chunks) continue;
                this.lastKnownZones.put(zoneKey, new ProbeCoord(wx, wz, dist2));
            }
        }
    }

    /**
     * Sorts in place: names found by the latest probe first, then names only seen earlier, then
     * the rest, each group in case-insensitive order. Null maps are treated as empty.
     */
    private void sortConfiguredFirst(List<String> filtered, HashMap<String, ProbeCoord> near, HashMap<String, ProbeCoord> last) {
        if (filtered == null) {
            return;
        }
        HashMap<String, ProbeCoord> nearF = near != null ? near : new HashMap<>();
        HashMap<String, ProbeCoord> lastF = last != null ? last : new HashMap<>();
        filtered.sort((a, b) -> {
            int ra = this.configuredRank(a, nearF, lastF);
            int rb = this.configuredRank(b, nearF, lastF);
            if (ra != rb) {
                return Integer.compare(ra, rb);
            }
            return String.CASE_INSENSITIVE_ORDER.compare(a, b);
        });
    }

    /**
     * Returns 0, 1 or 2 for that order; the name is trimmed and lowercased first to match the map
     * keys, and a null name ranks last.
     */
    private int configuredRank(String name, HashMap<String, ProbeCoord> near, HashMap<String, ProbeCoord> last) {
        if (name == null) {
            return 2;
        }
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (near != null && near.containsKey(key)) {
            return 0;
        }
        if (last != null && last.containsKey(key)) {
            return 1;
        }
        return 2;
    }

    /**
     * Picks a zone's display key by precedence: discovery key, then zone name, then "Zone"
     * followed by the id, else null; blank strings count as missing.
     */
    private static String zoneDisplayKey(WorldgenIntrospection.ZoneBiomeInfo info) {
        if (info == null) {
            return null;
        }
        String d = info.zoneDiscoveryKey == null ? "" : info.zoneDiscoveryKey.trim();
        if (!d.isBlank()) {
            return d;
        }
        String n = info.zoneName == null ? "" : info.zoneName.trim();
        if (!n.isBlank()) {
            return n;
        }
        if (info.zoneId != null) {
            return "Zone" + info.zoneId;
        }
        return null;
    }

    /**
     * Replaces every run of characters outside letters, digits, underscore and hyphen with one
     * underscore, then caps the length at 48; "Ice  Cave!" becomes "Ice_Cave_", and null or a
     * blank result becomes "Biome".
     */
    private static String sanitizeLabel(String s) {
        if (s == null) {
            return "Biome";
        }
        String out = s.replaceAll("[^A-Za-z0-9_-]+", "_");
        if (out.isBlank()) {
            out = "Biome";
        }
        if (out.length() > 48) {
            out = out.substring(0, 48);
        }
        return out;
    }

    /**
     * Binds a button's activation to an event carrying the given action string under KEY_ACTION.
     */
    private static void bind(UIEventBuilder events, String selector, String action) {
        events.addEventBinding(CustomUIEventBindingType.Activating, selector, EventData.of(KEY_ACTION, action), false);
    }

    /**
     * Returns the trimmed string as an int, or the fallback for null, non-numeric or out-of-range
     * input.
     */
    private static int parseIntSafe(String s, int fallback) {
        if (s == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(s.trim());
        }
        catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Recomputes tier limits once per dirty flag. Every zone first gets 5, and configured zone
     * keys only raise a limit: with keys Zone1_Tier3 and Zone1_Tier7, zone 1 becomes 7 and zone 2
     * stays 5. Without a world or if the lookup fails, the defaults remain.
     */
    private void ensureZoneTierInfo(World world) {
        if (!this.zoneTierInfoDirty) {
            return;
        }
        this.zoneTierInfoDirty = false;
        this.zoneMaxTier.clear();
        for (int z = 1; z <= 4; ++z) {
            this.zoneMaxTier.put(z, 5);
        }
        if (world == null) {
            return;
        }
        try {
            List<String> keys = WorldgenIntrospection.getConfiguredZoneKeysSorted(world);
            for (String k : keys) {
                if (k == null) continue;
                String kl = k.trim().toLowerCase(Locale.ROOT);
                int z = OreGenBiomesPage.parseZoneNumber(kl);
                int t = OreGenBiomesPage.parseTierNumber(kl);
                // Keys whose zone falls outside 1..4, that have no tier, or whose tier does not
                // exceed the current limit are skipped.
                if (z < 1 || z > 4 || t < 1 || t <= this.zoneMaxTier.getOrDefault(z, 1)) continue;
                this.zoneMaxTier.put(z, t);
            }
        }
        catch (Throwable ignored) {
        }
    }

    private static int parseZoneNumber(String sLower) {
        return OreGenBiomesPage.parseNumberAfterToken(sLower, "zone");
    }

    private static int parseTierNumber(String sLower) {
        return OreGenBiomesPage.parseNumberAfterToken(sLower, "tier");
    }

    /**
     * Finds the first occurrence of the token, skips underscores, hyphens and spaces after it, and
     * parses the digits that follow: "zone2_tier4" gives 2 for "zone" and 4 for "tier", and
     * "zone-_ 3" gives 3. It returns -1 when the token is missing, no digit follows, or the number
     * overflows an int.
     */
    private static int parseNumberAfterToken(String sLower, String tokenLower) {
        if (sLower == null || sLower.isBlank() || tokenLower == null || tokenLower.isBlank()) {
            return -1;
        }
        int idx = sLower.indexOf(tokenLower);
        if (idx < 0) {
            return -1;
        }
        int i = idx + tokenLower.length();
        while (i < sLower.length()) {
            char c = sLower.charAt(i);
            if (c != '_' && c != '-' && c != ' ') break;
            ++i;
        }
        int start = i;
        while (i < sLower.length()) {
            char c = sLower.charAt(i);
            if (c < '0' || c > '9') break;
            ++i;
        }
        if (i <= start) {
            return -1;
        }
        try {
            return Integer.parseInt(sLower.substring(start, i));
        }
        catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Maps a lowercase tab name to its category; any unknown name falls back to ALL.
     */
    private Cat parseCategory(String t) {
        Cat cat;
        switch (t) {
            case "desert": {
                cat = Cat.DESERT;
                break;
            }
            case "plains": {
                cat = Cat.PLAINS;
                break;
            }
            case "forest": {
                cat = Cat.FOREST;
                break;
            }
            case "mountain": {
                cat = Cat.MOUNTAIN;
                break;
            }
            case "lake": {
                cat = Cat.LAKE;
                break;
            }
            case "beach": {
                cat = Cat.BEACH;
                break;
            }
            case "wastes": {
                cat = Cat.WASTES;
                break;
            }
            case "canyon": {
                cat = Cat.CANYON;
                break;
            }
            case "plateau": {
                cat = Cat.PLATEAU;
                break;
            }
            case "caldera": {
                cat = Cat.CALDERA;
                break;
            }
            case "cliffs": {
                cat = Cat.CLIFFS;
                break;
            }
            case "cavern": {
                cat = Cat.CAVERN;
                break;
            }
            case "reef": {
                cat = Cat.REEF;
                break;
            }
            case "coral": {
                cat = Cat.CORAL;
                break;
            }
            case "cold": {
                cat = Cat.COLD;
                break;
            }
            case "glacier": {
                cat = Cat.GLACIER;
                break;
            }
            case "jungle": {
                cat = Cat.JUNGLE;
                break;
            }
            case "swamp": {
                cat = Cat.SWAMP;
                break;
            }
            case "tundra": {
                cat = Cat.TUNDRA;
                break;
            }
            case "island": {
                cat = Cat.ISLAND;
                break;
            }
            case "ocean": {
                cat = Cat.OCEAN;
                break;
            }
            case "river": {
                cat = Cat.RIVER;
                break;
            }
            case "rocks": {
                cat = Cat.ROCKS;
                break;
            }
            case "grass": {
                cat = Cat.GRASS;
                break;
            }
            case "savannah": {
                cat = Cat.SAVANNAH;
                break;
            }
            case "scrub": {
                cat = Cat.SCRUB;
                break;
            }
            case "shore": {
                cat = Cat.SHORE;
                break;
            }
            case "shallow": {
                cat = Cat.SHALLOW;
                break;
            }
            case "pillars": {
                cat = Cat.PILLARS;
                break;
            }
            case "temperate": {
                cat = Cat.TEMPERATE;
                break;
            }
            case "tropical": {
                cat = Cat.TROPICAL;
                break;
            }
            case "trench": {
                cat = Cat.TRENCH;
                break;
            }
            case "volcano": {
                cat = Cat.VOLCANO;
                break;
            }
            case "custom": {
                cat = Cat.CUSTOM;
                break;
            }
            default: {
                cat = Cat.ALL;
            }
        }
        return cat;
    }

    /**
     * Returns a new list with blank names and those outside the active category removed; build
     * sorts this copy, which works even when the source is the immutable List.of().
     */
    private List<String> applyFilters(List<String> names) {
        ArrayList<String> out = new ArrayList<String>();
        for (String n : names) {
            if (n == null || n.isBlank() || !OreGenBiomesPage.matchesCategory(n, this.category)) continue;
            out.add(n);
        }
        return out;
    }

    /**
     * Matches on whole underscore-separated tokens, ignoring case: "Zone1_Desert_Oasis" matches
     * DESERT, but "DesertOasis" and "Desert-Oasis" do not because neither yields the token
     * "desert".
     */
    private static boolean matchesCategory(String name, Cat cat) {
        if (cat == Cat.ALL) {
            return true;
        }
        List<String> tokens = OreGenBiomesPage.splitTokens(name);
        // hasMain is true when the name has any token one of the named tabs recognises; CUSTOM
        // lists exactly the names for which it is false.
        boolean hasMain = OreGenBiomesPage.contains(tokens, "desert") || OreGenBiomesPage.contains(tokens, "plains") || OreGenBiomesPage.contains(tokens, "forest") || OreGenBiomesPage.contains(tokens, "mountain") || OreGenBiomesPage.contains(tokens, "lake") || OreGenBiomesPage.contains(tokens, "beach") || OreGenBiomesPage.contains(tokens, "wastes") || OreGenBiomesPage.contains(tokens, "canyon") || OreGenBiomesPage.contains(tokens, "plateau") || OreGenBiomesPage.contains(tokens, "caldera") || OreGenBiomesPage.contains(tokens, "cliff") || OreGenBiomesPage.contains(tokens, "cliffs") || OreGenBiomesPage.contains(tokens, "cavern") || OreGenBiomesPage.contains(tokens, "reef") || OreGenBiomesPage.contains(tokens, "coral") || OreGenBiomesPage.contains(tokens, "cold") || OreGenBiomesPage.contains(tokens, "glacier") || OreGenBiomesPage.contains(tokens, "jungle") || OreGenBiomesPage.contains(tokens, "swamp") || OreGenBiomesPage.contains(tokens, "tundra") || OreGenBiomesPage.contains(tokens, "island") || OreGenBiomesPage.contains(tokens, "islands") || OreGenBiomesPage.contains(tokens, "ocean") || OreGenBiomesPage.contains(tokens, "river") || OreGenBiomesPage.contains(tokens, "rocks") || OreGenBiomesPage.contains(tokens, "grass") || OreGenBiomesPage.contains(tokens, "savannah") || OreGenBiomesPage.contains(tokens, "scrub") || OreGenBiomesPage.contains(tokens, "shore") || OreGenBiomesPage.contains(tokens, "shallow") || OreGenBiomesPage.contains(tokens, "pillars") || OreGenBiomesPage.contains(tokens, "temperate") || OreGenBiomesPage.contains(tokens, "tempreate") || OreGenBiomesPage.contains(tokens, "tropical") || OreGenBiomesPage.contains(tokens, "trench") || OreGenBiomesPage.contains(tokens, "trenches") || OreGenBiomesPage.contains(tokens, "volcano");
        if (cat == Cat.CUSTOM) {
            return !hasMain;
        }
        switch (cat) {
            case DESERT: {
                return OreGenBiomesPage.contains(tokens, "desert");
            }
            case PLAINS: {
                return OreGenBiomesPage.contains(tokens, "plains");
            }
            case FOREST: {
                return OreGenBiomesPage.contains(tokens, "forest");
            }
            case MOUNTAIN: {
                return OreGenBiomesPage.contains(tokens, "mountain");
            }
            case LAKE: {
                return OreGenBiomesPage.contains(tokens, "lake");
            }
            case BEACH: {
                return OreGenBiomesPage.contains(tokens, "beach");
            }
            case WASTES: {
                return OreGenBiomesPage.contains(tokens, "wastes");
            }
            case CANYON: {
                return OreGenBiomesPage.contains(tokens, "canyon");
            }
            case PLATEAU: {
                return OreGenBiomesPage.contains(tokens, "plateau");
            }
            case CALDERA: {
                return OreGenBiomesPage.contains(tokens, "caldera");
            }
            case CLIFFS: {
                // Some tabs accept more than one token, so both singular and plural forms of a
                // cliff name match CLIFFS.
                return OreGenBiomesPage.contains(tokens, "cliffs") || OreGenBiomesPage.contains(tokens, "cliff");
            }
            case CAVERN: {
                return OreGenBiomesPage.contains(tokens, "cavern");
            }
            case REEF: {
                return OreGenBiomesPage.contains(tokens, "reef");
            }
            case CORAL: {
                return OreGenBiomesPage.contains(tokens, "coral");
            }
            case COLD: {
                return OreGenBiomesPage.contains(tokens, "cold");
            }
            case GLACIER: {
                return OreGenBiomesPage.contains(tokens, "glacier");
            }
            case JUNGLE: {
                return OreGenBiomesPage.contains(tokens, "jungle");
            }
            case SWAMP: {
                return OreGenBiomesPage.contains(tokens, "swamp");
            }
            case TUNDRA: {
                return OreGenBiomesPage.contains(tokens, "tundra");
            }
            case ISLAND: {
                return OreGenBiomesPage.contains(tokens, "island") || OreGenBiomesPage.contains(tokens, "islands");
            }
            case OCEAN: {
                return OreGenBiomesPage.contains(tokens, "ocean");
            }
            case RIVER: {
                return OreGenBiomesPage.contains(tokens, "river");
            }
            case ROCKS: {
                return OreGenBiomesPage.contains(tokens, "rocks");
            }
            case GRASS: {
                return OreGenBiomesPage.contains(tokens, "grass");
            }
            case SAVANNAH: {
                return OreGenBiomesPage.contains(tokens, "savannah");
            }
            case SCRUB: {
                return OreGenBiomesPage.contains(tokens, "scrub");
            }
            case SHORE: {
                return OreGenBiomesPage.contains(tokens, "shore");
            }
            case SHALLOW: {
                return OreGenBiomesPage.contains(tokens, "shallow");
            }
            case PILLARS: {
                return OreGenBiomesPage.contains(tokens, "pillars");
            }
            case TEMPERATE: {
                return OreGenBiomesPage.contains(tokens, "temperate") || OreGenBiomesPage.contains(tokens, "tempreate");
            }
            case TROPICAL: {
                return OreGenBiomesPage.contains(tokens, "tropical");
            }
            case TRENCH: {
                return OreGenBiomesPage.contains(tokens, "trench") || OreGenBiomesPage.contains(tokens, "trenches");
            }
            case VOLCANO: {
                return OreGenBiomesPage.contains(tokens, "volcano");
            }
        }
        // ALL and CUSTOM return above and every other constant has a case, so this line is only
        // reached by a constant added without a case, which would then match everything.
        return true;
    }

    /**
     * Lowercases, splits on underscores and drops empty or blank pieces: "__Desert_ Oasis" gives
     * [desert, oasis].
     */
    private static List<String> splitTokens(String name) {
        String[] parts = name.toLowerCase(Locale.ROOT).split("_");
        ArrayList<String> out = new ArrayList<String>(parts.length);
        for (String p : parts) {
            String t;
            if (p == null || (t = p.trim()).isEmpty()) continue;
            out.add(t);
        }
        return out;
    }

    /**
     * Exact string equality only; "islands" does not match "island", which is why plural tokens
     * are listed separately.
     */
    private static boolean contains(List<String> tokens, String t) {
        for (String s : tokens) {
            if (!s.equals(t)) continue;
            return true;
        }
        return false;
    }

    /**
     * Lists the distinct biome names found at the center of every chunk within the chosen radius
     * of the player, alphabetically. The result is cached and reused until the radius, the
     * player's chunk or forceRefresh changes, or the zone scan overwrites the shared cache.
     */
    private List<String> getKnownBiomes(World world, Store<EntityStore> store, Ref<EntityStore> playerRef) {
        if (world == null || store == null) {
            return List.of();
        }
        TransformComponent tc = store.getComponent(playerRef, TransformComponent.getComponentType());
        if (tc == null) {
            return List.of();
        }
        Vector3d pos = tc.getPosition();
        int centerChunkX = (int)Math.floor(pos.x / 32.0);
        int centerChunkZ = (int)Math.floor(pos.z / 32.0);
        // The view tag stops a zone list in the shared cache from being returned as biomes.
        if (this.knownCache != null && this.knownCacheView == View.BIOMES && !this.forceRefresh && this.cacheRadius == this.knownRadiusChunks && this.cacheCenterChunkX == centerChunkX && this.cacheCenterChunkZ == centerChunkZ) {
            return this.knownCache;
        }
        this.forceRefresh = false;
        this.cacheRadius = this.knownRadiusChunks;
        this.cacheCenterChunkX = centerChunkX;
        this.cacheCenterChunkZ = centerChunkZ;
        LinkedHashMap<String, String> uniq = new LinkedHashMap<String, String>();
        int r = this.knownRadiusChunks;
        // Every chunk is sampled, step 1, so cost grows with the square of the radius: 16 gives 33
        // × 33 = 1089 lookups and 512 gives 1025 × 1025 = 1,050,625.
        for (int dx = -r; dx <= r; ++dx) {
            for (int dz = -r; dz <= r; ++dz) {
                int cx = centerChunkX + dx;
                int cz = centerChunkZ + dz;
                int wx = (cx << 5) + 16;
                int wz = (cz << 5) + 16;
                String name = WorldgenIntrospection.tryGetBiomeNameAt(world, wx, 100, wz);
                if (name == null || name.isBlank()) continue;
                String key = name.trim().toLowerCase(Locale.ROOT);
                // Duplicates are merged ignoring case, and the first spelling met in scan order is
                // the one kept.
                uniq.putIfAbsent(key, name.trim());
            }
        }
        ArrayList<String> names = new ArrayList<String>(uniq.values());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        this.knownCache = names;
        this.knownCacheView = View.BIOMES;
        return names;
    }

    /**
     * Same scan and caching as getKnownBiomes, but lists distinct zone display keys and tags the
     * shared cache as ZONES.
     */
    private List<String> getKnownZones(World world, Store<EntityStore> store, Ref<EntityStore> playerRef) {
        if (world == null || store == null) {
            return List.of();
        }
        TransformComponent tc = store.getComponent(playerRef, TransformComponent.getComponentType());
        if (tc == null) {
            return List.of();
        }
        Vector3d pos = tc.getPosition();
        int centerChunkX = (int)Math.floor(pos.x / 32.0);
        int centerChunkZ = (int)Math.floor(pos.z / 32.0);
        if (this.knownCache != null && this.knownCacheView == View.ZONES && !this.forceRefresh && this.cacheRadius == this.knownRadiusChunks && this.cacheCenterChunkX == centerChunkX && this.cacheCenterChunkZ == centerChunkZ) {
            return this.knownCache;
        }
        this.forceRefresh = false;
        this.cacheRadius = this.knownRadiusChunks;
        this.cacheCenterChunkX = centerChunkX;
        this.cacheCenterChunkZ = centerChunkZ;
        LinkedHashMap<String, String> uniq = new LinkedHashMap<String, String>();
        int r = this.knownRadiusChunks;
        for (int dx = -r; dx <= r; ++dx) {
            for (int dz = -r; dz <= r; ++dz) {
                int cx = centerChunkX + dx;
                int cz = centerChunkZ + dz;
                int wx = (cx << 5) + 16;
                int wz = (cz << 5) + 16;
                WorldgenIntrospection.ZoneBiomeInfo info = WorldgenIntrospection.tryGetZoneBiomeInfoAt(world, wx, 100, wz);
                String name = OreGenBiomesPage.zoneDisplayKey(info);
                if (name == null || name.isBlank()) continue;
                String key = name.trim().toLowerCase(Locale.ROOT);
                uniq.putIfAbsent(key, name.trim());
            }
        }
        ArrayList<String> names = new ArrayList<String>(uniq.values());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        this.knownCache = names;
        this.knownCacheView = View.ZONES;
        return names;
    }

    /**
     * Minimal reader for a single string value in a flat JSON object. It finds the first quoted
     * key, the colon after it and an opening quote, then copies characters until an unescaped
     * quote. A non-string value or a missing key or colon gives null.
     */
    private static final class JsonTiny {
        private static String getString(String json, String key) {
            if (json == null || key == null) {
                return null;
            }
            String k = "\"" + key + "\"";
            int i = json.indexOf(k);
            if (i < 0) {
                return null;
            }
            // Searching starts after the key so a colon inside the key is not picked up.
            i = json.indexOf(':', i + k.length());
            if (i < 0) {
                return null;
            }
            ++i;
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
                ++i;
            }
            if (i >= json.length() || json.charAt(i) != '\"') {
                return null;
            }
            ++i;
            StringBuilder sb = new StringBuilder();
            boolean esc = false;
            while (i < json.length()) {
                char c = json.charAt(i);
                if (esc) {
                    sb.append(c);
                    esc = false;
                    ++i;
                    continue;
                }
                if (c == '\\') {
                    esc = true;
                    ++i;
                    continue;
                }
                if (c == '\"') break;
                sb.append(c);
                ++i;
            }
            // An unterminated string returns whatever was read up to the end of the input instead
            // of null.
            return sb.toString();
        }
    }

    /**
     * A sampled chunk center in world block coordinates, plus its squared distance from the probe
     * center in chunk units, which is used to keep only the nearest sample per key.
     */
    private static final class ProbeCoord {
        final int x;
        final int z;
        final int dist2Chunks;

        ProbeCoord(int x, int z, int dist2Chunks) {
            this.x = x;
            this.z = z;
            this.dist2Chunks = dist2Chunks;
        }
    }

    /**
     * Sidebar tabs: ALL shows every name, CUSTOM shows names with none of the recognised tokens,
     * and each other constant matches its own token through matchesCategory.
     */
    public static enum Cat {
        ALL,
        DESERT,
        PLAINS,
        FOREST,
        MOUNTAIN,
        LAKE,
        BEACH,
        WASTES,
        CANYON,
        PLATEAU,
        CALDERA,
        CLIFFS,
        CAVERN,
        REEF,
        CORAL,
        COLD,
        GLACIER,
        JUNGLE,
        SWAMP,
        TUNDRA,
        ISLAND,
        OCEAN,
        RIVER,
        ROCKS,
        GRASS,
        SAVANNAH,
        SCRUB,
        SHORE,
        SHALLOW,
        PILLARS,
        TEMPERATE,
        TROPICAL,
        TRENCH,
        VOLCANO,
        CUSTOM;

    }

    /**
     * Whether the page lists biome names or the Zone/Tier selector.
     */
    public static enum View {
        BIOMES,
        ZONES;

    }

    /**
     * CONFIGURED lists every configured biome, ordered by the coarse probe; KNOWN lists only
     * biomes found by scanning every chunk within the chosen radius.
     */
    public static enum Mode {
        CONFIGURED,
        KNOWN;

    }
}
