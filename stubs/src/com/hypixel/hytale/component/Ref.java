/* Stand-in for the game server's API (not the real server): a handle to one entity of a store. */
package com.hypixel.hytale.component;

public final class Ref<ECS> {
    private final Store<ECS> store;

    Ref(Store<ECS> store) {
        this.store = store;
    }

    /** True while the entity is in its store. */
    public boolean isValid() {
        return store.contains(this);
    }

    public Store<ECS> getStore() {
        return store;
    }
}
