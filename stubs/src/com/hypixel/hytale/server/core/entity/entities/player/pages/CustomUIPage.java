/* Stand-in for the game server's API (not the real server): a custom page shown to one player. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class CustomUIPage {
    protected final PlayerRef playerRef;
    protected final CustomPageLifetime lifetime;
    volatile PageManager manager;

    protected CustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events, Store<EntityStore> store);

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, String data) {
    }

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    /** Stand-in: delivers the JSON data of a bound element event. */
    public void receiveEvent(Ref<EntityStore> ref, Store<EntityStore> store, String json) {
        handleDataEvent(ref, store, json);
    }

    /** Builds the page again and shows it; throws when the page is not open. */
    protected void rebuild() {
        PageManager pm = manager;
        if (pm == null || pm.getCustomPage() != this) throw new IllegalStateException("Page is not open");
        pm.show(this);
    }

    protected void sendUpdate(UICommandBuilder ui, UIEventBuilder events, boolean clear) {
        PageManager pm = manager;
        if (pm == null || pm.getCustomPage() != this) throw new IllegalStateException("Page is not open");
        pm.update(ui, events, clear);
    }

    protected void close() {
        PageManager pm = manager;
        if (pm != null && pm.getCustomPage() == this) pm.dismiss();
    }
}
