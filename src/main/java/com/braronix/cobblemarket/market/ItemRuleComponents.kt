package com.braronix.cobblemarket.market

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.item.ItemStack

/** The full components spec of an item, as item rules and shop entries keep it. */
object ItemRuleComponents {
    /**
     * [spec] as the item [itemId] really carries it: the components are read onto a stack of that
     * item and written back, so only what the stack keeps remains. Null when there is nothing left
     * (or no spec, or the item is unknown).
     */
    fun sanitizeFullSpec(itemId: String, spec: CompoundTag?, registries: HolderLookup.Provider): CompoundTag? {
        if (spec == null || spec.isEmpty) return null
        val tag = CompoundTag().apply {
            putString("id", itemId)
            putInt("count", 1)
            put("components", spec.copy())
        }
        val stack = ItemStack.parseOptional(registries, tag)
        if (stack.isEmpty) return null
        val saved = stack.save(registries) as CompoundTag
        return saved.getCompound("components").takeIf { !it.isEmpty }
    }

    /** The spec an item rule keeps for [stack]: its components, as [sanitizeFullSpec] leaves them. */
    fun specOf(stack: ItemStack, registries: HolderLookup.Provider): CompoundTag? {
        val saved = stack.save(registries) as CompoundTag
        return sanitizeFullSpec(saved.getString("id"), saved.getCompound("components"), registries)
    }

    /** The full components spec [stack] carries, as a save writes it; null when it carries none. */
    fun extractFullSpec(stack: ItemStack, registries: HolderLookup.Provider): CompoundTag? =
        (stack.save(registries) as CompoundTag).getCompound("components").takeIf { !it.isEmpty }
}
