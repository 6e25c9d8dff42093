package com.braronix.cobblemarket.currency

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.world.item.ItemStack

/** 点数商城购买结果。 */
sealed interface PointMarketBuyResult {

    /**
     * originalTotal defaults to total, so without a shop card discount both are equal.
     */
    data class Success(
        val pokemon: Pokemon?,
        val items: List<ItemStack>,
        val count: Int,
        val total: Long,
        val originalTotal: Long = total,
        val discount: ShopCardDiscount = ShopCardDiscount.NONE,
    ) : PointMarketBuyResult

    /**
     * remainingMs defaults to 0 when a failure carries no wait time.
     */
    data class Failure(
        val error: PointMarketError,
        val remainingMs: Long = 0L,
    ) : PointMarketBuyResult
}
