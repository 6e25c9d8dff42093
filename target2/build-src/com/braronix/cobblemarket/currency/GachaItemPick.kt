package com.braronix.cobblemarket.currency

/**
 * Equality includes weight, so the same item with different weights is distinct.
 */
data class GachaItemPick(
    val item: ShopItemSpec,
    val weight: Int = 1,
)
