/*
 * Builds the /customoregen command tree, also reachable as /cog, by registering every subcommand
 * under one collection whose permission group is set to Creative for the whole tree.
 */
package com.dranenix.commands;

import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.dranenix.OreGenLibraryPlugin;

import java.util.Objects;

public class CustomOreGenCommand extends AbstractCommandCollection {

    public CustomOreGenCommand(OreGenLibraryPlugin plugin) {
        super("customoregen", "Reload and apply CustomOreTypes ore generation");
        Objects.requireNonNull(plugin);
        addAliases("cog", "COG");

        // Gate the entire command tree at the collection level.
        setPermissionGroup(GameMode.Creative);

        // Subcommands that need reload or runtime state receive the plugin; the guide and biome
        // lookups are built without it.
        addSubCommand(new ReloadCommand(plugin));
        addSubCommand(new RetrogenOresCommand(plugin));
        addSubCommand(new RetrogenLocalCommand(plugin));
        addSubCommand(new RetrogenPromptCommand(plugin));

        addSubCommand(new GuideCommand());

        addSubCommand(new ListBiomesCommand());
        addSubCommand(new ListKnownBiomesCommand());
        addSubCommand(new ListOresCommand(plugin));
        addSubCommand(new CurrentBiomeCommand());

        addSubCommand(new TpCommand(plugin));
    }
}
