/* Stand-in for the game server's API (not the real server): which entities a system applies to. */
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

public interface Query<ECS> {
    boolean test(Store<ECS> store, Ref<ECS> ref);

    static <E> Query<E> any() {
        return (store, ref) -> true;
    }

    @SafeVarargs
    static <E> Query<E> and(Query<E>... queries) {
        return (store, ref) -> {
            for (Query<E> q : queries) {
                if (!q.test(store, ref)) return false;
            }
            return true;
        };
    }
}
