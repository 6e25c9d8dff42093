// Stand-in for Minecraft's Item: an item type (id from the item registry, stack size, rarity, name).
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final Rarity rarity;
    private final boolean fireResistant;
    private final String descriptionPrefix;

    public Item(Properties properties) { this(properties, "item"); }

    Item(Properties properties, String descriptionPrefix) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
        this.descriptionPrefix = descriptionPrefix;
    }

    @Override public Item asItem() { return this; }

    public ResourceLocation builtInRegistryHolderId() { return BuiltInRegistries.ITEM.getKey(this); }

    /** "item.<namespace>.<path>" ("block." for block items) from the registry id. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? descriptionPrefix + ".unregistered" : descriptionPrefix + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    /** A stack of one of this item. */
    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public Rarity getDefaultRarity() { return rarity; }

    public boolean isFireResistant() { return fireResistant; }

    /** Each tick, for each stack of this item in an entity's inventory ([slot], [selected] when held). */
    public void inventoryTick(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {}

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "unregistered_item" : id.getPath();
    }

    /** Where a tooltip is built (nothing is looked up through it here). */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        static TooltipContext of(net.minecraft.client.multiplayer.ClientLevel level) { return EMPTY; }
    }

    public static class Properties {
        int maxStackSize = 64;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;

        public Properties stacksTo(int n) { maxStackSize = n; return this; }
        public Properties rarity(Rarity r) { rarity = r; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
    }
}
