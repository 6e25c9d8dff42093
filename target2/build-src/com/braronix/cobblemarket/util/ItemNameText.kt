package com.braronix.cobblemarket.util

import net.minecraft.core.RegistryAccess
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.Rarity

/**
 * Item display names, as text components colored by rarity.
 */
object ItemNameText {

    /**
     * Color of the stack's rarity, white if unknown.
     */
    fun rarityColor(stack: ItemStack?): Int =
        stack?.rarity?.color()?.color ?: 0xFFFFFF

    /**
     * Hover name of the stack, colored by its rarity.
     */
    fun rarityColoredName(stack: ItemStack?): Component? =
        stack?.hoverName?.copy()?.withStyle(stack.rarity.color())

    /**
     * Same as above, but takes the item as serialized NBT; null for an empty stack.
     */
    fun rarityColoredNameOfNbt(registries: RegistryAccess, nbt: CompoundTag?): Component? {
        // Missing NBT returns null; parsed NBT that yields an empty stack also returns null.
        val stack = nbt?.let { ItemStack.parseOptional(registries, it) } ?: return null
        return if (stack.isEmpty) null else rarityColoredName(stack)
    }

    /**
     * Translated name of the item ID, colored by the given rarity name or else the item's default rarity.
     */
    fun rarityColoredNameById(itemId: String, rarity: String = ""): Component? {
        val key = ResourceLocation.tryParse(itemId) ?: return null
        val item = BuiltInRegistries.ITEM.get(key) ?: return null
        // The registry lookup can fall back to air for unknown IDs, so air is treated as not
        // found.
        if (item == Items.AIR) return null
        // An empty or unrecognized rarity name falls back to the item's default rarity color,
        // white if none.
        val knownRarity = rarity.takeIf { it.isNotEmpty() }
            ?.let { runCatching { Rarity.valueOf(it) }.getOrNull() }
        val color = knownRarity?.color()?.color ?: rarityColor(item.defaultInstance)
        // Color is applied through the style so an explicit rarity overrides the item's own.
        return Component.translatable(item.descriptionId).withStyle { it.withColor(color) }
    }

    /**
     * Tooltip line with the ball label and the ball's name colored by rarity.
     */
    fun ballLine(ballKey: String, ballItemId: String): Component =
        Component.empty()
            .append(Component.translatable("cobblemarket.gui.tooltip_ball"))
            .append(rarityColoredNameById(ballItemId) ?: Component.translatable(ballKey))
}
