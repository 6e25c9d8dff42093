// Stand-in for Minecraft's BuiltInRegistries: the game's fixed registries (items, entity types and creative tabs here).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** Items by id; unknown ids give minecraft:air. */
    public static final Registry<Item> ITEM = new MappedRegistry<>(ResourceLocation.withDefaultNamespace("item"), ResourceLocation.withDefaultNamespace("air"));

    /** Entity types by id. */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(ResourceLocation.withDefaultNamespace("entity_type"));

    /** Creative inventory tabs by id. */
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(ResourceLocation.withDefaultNamespace("creative_mode_tab"));

    static { Items.bootstrap(); net.minecraft.world.item.CreativeModeTabs.bootstrap(); }

    /** The registry with this registry id, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byName(ResourceLocation id) {
        if (ITEM.key().equals(id)) return (Registry<T>) ITEM;
        return null;
    }
}
