/*
 * Lists every biome name configured in the active world generator. It first tries the biomes page
 * in CONFIGURED mode; otherwise it builds a text page from WorldgenIntrospection, and if that page
 * does not open either, it sends the names as chat lines, capped at 120.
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
import com.dranenix.runtime.WorldgenIntrospection;
import com.dranenix.ui.OreGenBiomesPage;
import com.dranenix.ui.UiUtil;

import java.util.List;

public class ListBiomesCommand extends AbstractPlayerCommand {

    public ListBiomesCommand() {
        super("listbiomes", "List all biomes configured in the active world generator");
    }

    @Override
    protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
        if (world == null) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] No world context."));
            return;
        }

        // When the dedicated page opens the command is done; 64 is passed in the page's last
        // argument, the same slot the known-biomes command fills with its radius.
        if (UiUtil.openBiomesPage(ctx, store, ref, player, world, OreGenBiomesPage.Mode.CONFIGURED, 64)) {
            return;
        }

        List<String> biomes = WorldgenIntrospection.getConfiguredBiomeNamesSorted(world);

        // The count in the title is the raw list size, which still includes any null or blank
        // entries skipped below.
        String title = "Configured Biomes (" + biomes.size() + ")";
        StringBuilder body = new StringBuilder();
        // An empty list still produces a page, with a placeholder line.
        if (biomes.isEmpty()) {
            body.append("(none found)\n");
        } else {
            for (String b : biomes) {
                if (b == null || b.isBlank()) continue;
                body.append("- ").append(b).append("\n");
            }
        }

        String footer = "Tip: /cog listknownbiomes --radius=64   |   /cog currentbiome";
        boolean opened = UiUtil.openTextPage(ctx, store, ref, player, world, title, body.toString(), footer);

        if (!opened) {
            // Fallback: chat lines
            ctx.sendMessage(Message.raw("[OreGenLibrary] " + title));
            int printed = 0;
            // Caps chat output at 120 names; with 150 names the loop prints 120 and then reports
            // 30 more.
            int maxLines = 120;
            for (String b : biomes) {
                if (b == null || b.isBlank()) continue;
                ctx.sendMessage(Message.raw("  - " + b));
                printed++;
                if (printed >= maxLines) {
                    int remaining = Math.max(0, biomes.size() - printed);
                    if (remaining > 0) {
                        ctx.sendMessage(Message.raw("  ... (" + remaining + " more)"));
                    }
                    break;
                }
            }
        }
    }
}
