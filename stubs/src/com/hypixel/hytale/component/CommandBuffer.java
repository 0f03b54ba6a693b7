/* Stand-in for the game server's API (not the real server): component access handed to systems; it reads the store directly. */
package com.hypixel.hytale.component;

public class CommandBuffer<ECS> {
    private final Store<ECS> store;

    public CommandBuffer(Store<ECS> store) {
        this.store = store;
    }

    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return store.getComponent(ref, type);
    }

}
