/*
 * Opens the ore types page for the caller. If the page cannot be shown, it replies instead with
 * the number of ores in the plugin's last loaded configuration.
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
import com.dranenix.OreGenLibraryPlugin;
import com.dranenix.ui.UiUtil;

import java.util.Objects;

public final class ListOresCommand extends AbstractPlayerCommand {

    /**
     * Both the page and the fallback read the plugin's current configuration through this
     * reference.
     */
    private final OreGenLibraryPlugin plugin;

    public ListOresCommand(OreGenLibraryPlugin plugin) {
        super("listore", "Open the Ore Types UI (search + teleport + probe)");
        this.plugin = Objects.requireNonNull(plugin);
    }

    @Override
    protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
        boolean opened = UiUtil.openOresPage(ctx, store, ref, player, world, plugin);
        // The count is 0 when no configuration has been loaded yet; otherwise it is the size of
        // its ore list.
        if (!opened) {
            // Best-effort fallback: show a single chat line (different from the UI).
            ctx.sendMessage(Message.raw("[OreGenLibrary] (UI unavailable) Loaded ore count: "
                    + (plugin.getLastConfigUnsafe() != null ? plugin.getLastConfigUnsafe().getOres().size() : 0)));
        }
    }
}
