/* Stand-in for the game server's API (not the real server): a connected player, also a component of his entity. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.UUID;
import java.util.function.BiConsumer;

public class PlayerRef implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>(PlayerRef.class);

    private final UUID uuid;
    private final String username;
    private final BiConsumer<PlayerRef, String> chat;
    private volatile Ref<EntityStore> reference;
    private volatile GameMode gameMode = GameMode.Creative;

    /** chat receives every message sent to this player. */
    public PlayerRef(UUID uuid, String username, BiConsumer<PlayerRef, String> chat) {
        this.uuid = uuid;
        this.username = username;
        this.chat = chat;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public void sendMessage(Message message) {
        chat.accept(this, message.getRawText());
    }

    public boolean hasPermission(String node) {
        return PermissionsModule.get().hasPermission(uuid, node);
    }
}
