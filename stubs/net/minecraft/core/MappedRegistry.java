// Stand-in for Minecraft's MappedRegistry: a Registry kept in linked hash maps, with an optional default.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Defaulting lives in this one class here; Minecraft splits it into DefaultedMappedRegistry.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceLocation key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceLocation key) { this(key, null); }

    /** A registry whose unknown ids resolve to the value registered under defaultId. */
    public MappedRegistry(ResourceLocation key, ResourceLocation defaultId) { this.key = key; this.defaultId = defaultId; }

    @Override public ResourceLocation key() { return key; }

    @Override public synchronized T get(ResourceLocation id) {
        T v = id == null ? null : byId.get(id);
        return v != null || defaultId == null ? v : byId.get(defaultId);
    }

    @Override public synchronized ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null || defaultId == null ? id : defaultId;
    }

    @Override public synchronized Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(id == null ? null : byId.get(id)); }
    @Override public synchronized boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    @Override public synchronized Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet())); }
    @Override public synchronized Set<Map.Entry<ResourceLocation, T>> entrySet() { return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.entrySet())); }
    @Override public synchronized int size() { return byId.size(); }
    @Override public synchronized Stream<T> stream() { return new java.util.ArrayList<>(byId.values()).stream(); }
    @Override public synchronized Iterator<T> iterator() { return new java.util.ArrayList<>(byId.values()).iterator(); }

    /**
     * Registration is never refused for coming late: unlike Minecraft, this registry has no frozen
     * state, only the duplicate-id check.
     */
    @Override public synchronized <V extends T> V registerValue(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }
}
