// Stand-in for Minecraft's Registry: ids mapped to values both ways, in registration order.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** The registry's own id (e.g. minecraft:item). */
    ResourceLocation key();

    /** The value with this id; a defaulted registry gives its default for unknown ids, others null. */
    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    Optional<T> getOptional(ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceLocation, T>> entrySet();

    int size();

    Stream<T> stream();

    <V extends T> V registerValue(ResourceLocation id, V value);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) { return registry.registerValue(id, value); }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) { return registry.registerValue(ResourceLocation.parse(id), value); }
}
