/* Stand-in for the game server's API (not the real server): entities and their components for one world, and the systems run over them. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.EntitySystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class Store<ECS> {
    private final ECS externalData;
    private final ComponentRegistry<ECS> registry;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> entities = new ConcurrentHashMap<>();
    private final Map<ComponentType<ECS, ?>, BiConsumer<Ref<ECS>, Object>> putListeners = new ConcurrentHashMap<>();

    public Store(ECS externalData, ComponentRegistry<ECS> registry) {
        this.externalData = externalData;
        this.registry = registry;
    }

    public ECS getExternalData() {
        return externalData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        if (ref == null || !ref.isValid()) return null;
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        if (components == null) throw new IllegalStateException("Entity is not in this store");
        components.put(type, component);
        BiConsumer<Ref<ECS>, Object> listener = putListeners.get(type);
        if (listener != null) listener.accept(ref, component);
    }

    public <T> void removeComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        if (components != null) components.remove(type);
    }

    /** Stand-in hook: called whenever a component of this type is put on an entity. */
    @SuppressWarnings("unchecked")
    public <T> void onPut(ComponentType<ECS, T> type, BiConsumer<Ref<ECS>, T> listener) {
        putListeners.put(type, (BiConsumer<Ref<ECS>, Object>) (BiConsumer<?, ?>) listener);
    }

    boolean contains(Ref<ECS> ref) {
        return entities.containsKey(ref);
    }

    public Ref<ECS> addEntity(Holder<ECS> holder) {
        Ref<ECS> ref = new Ref<>(this);
        entities.put(ref, new ConcurrentHashMap<>(holder.components));
        return ref;
    }

    /** Sends an entity event to every registered event system of its type whose query matches the entity. */
    @SuppressWarnings("unchecked")
    public <E> void invoke(Ref<ECS> ref, E event) {
        for (EntitySystem<ECS> system : registry.getSystems()) {
            if (system instanceof EntityEventSystem<ECS, ?> es && es.getEventType().isInstance(event)
                    && es.getQuery().test(this, ref)) {
                ((EntityEventSystem<ECS, E>) es).handle(0, new ArchetypeChunk<>(this, List.of(ref)), this,
                        new CommandBuffer<>(this), event);
            }
        }
    }

    /** Runs every ticking system once over the entities its query matches. */
    public void tick(float dt) {
        for (EntitySystem<ECS> system : registry.getSystems()) {
            if (!(system instanceof EntityTickingSystem<ECS> ts)) continue;
            List<Ref<ECS>> matching = new ArrayList<>();
            for (Ref<ECS> ref : entities.keySet()) {
                if (ts.getQuery().test(this, ref)) matching.add(ref);
            }
            ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(this, matching);
            // Changes made through this buffer are not queued, since it only reads the store,
            // whereas the server's command buffer holds structural changes until the systems have
            // run.
            CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
            for (int i = 0; i < matching.size(); i++) {
                ts.tick(dt, i, chunk, this, buffer);
            }
        }
    }
}
