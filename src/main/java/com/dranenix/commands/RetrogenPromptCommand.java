/*
 * Handles /cog retrogenprompt. After the shared permission check it allows at most one of four
 * flags and passes the chosen answer to the plugin, which owns the pending action and its prompt.
 * With no flag it tries to open the prompt UI and, failing that, reports the pending summary as
 * text.
 */
package com.dranenix.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.FlagArg;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.OreGenLibraryPlugin;

import java.util.Objects;

/**
 * Approves or declines pending retrogen actions.
 */
public final class RetrogenPromptCommand extends AbstractPlayerCommand {
    private final OreGenLibraryPlugin plugin;
    private final FlagArg acceptArg;
    private final FlagArg acceptWithDeclinedArg;
    private final FlagArg declineArg;
    private final FlagArg lastPromptArg;

    public RetrogenPromptCommand(OreGenLibraryPlugin plugin) {
        super("retrogenprompt", "Approve or decline pending retro-generation actions.");
        this.plugin = Objects.requireNonNull(plugin);
        this.acceptArg = this.withFlagArg("accept", "Approve pending retrogen actions.");
        this.acceptWithDeclinedArg = this.withFlagArg("accept-with-declined", "Approve and include previously declined retrogen changes.");
        this.declineArg = this.withFlagArg("decline", "Decline pending retrogen actions.");
        this.lastPromptArg = this.withFlagArg("lastprompt", "Re-opens the last declined retrogen prompt.");
    }

    @Override
    protected void execute(
        CommandContext ctx,
        Store<EntityStore> store,
        Ref<EntityStore> ref,
        PlayerRef player,
        World world
    ) {
        if (!plugin.canHandleRetrogenPrompt(player)) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] You do not have retrogen prompt permission."));
            return;
        }

        boolean accept = acceptArg.provided(ctx);
        boolean acceptWithDeclined = acceptWithDeclinedArg.provided(ctx);
        boolean decline = declineArg.provided(ctx);
        boolean lastPrompt = lastPromptArg.provided(ctx);
        // Counting the flags rejects any combination of two or more before anything runs; a count
        // of zero means show the prompt or a status.
        int selected = 0;
        if (accept) selected++;
        if (acceptWithDeclined) selected++;
        if (decline) selected++;
        if (lastPrompt) selected++;
        if (selected > 1) {
            ctx.sendMessage(Message.raw("[OreGenLibrary] Choose one: --accept, --accept-with-declined, --decline, or --lastprompt."));
            return;
        }
        // This flag only re-queues declined ores for the next prompt; it opens nothing and
        // approves nothing.
        if (lastPrompt) {
            plugin.requeueDeclinedOres();
            ctx.sendMessage(Message.raw("[OreGenLibrary] Previously declined ores have been re-queued for the next retrogen prompt."));
            return;
        }

        // With no flag, the store-and-ref overload is tried first and the world overload second,
        // and the first one that opens ends the command.
        if (selected == 0) {
            boolean opened = plugin.tryOpenRetrogenPromptForPlayer(store, ref, player, true);
            if (!opened) {
                opened = plugin.tryOpenRetrogenPromptForPlayer(world, player, true);
            }
            if (opened) {
                return;
            }
        }
        // This is reached with no flag only when neither attempt opened a prompt; a null or blank
        // summary is reported as no pending prompt.
        if (selected == 0) {
            String summary = plugin.getPendingRetrogenSummary();
            if (summary != null && !summary.isBlank()) {
                ctx.sendMessage(Message.raw("[OreGenLibrary] Pending retrogen: " + summary));
                ctx.sendMessage(Message.raw("[OreGenLibrary] Use /cog retrogenprompt --accept, --accept-with-declined, or --decline"));
            } else {
                ctx.sendMessage(Message.raw("[OreGenLibrary] No pending retrogen prompt."));
            }
            return;
        }

        // Exactly one flag is set at this point, so the else branch means --decline.
        OreGenLibraryPlugin.RetrogenPromptDecision decision;
        if (acceptWithDeclined) {
            decision = OreGenLibraryPlugin.RetrogenPromptDecision.ACCEPT_WITH_DECLINED;
        } else if (accept) {
            decision = OreGenLibraryPlugin.RetrogenPromptDecision.ACCEPT_CURRENT;
        } else {
            decision = OreGenLibraryPlugin.RetrogenPromptDecision.DECLINE;
        }
        plugin.handlePendingRetrogenPromptResponse(player, decision);
    }
}
