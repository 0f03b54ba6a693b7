/* Stand-in for the game server's API (not the real server): a page without events. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class BasicCustomUIPage extends CustomUIPage {
    protected BasicCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime) {
        super(playerRef, lifetime);
    }

    public abstract void build(UICommandBuilder ui);

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events, Store<EntityStore> store) {
        build(ui);
    }
}
