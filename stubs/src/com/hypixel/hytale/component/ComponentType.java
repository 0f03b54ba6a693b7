/* Stand-in for the game server's API (not the real server): the key of one component kind, also a query matching entities that hold it. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public final class ComponentType<ECS, T> implements Query<ECS> {
    private final Class<T> typeClass;

    public ComponentType(Class<T> typeClass) {
        this.typeClass = typeClass;
    }

    @Override
    public boolean test(Store<ECS> store, Ref<ECS> ref) {
        return store.getComponent(ref, this) != null;
    }

    @Override
    public String toString() {
        return "ComponentType[" + typeClass.getSimpleName() + "]";
    }
}
