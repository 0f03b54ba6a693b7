/* Stand-in for the game server's API (not the real server): the player component of an entity. */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(Player.class);

    private final Ref<EntityStore> reference;
    private final PageManager pageManager;

    public Player(Ref<EntityStore> reference, PageManager pageManager) {
        this.reference = reference;
        this.pageManager = pageManager;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }
}
