// Stand-in for Minecraft's ItemStack: an item, a count and components; saved to NBT as
// {id:"ns:path",count:N,components:{...}} (components not modelled here are kept as raw tags).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

/**
 * Imitates Minecraft's ItemStack with a plain map of typed components plus a compound of raw tags
 * for the rest. Unlike the game, every HolderLookup.Provider argument here is ignored, so saving
 * and reading never go through registry-aware codecs.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
    private final CompoundTag otherComponents = new CompoundTag();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item other) { return getItem() == other; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public int getMaxStackSize() {
        Integer max = get(DataComponents.MAX_STACK_SIZE);
        return max != null ? max : getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() { return getMaxStackSize() > 1; }

    /** Takes up to n items off this stack into a new stack. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.components.putAll(components);
        c.otherComponents.merge(otherComponents);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    /** The components set on this stack (a read-only view). */
    public DataComponentMap getComponents() {
        return new DataComponentMap() {
            @Override public <T> T get(DataComponentType<? extends T> type) { return ItemStack.this.get(type); }
            @Override public java.util.Set<DataComponentType<?>> keySet() { return java.util.Collections.unmodifiableSet(components.keySet()); }
            @Override public int size() { return components.size() + otherComponents.size(); }
        };
    }

    /** The components set on this stack; the stand-in's items have no default components. */
    public DataComponentPatch getComponentsPatch() { return new DataComponentPatch(components.size() + otherComponents.size()); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    /**
     * Minecraft raises the rarity of enchanted stacks, for example common to rare. This stub only
     * reads the RARITY component, or else the item's default.
     */
    public Rarity getRarity() {
        Rarity r = get(DataComponents.RARITY);
        return r != null ? r : getItem().getDefaultRarity();
    }

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    /** The custom name if one is set, else the item's name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component itemName = get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : getItem().getName(this);
    }

    /** The hover name in square brackets, coloured by rarity. */
    /** The tooltip: the name, the item's own lines, and with advanced tooltips the item id. */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        // Minecraft adds further lines, such as enchantments and attribute modifiers. This stub
        // gives only the name, the item's own lines and, with advanced tooltips, the id.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        if (isEmpty()) return lines;
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        if (flag.isAdvanced()) lines.add(Component.literal(BuiltInRegistries.ITEM.getKey(getItem()).toString()));
        return lines;
    }

    public Component getDisplayName() {
        // Minecraft also italicises a custom name here and attaches a hover event that shows the
        // item. This stub does neither.
        return Component.empty().append("[").append(getHoverName()).append("]").withStyle(getRarity().color());
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.components.equals(b.components) && a.otherComponents.equals(b.otherComponents);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** Saves a non-empty stack; an empty stack cannot be saved. */
    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }

    /** Saves this (non-empty) stack into the given compound and returns it. */
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = prefix instanceof CompoundTag c ? c : new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag comps = otherComponents.copy();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) comps.put(e.getKey().id().toString(), encode(e.getKey(), e.getValue()));
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) { return type.encode((T) value); }

    /** An empty stack saves as an empty compound. */
    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag()); }

    /** Reads a stack saved by save(); empty when the tag is not a valid stack or names an unknown item. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id", Tag.TAG_STRING)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null) return Optional.empty();
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty() || item.get() == Items.AIR) return Optional.empty();
        // Minecraft's codec accepts only counts from 1 to 99. Here any positive count passes, so a
        // saved count of 200 reads back as 200.
        int count = c.contains("count", Tag.TAG_ANY_NUMERIC) ? c.getInt("count") : 1;
        if (count <= 0) return Optional.empty();
        ItemStack stack = new ItemStack(item.get(), count);
        CompoundTag comps = c.getCompound("components");
        for (String key : comps.getAllKeys()) {
            ResourceLocation cid = ResourceLocation.tryParse(key);
            DataComponentType<?> type = cid == null ? null : DataComponents.byId(cid);
            Tag value = comps.get(key);
            // Minecraft fails to read a stack whose components name an unknown type. This stub
            // keeps such entries as raw tags and writes them back on save.
            if (type != null) stack.components.put(type, type.decode(value));
            else stack.otherComponents.put(key, value.copy());
        }
        return Optional.of(stack);
    }

    /** Reads a stack, giving EMPTY for an empty compound or an invalid stack. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
