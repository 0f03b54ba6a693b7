/* Stand-in for the game server's API (not the real server): a column's ten section holders while it is pre-loaded; null once its sections are entities. */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class ChunkColumn implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ChunkColumn> TYPE = new ComponentType<>(ChunkColumn.class);

    private volatile Holder<ChunkStore>[] sectionHolders;

    public ChunkColumn(Holder<ChunkStore>[] sectionHolders) {
        this.sectionHolders = sectionHolders;
    }

    public static ComponentType<ChunkStore, ChunkColumn> getComponentType() {
        return TYPE;
    }

    public Holder<ChunkStore>[] getSectionHolders() {
        return sectionHolders;
    }

    public void takeSectionHolders() {
        sectionHolders = null;
    }
}
