// Stand-in for Minecraft's CreativeModeTab: a tab of the creative inventory, whose contents are built on demand.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTab {
    public enum Type { CATEGORY, INVENTORY, HOTBAR, SEARCH }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {}

    /** Lists the tab's stacks for the given parameters. */
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, List<ItemStack> output);
    }

    private final Type type;
    private final Component displayName;
    private final ItemStack icon;
    private final DisplayItemsGenerator generator;
    private List<ItemStack> displayItems = List.of();

    public CreativeModeTab(Type type, Component displayName, ItemStack icon, DisplayItemsGenerator generator) {
        this.type = type;
        this.displayName = displayName;
        this.icon = icon;
        this.generator = generator;
    }

    public Type getType() { return type; }
    public Component getDisplayName() { return displayName; }
    public ItemStack getIconItem() { return icon; }

    /** Rebuilds the display items; they are empty until the first build. */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> out = new ArrayList<>();
        generator.accept(parameters, out);
        out.removeIf(ItemStack::isEmpty);
        displayItems = Collections.unmodifiableList(out);
    }

    public Collection<ItemStack> getDisplayItems() { return displayItems; }
}
