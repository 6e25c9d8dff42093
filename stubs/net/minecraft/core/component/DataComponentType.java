// Stand-in for Minecraft's DataComponentType: the key of one kind of item component, with its NBT form.
package net.minecraft.core.component;

import java.util.function.Function;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentType<T> {
    private final ResourceLocation id;
    private final Function<T, Tag> toTag;
    private final Function<Tag, T> fromTag;

    public DataComponentType(ResourceLocation id, Function<T, Tag> toTag, Function<Tag, T> fromTag) {
        this.id = id;
        this.toTag = toTag;
        this.fromTag = fromTag;
    }

    public ResourceLocation id() { return id; }
    public Tag encode(T value) { return toTag.apply(value); }
    public T decode(Tag tag) { return fromTag.apply(tag); }

    @Override public String toString() { return id.toString(); }
}
