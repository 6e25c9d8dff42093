// Stand-in for Minecraft's CreativeModeTabs: the creative tabs in their registry. Here one category tab,
// "ingredients", shows every registered item, and the search tab shows the same.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    private static void allItems(CreativeModeTab.ItemDisplayParameters params, List<ItemStack> out) {
        for (Item item : BuiltInRegistries.ITEM) if (item != Items.AIR) out.add(new ItemStack(item));
    }

    public static void bootstrap() {
        BuiltInRegistries.CREATIVE_MODE_TAB.registerValue(ResourceLocation.withDefaultNamespace("ingredients"),
            new CreativeModeTab(CreativeModeTab.Type.CATEGORY, Component.translatable("itemGroup.ingredients"), new ItemStack(Items.STONE), CreativeModeTabs::allItems));
        BuiltInRegistries.CREATIVE_MODE_TAB.registerValue(ResourceLocation.withDefaultNamespace("search"),
            new CreativeModeTab(CreativeModeTab.Type.SEARCH, Component.translatable("itemGroup.search"), new ItemStack(Items.STONE), CreativeModeTabs::allItems));
    }

    /** Builds every tab's contents for these parameters. */
    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean hasPermissions, HolderLookup.Provider holders) {
        CreativeModeTab.ItemDisplayParameters params = new CreativeModeTab.ItemDisplayParameters(features, hasPermissions, holders);
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) tab.buildContents(params);
        return true;
    }
}
