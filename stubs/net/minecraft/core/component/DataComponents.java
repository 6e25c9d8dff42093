// Stand-in for Minecraft's DataComponents: the item component kinds the mod reads or sets.
package net.minecraft.core.component;

import com.google.gson.JsonParser;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Rarity;

public final class DataComponents {
    private DataComponents() {}

    private static final Map<ResourceLocation, DataComponentType<?>> BY_ID = new LinkedHashMap<>();

    /** A custom display name, stored as component JSON. */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
        c -> StringTag.valueOf(ComponentSerialization.toJson(c).toString()),
        t -> ComponentSerialization.fromJson(JsonParser.parseString(t.getAsString())));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name",
        c -> StringTag.valueOf(ComponentSerialization.toJson(c).toString()),
        t -> ComponentSerialization.fromJson(JsonParser.parseString(t.getAsString())));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", IntTag::valueOf, t -> ((NumericTag) t).getAsInt());
    public static final DataComponentType<Integer> DAMAGE = register("damage", IntTag::valueOf, t -> ((NumericTag) t).getAsInt());
    public static final DataComponentType<Rarity> RARITY = register("rarity",
        r -> StringTag.valueOf(r.name().toLowerCase(java.util.Locale.ROOT)), t -> Rarity.valueOf(t.getAsString().toUpperCase(java.util.Locale.ROOT)));

    /** The owner of a player head, stored as {name, id, properties: [{name, value, signature}]}. */
    public static final DataComponentType<net.minecraft.world.item.component.ResolvableProfile> PROFILE = register("profile",
        net.minecraft.world.item.component.ResolvableProfile::save, net.minecraft.world.item.component.ResolvableProfile::load);

    private static <T> DataComponentType<T> register(String path, Function<T, Tag> toTag, Function<Tag, T> fromTag) {
        DataComponentType<T> type = new DataComponentType<>(ResourceLocation.withDefaultNamespace(path), toTag, fromTag);
        BY_ID.put(type.id(), type);
        return type;
    }

    /** The component kind with this id, or null when it is not modelled here. */
    public static DataComponentType<?> byId(ResourceLocation id) { return BY_ID.get(id); }
}
