/*
 * Turns a held item into text of its saved NBT, or an empty string for empty or unmodified stacks.
 */
package com.braronix.cobblemarket.network

import net.minecraft.core.HolderLookup
import net.minecraft.world.item.ItemStack

fun encodeHeldItemNbt(stack: ItemStack, registryManager: HolderLookup.Provider): String =
    if (stack.isEmpty || stack.componentsPatch.isEmpty) "" else stack.save(registryManager).toString()
