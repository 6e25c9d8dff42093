// Stand-in for Minecraft's HolderLookup: access to registries while (de)serializing data.
package net.minecraft.core;

public interface HolderLookup<T> {
    /** The registries in reach (items and the other built-in ones here). */
    interface Provider {
        default <T> java.util.Optional<Registry<T>> lookup(net.minecraft.resources.ResourceLocation registryId) {
            return java.util.Optional.ofNullable(net.minecraft.core.registries.BuiltInRegistries.byName(registryId));
        }
    }
}
