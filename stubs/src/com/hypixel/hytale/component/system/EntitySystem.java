/* Stand-in for the game server's API (not the real server): common base of the systems a store runs. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.query.Query;

public abstract class EntitySystem<ECS> {
    public abstract Query<ECS> getQuery();
}
