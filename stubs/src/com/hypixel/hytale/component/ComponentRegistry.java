/* Stand-in for the game server's API (not the real server): the systems registered for one kind of store. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntitySystem;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentRegistry<ECS> {
    private final List<EntitySystem<ECS>> systems = new CopyOnWriteArrayList<>();

    public void registerSystem(EntitySystem<ECS> system) {
        systems.add(system);
    }

    public boolean hasSystemClass(Class<?> systemClass) {
        for (EntitySystem<ECS> s : systems) {
            if (s.getClass() == systemClass) return true;
        }
        return false;
    }

    public List<EntitySystem<ECS>> getSystems() {
        return systems;
    }

    public void clear() {
        systems.clear();
    }
}
