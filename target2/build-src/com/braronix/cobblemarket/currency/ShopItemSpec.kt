package com.braronix.cobblemarket.currency

import net.minecraft.nbt.CompoundTag

/**
 * A null componentsSpec means the entry carries no component data beyond the item id.
 */
data class ShopItemSpec(
    val itemId: String,
    val componentsSpec: CompoundTag? = null,
)
