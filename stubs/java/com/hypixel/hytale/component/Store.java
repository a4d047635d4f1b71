/*
 * Stand-in for the Hytale server API (not the real one): the entities of a world and their
 * components, kept in maps.
 */
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store<ECS> {
    private final ECS externalData;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> components = new ConcurrentHashMap<>();

    public Store(ECS externalData) {
        this.externalData = externalData;
    }

    public ECS getExternalData() {
        return externalData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> entity = components.get(ref);
        return entity == null ? null : (T) entity.get(type);
    }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        components.computeIfAbsent(ref, key -> new ConcurrentHashMap<>()).put(type, component);
    }

    public void removeEntity(Ref<ECS> ref) {
        components.remove(ref);
        ref.invalidate();
    }
}
