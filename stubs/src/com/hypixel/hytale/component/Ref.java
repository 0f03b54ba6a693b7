/* Stand-in for the game server's API (not the real server): a handle to one entity of a store. */
package com.hypixel.hytale.component;

public final class Ref<ECS> {
    private final Store<ECS> store;
    private volatile boolean valid = true;

    Ref(Store<ECS> store) {
        this.store = store;
    }

    public boolean isValid() {
        return valid;
    }

    public Store<ECS> getStore() {
        return store;
    }

    void invalidate() {
        valid = false;
    }
}
