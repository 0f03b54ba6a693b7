/* Stand-in for the game server's API (not the real server): a page whose event data is decoded into T by a codec. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.Gson;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.Map;

public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {
    private final BuilderCodec<T> eventDataCodec;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
        super(playerRef, lifetime);
        this.eventDataCodec = eventDataCodec;
    }

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    @Override
    public void receiveEvent(Ref<EntityStore> ref, Store<EntityStore> store, String json) {
        Map<?, ?> map = new Gson().fromJson(json, Map.class);
        handleDataEvent(ref, store, eventDataCodec.decode(map));
    }
}
