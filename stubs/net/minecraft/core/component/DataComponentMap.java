// Stand-in for Minecraft's DataComponentMap: the components of a stack, read-only.
package net.minecraft.core.component;

import java.util.Set;

public interface DataComponentMap {
    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    int size();

    default boolean has(DataComponentType<?> type) { return get(type) != null; }

    default boolean isEmpty() { return size() == 0; }
}
