package com.braronix.cobblemarket.client

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.TooltipFlag

/** Shows items described by an id plus a components spec (the shop's form), and their tooltips. */
object ItemComponentsDisplay {
    /**
     * The stack for [itemId] with the components of [componentsSpec] applied; the plain item when the
     * components can't be read (no level loaded, or a bad spec). Null for an unparsable or unknown id.
     */
    fun iconStack(itemId: String, componentsSpec: CompoundTag?): ItemStack? {
        val id = ResourceLocation.tryParse(itemId) ?: return null
        val item = BuiltInRegistries.ITEM.get(id)
        if (item == Items.AIR) return null
        if (componentsSpec == null || componentsSpec.isEmpty) return ItemStack(item)
        val lookup = Minecraft.getInstance().level?.registryAccess() ?: return ItemStack(item)
        val tag = CompoundTag().apply { putString("id", itemId); putInt("count", 1); put("components", componentsSpec.copy()) }
        return runCatching { ItemStack.parseOptional(lookup, tag) }.getOrNull()?.takeIf { !it.isEmpty } ?: ItemStack(item)
    }

    /** The stack's tooltip lines as the game shows them to [player]. */
    fun itemTooltip(stack: ItemStack, player: Player?, flag: TooltipFlag): List<Component> =
        stack.getTooltipLines(Item.TooltipContext.of(Minecraft.getInstance().level), player, flag)

    /** Whether the hover tooltip shows its long form: Shift is held. */
    fun hoverExpanded(): Boolean = Screen.hasShiftDown()

    /** The tooltip kind for hovering: advanced while expanded or with advanced tooltips on. */
    fun tooltipTypeForHover(): TooltipFlag =
        if (hoverExpanded() || Minecraft.getInstance().options.advancedItemTooltips) TooltipFlag.ADVANCED else TooltipFlag.NORMAL
}
