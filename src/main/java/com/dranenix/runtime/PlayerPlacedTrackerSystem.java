/*
 * Listens to every block placement and reports the position and placed block id to the plugin,
 * which records player-placed blocks. Cancelled events, events without a target, torch placements
 * and calls made before the plugin instance exists are skipped.
 */
package com.dranenix.runtime;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dranenix.OreGenLibraryPlugin;

import java.util.Locale;

import org.joml.Vector3i;

/**
 * Records blocks placed by players with the plugin, skipping torches.
 */
public final class PlayerPlacedTrackerSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

    public PlayerPlacedTrackerSystem() {
        super(PlaceBlockEvent.class);
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Matches any archetype, so placements from every entity reach handle.
        return Query.any();
    }

    @Override
    public void handle(int index,
                       ArchetypeChunk<EntityStore> chunk,
                       Store<EntityStore> store,
                       CommandBuffer<EntityStore> commandBuffer,
                       PlaceBlockEvent event) {
        if (event == null || store == null) {
            return;
        }
        if (event.isCancelled()) {
            return;
        }
        Vector3i target = event.getTargetBlock();
        if (target == null) {
            return;
        }
        ItemStack hand = event.getItemInHand();
        String blockKey = "";
        try {
            if (hand != null) {
                blockKey = hand.getBlockKey();
                if (blockKey == null || blockKey.isBlank()) {
                    // Falls back to the item id when the stack has no block key.
                    blockKey = hand.getItemId();
                }
            }
        } catch (Throwable ignored) {
        }
        // A failure above leaves blockKey at whatever it held then. An empty hand keeps "", and
        // such placements are still recorded with an empty key.
        if (blockKey == null) {
            blockKey = "";
        }
        // Torch detection is a substring test on the trimmed, lowercase id, so any id containing
        // "torch" matches.
        String bk = blockKey.trim().toLowerCase(Locale.ROOT);
        // Torch placements are not recorded.
        if (bk.contains("torch")) {
            return;
        }
        OreGenLibraryPlugin plugin = OreGenLibraryPlugin.getInstance();
        if (plugin == null) {
            return;
        }
        // The store's external data, the EntityStore, leads to the world; its name keys the
        // record.
        String worldName = store.getExternalData().getWorld().getName();
        // The original key, not the trimmed lowercase one, is passed on.
        plugin.recordPlayerPlacedBlock(
                worldName, target.x, target.y, target.z, blockKey);
    }
}
