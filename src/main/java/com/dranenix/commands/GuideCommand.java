/*
 * Opens a read-only guide page describing the ore XML format, where the files go and the available
 * /cog commands, and falls back to a single chat hint if the page cannot be shown. The constructor
 * tries, by reflection, several setter names that could remove the permission requirement; each
 * attempt is independent, and a setter that is absent is skipped without error.
 */
package com.dranenix.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.ui.UiUtil;

import java.lang.reflect.Method;

/**
 * Shows the modder guide (read-only text) in a custom UI page.
 *
 * The permission requirement is cleared so /cog guide is always allowed.
 */
public class GuideCommand extends AbstractPlayerCommand {

    /**
     * Every call runs whether or not an earlier one succeeded, so if the API has more than one of
     * these setters, all of them are applied.
     */
    private static void disablePermissionRequirement(GuideCommand cmd) {
        // Try a handful of possible APIs across SDK updates.
        tryInvoke(cmd, "setPermission", new Class[]{String.class}, new Object[]{""});
        tryInvoke(cmd, "setPermissionNode", new Class[]{String.class}, new Object[]{""});
        tryInvoke(cmd, "setRequiredPermission", new Class[]{String.class}, new Object[]{""});
        // The boolean-typed variants are tried with false, the string-typed ones with an empty
        // permission name.
        tryInvoke(cmd, "setPermissionRequired", new Class[]{boolean.class}, new Object[]{false});
        tryInvoke(cmd, "setRequiresPermission", new Class[]{boolean.class}, new Object[]{false});
    }

    /**
     * getMethod finds only public methods, inherited ones included, whose parameter types match
     * exactly, so a boolean setter is not matched by a Boolean one. Any Throwable, whether the
     * method is absent or inaccessible or throws, is swallowed and the constructor carries on.
     */
    private static void tryInvoke(Object target, String method, Class<?>[] sig, Object[] args) {
        try {
            Method m = target.getClass().getMethod(method, sig);
            // setAccessible allows the call when the public method is declared on a class that is
            // not public.
            m.setAccessible(true);
            m.invoke(target, args);
        } catch (Throwable ignored) {
        }
    }

    public GuideCommand() {
        super("guide", "Open the CustomOreGen modder guide panel");
        // Runs after super(...) so the base command is fully set up before its permission settings
        // are changed.
        disablePermissionRequirement(this);
    }

    @Override
    protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
        final String title = "OreGenLibrary -- Modder Guide";

        // The entries are joined with \n, so each argument becomes one line and each empty string
        // becomes a blank line between sections.
        final String body = String.join("\n",
                "=== Export Help Docs (buttons above) ===",
                "• Files export to the location shown on the bottom status line.",
                "• Bundled docs:",
                "    - exampleCustomOreTypes.xml",
                "    - OreGenLibrary_XML_Reference.html",
                "    - OreGenLibrary_XML_Builder.html",
                "    - example_mod_pack.zip",
                "",
                "=== Where the XML goes ===",
                "• In your mod pack, create:  Ore_Gen/CustomOreTypes.xml",
                "• OreGenLibrary scans both:",
                "    - %AppData%/Hytale/UserData/Mods",
                "    - %AppData%/Hytale/UserData/Saves/<YourSave>/mods  (best-effort)",
                "",
                "=== Basic structure ===",
                "<Ores>",
                "  <Ore id=\"MyOre\" enabled=\"true\">",
                "    <Spawn name=\"myore_desert\" chancePerChunk=\"0.35\" yMin=\"10\" yMax=\"80\" veinsMin=\"4\" veinsMax=\"9\" veinSizeMin=\"4\" veinSizeMax=\"9\">",
                "      <Biome include=\"Canyon\"/>                 (generic token; matches any *_Canyon_* biome)",
                "      <Biome include=\"Canyon_Beach_Lava\"/>      (AND match; must contain all 3 segments)",
                "      <Zone zone=\"4\" tier=\"5\"/>               (matches Zone4_*_Tier5)",
                "      <Category include=\"shore\"/>               (matches zone4_shore_tier5 discovery keys)",
                "      <Variant hostBlock=\"Stone\" oreBlock=\"Ore_MyOre_Stone\"/>",
                "    </Spawn>",
                "    <Template base=\"Mithril\" radius=\"8\" nearChance=\"0.75\"/>",
                "  </Ore>",
                "</Ores>",
                "",
                "=== Finding real names ===",
                "• /cog listbiomes      (UI)  = all configured biome names for this worldgen",
                "• /cog listknownbiomes (UI)  = biomes around you (uses biome map)",
                "• /cog currentbiome    (chat) = your current biome + zone + discoveryKey",
                "• /cog listore         (UI)  = all custom ore ids loaded (search + probe)",
                "",
                "=== Notes ===",
                "- /cog guide is always allowed.",
                "- Teleport buttons/commands are permission-gated by your server.",
                "",
                "=== Commands ===",
                "• /cog reload",
                "• /cog reload --clear [--radius=<chunks>]   (permission)",
                "• /cog guide",
                "• /cog listbiomes",
                "• /cog listknownbiomes",
                "• /cog listore",
                "• /cog currentbiome",
                "• /cog tp --Biome=<Query> [--radius=<chunks>] [--maxY=<y>] [--next=<n>]   (permission)",
                "• /cog tp --ore=<OreId|Family> [--radius=<chunks>] [--maxY=<y>] [--next=<n>]   (permission)",
                ""
        );

        final String footer = "Tip: Press ESC to close. If another mod's UI is open, close it first.";

        // openGuidePage returns false when the page could not be opened; only then is the chat
        // fallback sent, so a successful open produces no chat output.
        boolean opened = UiUtil.openGuidePage(ctx, store, ref, player, world, title, body, footer);
        if (!opened) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] (UI unavailable) Use: /cog listbiomes to find real biome names."));
        }
    }
}
