/*
 * Shows a paged, searchable list of ore families and turns each row's buttons into teleport
 * commands or a config summary shown in the footer. Rows come from two sources merged by
 * getOreEntries: block asset keys starting with "Ore_" and ore ids in the last loaded config.
 * build draws the page once; after that, every data event changes search, page or probe state and
 * calls sendRenderUpdate, which redraws all slots. A separate nearby-ore result arrives through
 * markOpenProbeInProgress and then applyOpenProbeResult, held in volatile fields, and decides
 * which teleport button each row shows.
 */
package com.dranenix.ui;

import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.OreGenLibraryPlugin;
import com.dranenix.commands.TpCommand;
import com.dranenix.model.OreConfig;
import com.dranenix.model.OreDefinition;
import com.dranenix.model.SpawnRule;
import com.dranenix.model.TemplateRule;
import com.dranenix.runtime.TeleportMemory;
import com.dranenix.util.PermissionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * OreGenLibrary - Ore Types browser.
 *
 * - Lists ore families with a search bar + pagination.
 * - "Tp" / "Tp Last" buttons per ore run the /cog tp command (nearby ore or last remembered location).
 * - One "Probe" button per ore that updates the footer with info from the currently loaded config.
 *
 * Data sources:
 * - Ore family names: Hytale BlockType asset map keys starting with "Ore_..."
 * - Probe data: live OreConfig snapshot
 */
public final class OreGenOresPage extends InteractiveCustomUIPage<OreGenOresPage.OreGenOresPageEventData> {

    // Number of row slots in the page template.
    private static final int PAGE_SIZE = 30;

    /**
     * Joins a family key and a pack key into an OreEntry.oreKey; buildProbeText splits an id on
     * its first occurrence. Row buttons send familyKey, so only ids that already contain this
     * separator reach the pack branch there.
     */
    private static final String ORE_KEY_SEP = "||";

    /**
     * One row per family and pack pair. display is the text used for filtering and sorting, while
     * familyKey is the id every row button sends back.
     */
    private record OreEntry(String display, String oreKey, String familyKey, String packKey, boolean multi) {}

    /**
     * Used both for permission checks and as the sender of the dispatched tp commands.
     */
    private final PlayerRef owner;
    private final OreGenLibraryPlugin plugin;

    /**
     * Trimmed search text. pageIndex is zero-based and may overshoot after OGL_Next until render
     * clamps it.
     */
    private String search = "";
    private int pageIndex = 0;

    private String lastProbeOreId = "";
    /**
     * Appended to the footer on every render once it is not blank, so it stays visible across
     * search and page changes until the next probe.
     */
    private String lastProbeText = "";

    /** Whether the nearby-ore probe started on open has delivered its result. */
    private volatile boolean openProbeComplete = false;

    /**
     * Ore family keys reported as nearby by the last open probe.
     * Used to enable/disable the Teleport buttons.
     */
    private volatile Set<String> nearbyOreKeys = Collections.emptySet();

    /** World scope used by TeleportMemory for "Last" teleport lookups. */
    private volatile String memoryWorldScope = "world";

    public OreGenOresPage(PlayerRef playerRef, CustomPageLifetime lifetime, OreGenLibraryPlugin plugin) {
        // The codec maps the incoming event keys onto OreGenOresPageEventData fields before
        // handleDataEvent runs.
        super(playerRef, lifetime, OreGenOresPageEventData.CODEC);
        this.owner = playerRef;
        this.plugin = plugin;
    }

    public void markOpenProbeInProgress() {
        // Disable quick-teleports until we have a fresh nearby snapshot.
        this.openProbeComplete = false;
        this.nearbyOreKeys = Collections.emptySet();
        sendRenderUpdate();
    }

    public void applyOpenProbeResult(Set<String> keys) {
        // Marked complete even for a null or empty result, so rows fall back to Last or disabled
        // instead of waiting. Keys go into a new set and are matched against trimmed family keys
        // such as "Gold", with a case-sensitive contains.
        this.openProbeComplete = true;
        if (keys == null || keys.isEmpty()) {
            this.nearbyOreKeys = Collections.emptySet();
        } else {
            this.nearbyOreKeys = new HashSet<>(keys);
        }
        sendRenderUpdate();
    }

    /** Snapshot the currently-loaded family ore keys. */
    public List<String> getAllOreKeysSnapshot() {
        // Several pack rows of one family collapse into one key, in display order. For example,
        // "Gold (Base Game)" and "Gold (ModX)" both give "Gold".
        List<OreEntry> entries = getOreEntries();
        LinkedHashSet<String> set = new LinkedHashSet<>();
        if (entries != null) {
            for (OreEntry e : entries) {
                if (e == null) continue;
                if (e.familyKey == null || e.familyKey.isBlank()) continue;
                set.add(e.familyKey.trim());
            }
        }
        return new ArrayList<>(set);
    }

    private boolean isOreNearby(String oreKey) {
        // Reads the volatile set once into a local so the null check and the lookup see the same
        // set.
        if (!this.openProbeComplete) return false;
        if (oreKey == null || oreKey.isBlank()) return false;
        Set<String> s = this.nearbyOreKeys;
        return s != null && s.contains(oreKey.trim());
    }

    /**
     * Best-effort: keep TeleportMemory "Last" lookups in sync with the world we're currently editing UI for.
     */
    private void refreshMemoryWorldScope(Store<EntityStore> store) {
        // Falls back to "world" when the store, its world or the world name is missing, or when
        // any lookup throws.
        String scope = "world";
        try {
            if (store != null) {
                Object ext = store.getExternalData();
                if (ext instanceof EntityStore es) {
                    World w = es.getWorld();
                    if (w != null && w.getName() != null && !w.getName().isBlank()) {
                        scope = w.getName();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        this.memoryWorldScope = scope;
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events, Store<EntityStore> store) {
        // The scope must be current before render, because render passes it to TeleportMemory.
        // Only this first render writes the search input; later updates leave the field's value as
        // the client holds it.
        refreshMemoryWorldScope(store);
        ui.append("Pages/OreGenLibrary_OresPage.ui");
        render(ui, events, true);
    }

    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, OreGenOresPageEventData data) {
        if (data == null) return;
        refreshMemoryWorldScope(store);

        // An event that carries a search query is handled only as a search, even if it also has an
        // action. Unchanged text does nothing; new text resets to the first page.
        if (data.searchQuery != null) {
            String t = data.searchQuery.trim();
            if (!t.equals(search)) {
                search = t;
                pageIndex = 0;
                sendRenderUpdate();
            }
            return;
        }

        if (data.action == null || data.action.isBlank()) return;

        switch (data.action) {
            case "OGL_Prev" -> {
                // Prev stops at 0, but Next is unbounded. With 45 entries (2 pages), Next on page
                // 2 sets index 2, and render clamps it back to 1.
                pageIndex = Math.max(0, pageIndex - 1);
                sendRenderUpdate();
            }
            case "OGL_Next" -> {
                pageIndex = pageIndex + 1;
                sendRenderUpdate();
            }
            case "OGL_Tp" -> {
                // Teleport to the nearest location of the ore.
                if (!PermissionsUtil.hasAny(owner,
                    "dtapgaming.oregenlibrary.command.customoregen.tp",
                    "dranenix.cog.tp")) {
                    return;
                }
                String id = data.oreId != null ? data.oreId.trim() : "";
                if (id.isEmpty()) return;
                // Engine-style prefix (matches the rest of the UI / configs).
                String oreArg = toTpOreArg(id);
                // The command is built as a plain string and dispatched as if the owner had typed
                // it.
                CommandManager.get().handleCommand(owner,
                    "cog tp --ore=" + oreArg + " --radius=512 --fallback=16");
            }
            case "OGL_TpLast" -> {
                // Teleport to the last stored/memorized teleport location.
                if (!PermissionsUtil.hasAny(owner,
                    "dtapgaming.oregenlibrary.command.customoregen.tp",
                    "dranenix.cog.tp")) {
                    return;
                }
                String id = data.oreId != null ? data.oreId.trim() : "";
                if (id.isEmpty()) return;
                String oreArg = toTpOreArg(id);
                // Same permission and id handling as OGL_Tp, but it asks the command for the
                // remembered location with --last=1.
                CommandManager.get().handleCommand(owner, "cog tp --ore=" + oreArg + " --last=1");
            }
            case "OGL_Probe" -> {
                String id = data.oreId != null ? data.oreId.trim() : "";
                if (id.isEmpty()) return;
                // Summarizes the matching config rule for the footer. This path has no permission
                // check, unlike the teleport actions.
                lastProbeOreId = id;
                lastProbeText = buildProbeText(id);

                // Also run a best-effort world probe for this ore.
                World world = null;
                // If the world cannot be found, null is passed on to the probe.
                try {
                    if (store != null) {
                        Object ext = store.getExternalData();
                        if (ext instanceof EntityStore es) {
                            world = es.getWorld();
                        }
                    }
                } catch (Throwable ignored) {
                    world = null;
                }

                TpCommand.probeStoreOreForUi(world, store, ref, plugin, toTpOreArg(id));

                // Redraws so the new footer text appears.
                sendRenderUpdate();
            }
            default -> {
            }
        }
    }

    private void sendRenderUpdate() {
        // Uses fresh builders each time, so every update redraws all slots and re-adds every event
        // binding.
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        render(ui, events, false);
        sendUpdate(ui, events, false);
    }

    private void render(UICommandBuilder ui, UIEventBuilder events, boolean setSearchInput) {

        // Read on every render, so a permission change shows up at the next update.
        boolean canTp = PermissionsUtil.hasAny(owner,
            "dtapgaming.oregenlibrary.command.customoregen.tp",
            "dranenix.cog.tp");

        // Search events.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SearchInput",
            EventData.of(OreGenOresPageEventData.KEY_SEARCH_QUERY, "#SearchInput.Value"), false);

        // Paging events.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#PrevPage",
            EventData.of(OreGenOresPageEventData.KEY_ACTION, "OGL_Prev"), false);
        // Prev and Next stay bound even on the first or last page; the bounds are handled by the
        // clamps below.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#NextPage",
            EventData.of(OreGenOresPageEventData.KEY_ACTION, "OGL_Next"), false);

        List<OreEntry> oreEntries = getOreEntries();
        List<OreEntry> filtered = filterOreEntries(oreEntries, search);
        int total = filtered.size();
        // Ceiling division with at least one page: 0 entries give 1 page, 30 give 1, and 31 give
        // 2.
        int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        if (pageIndex < 0) pageIndex = 0;
        // Writes the clamped value back to the field, so later Prev and Next presses start from a
        // valid page.
        if (pageIndex > pages - 1) pageIndex = pages - 1;

        // With 45 matches on page index 1, from is 30 and to is 45, so slots 0 to 14 are filled
        // and slots 15 to 29 are hidden.
        int from = pageIndex * PAGE_SIZE;
        int to = Math.min(total, from + PAGE_SIZE);

        ui.set("#PageTitle.Text", "Ore Types (" + total + ")");
        ui.set("#PageInfo.Text", "Page " + (pageIndex + 1) + " / " + pages);
        if (setSearchInput) {
            String s = search != null ? search : "";
            // A failure to set the input value is ignored so the rest of the page still renders.
            try {
                ui.set("#SearchInput.Value", s);
            } catch (Throwable ignored) {
            }
        }

        // The loop always covers all 30 template slots so rows left over from an earlier page are
        // hidden.
        for (int i = 0; i < PAGE_SIZE; i++) {
            String rowSel = "#OreRow" + i;
            String nameSel = "#OreName" + i;
            String tpSel = "#OreTp" + i;
            String tpLastSel = "#OreTpLast" + i;
            String tpDisSel = "#OreTpDisabled" + i;
            String probeSel = "#OreProbe" + i;

            int idx = from + i;
            if (idx < to) {
                OreEntry ent = filtered.get(idx);
                // Pack rows of the same family all send the same family key, so their buttons act
                // the same way.
                String id = ent != null ? ent.familyKey : ""; // probe/tp use family key
                ui.set(rowSel + ".Visible", true);
                ui.set(nameSel + ".Text", ent != null ? ent.display : "");

                // Button state: only enable when nearby or remembered in TeleportMemory.
                if (canTp) {
                    // Exactly one of the three widgets is visible: Tp when the ore is nearby, else
                    // Tp Last when TeleportMemory knows the ore or its family, else the disabled
                    // placeholder.
                    boolean hasCurrent = isOreNearby(id);
                    boolean hasLast = TeleportMemory.hasOre(memoryWorldScope, id)
                        || TeleportMemory.hasFamily(memoryWorldScope, id);

                    ui.set(tpSel + ".Visible", hasCurrent);
                    ui.set(tpLastSel + ".Visible", (!hasCurrent) && hasLast);
                    ui.set(tpDisSel + ".Visible", (!hasCurrent) && (!hasLast));
                } else {
                    ui.set(tpSel + ".Visible", false);
                    ui.set(tpLastSel + ".Visible", false);
                    ui.set(tpDisSel + ".Visible", true);
                }

                // Teleport button semantics:
                // - Tp: nearest ore location (radius search)
                // - Tp Last: teleport to last stored/memorized location
                if (canTp) {
                    // Uses the same conditions as above, so only the visible button gets an event
                    // binding.
                    boolean hasCurrent = isOreNearby(id);
                    boolean hasLast = TeleportMemory.hasOre(memoryWorldScope, id)
                        || TeleportMemory.hasFamily(memoryWorldScope, id);

                    if (hasCurrent) {
                        events.addEventBinding(CustomUIEventBindingType.Activating, tpSel,
                            EventData.of(OreGenOresPageEventData.KEY_ACTION, "OGL_Tp").append(OreGenOresPageEventData.KEY_ORE_ID, id), false);
                    }
                    if (!hasCurrent && hasLast) {
                        events.addEventBinding(CustomUIEventBindingType.Activating, tpLastSel,
                            EventData.of(OreGenOresPageEventData.KEY_ACTION, "OGL_TpLast").append(OreGenOresPageEventData.KEY_ORE_ID, id), false);
                    }
                }

                // Probe is bound on every filled row, whatever the teleport permission.
                events.addEventBinding(CustomUIEventBindingType.Activating, probeSel,
                    EventData.of(OreGenOresPageEventData.KEY_ACTION, "OGL_Probe").append(OreGenOresPageEventData.KEY_ORE_ID, id), false);
            } else {
                // Empty slots get no bindings; hiding the row hides their buttons too.
                ui.set(rowSel + ".Visible", false);
                ui.set(nameSel + ".Text", "");
            }
        }

        // Footer contains usage tip plus latest probe output.
        String footer = "Tip: Type to filter. Probe stores a nearby/representative coordinate. Teleport requires permission: dtapgaming.oregenlibrary.command.customoregen.tp.";
        // Probe output goes after a blank line below the fixed tip.
        if (lastProbeText != null && !lastProbeText.isBlank()) {
            footer = footer + "\n\n" + lastProbeText;
        }
        ui.set("#FooterText.Text", footer);
    }

    /**
     * Build the full list of ore types from:
     * - The Hytale BlockType asset map (ore families per asset pack)
     * - The current config snapshot (ensures config-only ores show up)
     *
     * The same base family can come from several packs (e.g. "Gold" from a modpack and "Gold" from Hytale).
     * Duplicate names are disambiguated via the asset Pack name.
     */
    private List<OreEntry> getOreEntries() {
        // Map family (normalized) -> packKey -> familyKey
        HashMap<String, HashMap<String, String>> famToPackToFamilyKey = new HashMap<>();
        // Also keep a best-effort "family display name" for fallback if needed.
        HashMap<String, String> famNormToFamilyKey = new HashMap<>();

        // 1) From the engine asset map (live Hytale content).
        try {
            // Builds a map from normalized family to pack to family key. putIfAbsent keeps the
            // first key seen, so "Ore_Gold_Stone" and "Ore_Gold_Sandstone" in one pack give a
            // single Gold entry.
            BlockTypeAssetMap<String, BlockType> am = BlockType.getAssetMap();
            Map<String, BlockType> map = (am != null) ? am.getAssetMap() : null;
            if (map != null) {
                for (Object kObj : map.keySet()) {
                    if (kObj == null) continue;
                    String key = String.valueOf(kObj);
                    // The prefix test is case-sensitive.
                    if (!key.startsWith("Ore_")) continue;

                    String familyKey = parseFamilyFromOreBlockKey(key);
                    if (familyKey == null || familyKey.isBlank()) continue;
                    String famNorm = normalizeFamilyKey(familyKey);

                    String packKey = null;
                    try {
                        // If looking up the pack throws, the same lookup is retried with the
                        // string form of the key before giving up.
                        packKey = am.getAssetPack((String) kObj);
                    } catch (Throwable ignored) {
                        try {
                            packKey = am.getAssetPack(key);
                        } catch (Throwable ignored2) {
                            // ignore
                        }
                    }

                    if (packKey == null || packKey.isBlank()) {
                        // A missing pack counts as the base game, which packKeyToDisplay shows as
                        // "Base Game".
                        packKey = "Hytale:Hytale";
                    }

                    famNormToFamilyKey.putIfAbsent(famNorm, familyKey);
                    famToPackToFamilyKey.computeIfAbsent(famNorm, k -> new HashMap<>()).putIfAbsent(packKey, familyKey);
                }
            }
        } catch (Throwable ignored) {
            // engine not ready or asset map not available
        }

        // 2) From config snapshot (ensures any config-added ores appear, even if not in the asset map).
        OreConfig cfg = plugin != null ? plugin.getLastConfigUnsafe() : null;
        // A config id adds a family only when the asset map has none for it, under the pseudo-pack
        // "From XML". Ids without the Ore_ prefix are used whole, so "Mithril" becomes family
        // "Mithril".
        if (cfg != null && cfg.getOres() != null) {
            for (OreDefinition od : cfg.getOres()) {
                if (od == null) continue;
                String id = od.getId();
                if (id == null || id.isBlank()) continue;
                String idTrim = id.trim();

                String familyKey = parseFamilyFromOreBlockKey(idTrim);
                if (familyKey == null || familyKey.isBlank()) {
                    // If not Ore_, allow plain ids too.
                    familyKey = idTrim;
                }
                String famNorm = normalizeFamilyKey(familyKey);

                // If we already have a pack entry (from asset map), don't synthesize a pack name.
                if (!famToPackToFamilyKey.containsKey(famNorm)) {
                    famNormToFamilyKey.putIfAbsent(famNorm, familyKey);
                    String pseudoPack = "From XML";
                    famToPackToFamilyKey.computeIfAbsent(famNorm, k -> new HashMap<>()).putIfAbsent(pseudoPack, familyKey);
                }
            }
        }

        ArrayList<OreEntry> out = new ArrayList<>();
        // With neither assets nor config, the page shows zero entries.
        if (famToPackToFamilyKey.isEmpty()) return out;

        ArrayList<String> famNorms = new ArrayList<>(famToPackToFamilyKey.keySet());
        famNorms.sort(String.CASE_INSENSITIVE_ORDER);

        for (String famNorm : famNorms) {
            HashMap<String, String> packs = famToPackToFamilyKey.get(famNorm);
            if (packs == null || packs.isEmpty()) continue;

            // The first family key seen for this normalized name sets the display text, so "Gold"
            // and "gold" from different sources share one spelling.
            String familyKey = famNormToFamilyKey.getOrDefault(famNorm, packs.values().iterator().next());
            String familyDisplay = (familyKey != null ? familyKey : "").replace('_', ' ').trim();
            if (familyDisplay.isBlank()) continue;

            // Decides the pack suffix. Gold only in the base game shows "Gold". Base plus a mod
            // shows "Gold (Base Game)" and "Gold (ModX)". A mod-only or config-only family shows
            // its pack, for example "(From XML)".
            boolean multi = packs.size() > 1;

            ArrayList<String> packKeys = new ArrayList<>(packs.keySet());
            packKeys.sort(Comparator.comparing(OreGenOresPage::packKeyToDisplay, String.CASE_INSENSITIVE_ORDER));

            for (String packKey : packKeys) {
                String packDisp = packKeyToDisplay(packKey);
                boolean isBase = (packKey == null || packKey.isBlank() || "Hytale:Hytale".equals(packKey));
                boolean showSuffix = multi || !isBase;

                String display = showSuffix ? (familyDisplay + " (" + packDisp + ")") : familyDisplay;
                String oreKey = familyKey + ORE_KEY_SEP + packKey;

                out.add(new OreEntry(display, oreKey, familyKey, packKey, multi));
            }
        }

        // The final order is by display text, case-insensitive. This replaces the family sort
        // above, and the stable sort keeps earlier order for ties.
        out.sort(Comparator.comparing(a -> a.display, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * "Ore_Gold_Stone" gives "Gold". Keys without the case-sensitive Ore_ prefix, the bare prefix,
     * or an empty first part such as "Ore__x" give null.
     */
    private static String parseFamilyFromOreBlockKey(String key) {
        // Expected pattern: Ore_<Family>_<Maybe rest...>
        if (key == null) return null;
        if (!key.startsWith("Ore_")) return null;
        String rest = key.substring("Ore_".length());
        if (rest.isBlank()) return null;
        String[] parts = rest.split("_");
        if (parts.length == 0) return null;
        String fam = parts[0] != null ? parts[0].trim() : "";
        return fam.isBlank() ? null : fam;
    }

    /**
     * Used as the merge key, so " Iron Ore" and "iron_ore" both become "iron_ore".
     */
    private static String normalizeFamilyKey(String familyKey) {
        if (familyKey == null) return "";
        return familyKey.trim().replace(' ', '_').toLowerCase(Locale.ROOT);
    }

    /**
     * A blank pack or the base pack shows as "Base Game". Otherwise it keeps the last path segment
     * and drops ".jar", so "mods/CoolOres.jar" becomes "CoolOres". A trailing slash leaves the
     * path unchanged, and a blank result falls back to the raw key.
     */
    private static String packKeyToDisplay(String packKey) {
        if (packKey == null || packKey.isBlank()) return "Base Game";
        if ("Hytale:Hytale".equals(packKey)) return "Base Game";

        String s = packKey.trim();
        int a = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        if (a >= 0 && (a + 1) < s.length()) {
            s = s.substring(a + 1);
        }

        // Drop mod file extension if present.
        if (s.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            s = s.substring(0, s.length() - ".jar".length());
        }

        if (s.isBlank()) return packKey;
        return s;
    }

    private static List<OreEntry> filterOreEntries(List<OreEntry> entries, String q) {
        // An empty query returns the given list itself; otherwise it keeps entries whose display
        // text contains the query, ignoring case, and sorts them the same way getOreEntries does.
        if (entries == null || entries.isEmpty()) return List.of();
        String qq = q != null ? q.trim().toLowerCase(Locale.ROOT) : "";
        if (qq.isEmpty()) return entries;
        ArrayList<OreEntry> out = new ArrayList<>();
        for (OreEntry e : entries) {
            if (e == null) continue;
            String s = e.display != null ? e.display : "";
            if (s.toLowerCase(Locale.ROOT).contains(qq)) {
                out.add(e);
            }
        }
        out.sort(Comparator.comparing(a -> a.display, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * Convert an ore id (family display name or full id) into the command argument used by /cog tp.
     * We keep it consistent with the rest of OreGenLibrary (which uses Ore_ prefixed ids).
     */
    private static String toTpOreArg(String familyOrId) {
        // Spaces become underscores and the prefix check ignores case. "gold ore" becomes
        // "Ore_gold_ore", and "ore_gold" is returned unchanged.
        if (familyOrId == null) return "";
        String s = familyOrId.trim().replace(' ', '_');
        if (s.isEmpty()) return "";
        if (s.regionMatches(true, 0, "ore_", 0, 4)) return s;
        return "Ore_" + s;
    }

    private String buildProbeText(String oreId) {
        // Supports both plain oreId values (family key/blockKey) and per-pack oreKeys
        // (familyKey + separator + packKey).
        String familyId = oreId != null ? oreId : "";
        String packKey = "";
        // Splits only on the first separator. "Gold||Hytale:Hytale" gives family "Gold" and pack
        // "Hytale:Hytale".
        if (familyId.contains(ORE_KEY_SEP)) {
            String[] pp = familyId.split(java.util.regex.Pattern.quote(ORE_KEY_SEP), 2);
            if (pp.length >= 1) familyId = pp[0] != null ? pp[0] : "";
            if (pp.length >= 2) packKey = pp[1] != null ? pp[1] : "";
        }
        familyId = familyId.trim();
        packKey = packKey.trim();

        OreConfig cfg = plugin != null ? plugin.getLastConfigUnsafe() : null;
        if (cfg == null || cfg.getOres() == null) {
            // Before any config has loaded, the footer shows only this line.
            return "Probe: config not loaded yet.";
        }

        OreDefinition found = null;
        // Match by normalized family key, not by exact BlockType id.
        String famNormTarget = normalizeFamilyKey(familyId);
        // Takes the first config ore whose derived family normalizes to the target. The pack key
        // only changes the printed text, never which rule is chosen.
        for (OreDefinition od : cfg.getOres()) {
            if (od == null) continue;
            String id = od.getId();
            if (id == null || id.isBlank()) continue;
            String idTrim = id.trim();

            // Match by derived family key
            String fam = parseFamilyFromOreBlockKey(idTrim);
            if (fam == null || fam.isBlank()) fam = idTrim;
            if (normalizeFamilyKey(fam).equals(famNormTarget)) {
                found = od;
                break;
            }
        }

        if (found == null) {
            String packDisp = packKeyToDisplay(packKey);
            // The pack suffix is added only when the id carried a pack key.
            return "Probe: no config rule for " + familyId + (packKey.isBlank() ? "" : (" (" + packDisp + ")"));
        }

        // Summarize high-signal fields.
        StringBuilder sb = new StringBuilder();
        sb.append("Probe: ").append(found.getId()).append("\n");
        if (!packKey.isBlank()) {
            sb.append("Pack: ").append(packKeyToDisplay(packKey)).append("\n");
        }

        // The template line is printed only for a non-blank base, and the radius only when it is
        // positive.
        TemplateRule tr = found.getTemplate();
        if (tr != null && tr.getBase() != null && !tr.getBase().isBlank()) {
            sb.append("Template: base=").append(tr.getBase());
            if (tr.getRadius() > 0) sb.append(" radius=").append(tr.getRadius());
            sb.append("\n");
        }

        List<SpawnRule> spawns = found.getSpawns();
        // This early return leaves out the trailing filter tip.
        if (spawns == null || spawns.isEmpty()) {
            sb.append("Spawns: (none)\n");
            return sb.toString();
        }

        sb.append("Spawns: ").append(spawns.size()).append("\n");

        // Show up to 8 spawn rules, sorted by name.
        ArrayList<SpawnRule> copy = new ArrayList<>(spawns);
        // Sorts a copy by lowercase name, with null names sorted as "" and so first. With 11
        // rules, 8 lines are printed followed by " ...".
        copy.sort(Comparator.comparing(a -> a.getName() != null ? a.getName().toLowerCase(Locale.ROOT) : ""));
        int limit = Math.min(8, copy.size());
        for (int i = 0; i < limit; i++) {
            var sr = copy.get(i);
            if (sr == null) continue;
            sb.append(" - ").append(sr.getName() != null ? sr.getName() : "(unnamed)");
            sb.append("  chance=").append(sr.getChancePerChunk());
            sb.append("  y=").append(sr.getMinY()).append("..").append(sr.getMaxY());
            sb.append("  veins=").append(sr.getVeinsMin()).append("..").append(sr.getVeinsMax());
            sb.append("  size=").append(sr.getVeinSizeMin()).append("..").append(sr.getVeinSizeMax());
            sb.append("\n");
        }
        if (copy.size() > limit) {
            sb.append(" ...\n");
        }

        sb.append("Tip: Filters (Biome/Zone/Category/Template) are applied server-side at generation time.");
        return sb.toString();
    }

    public static final class OreGenOresPageEventData {
        public static final String KEY_ACTION = "OGL_Action";
        public static final String KEY_ORE_ID = "OGL_OreId";
        public static final String KEY_SEARCH_QUERY = "@OGL_SearchQuery";

        public static final BuilderCodec<OreGenOresPageEventData> CODEC = BuilderCodec.builder(OreGenOresPageEventData.class, OreGenOresPageEventData::new)
            .addField(new KeyedCodec<>(OreGenOresPageEventData.KEY_ACTION, Codec.STRING), (d, v) -> d.action = v, d -> d.action)
            .addField(new KeyedCodec<>(OreGenOresPageEventData.KEY_ORE_ID, Codec.STRING), (d, v) -> d.oreId = v, d -> d.oreId)
            .addField(new KeyedCodec<>(OreGenOresPageEventData.KEY_SEARCH_QUERY, Codec.STRING), (d, v) -> d.searchQuery = v, d -> d.searchQuery)
            .build();

        private String action;
        private String oreId;
        private String searchQuery;

        public String getAction() { return action; }
        public void setAction(String action) { this.action = action; }

        public String getOreId() { return oreId; }
        public void setOreId(String oreId) { this.oreId = oreId; }

        public String getSearchQuery() { return searchQuery; }
        public void setSearchQuery(String searchQuery) { this.searchQuery = searchQuery; }
    }

}
