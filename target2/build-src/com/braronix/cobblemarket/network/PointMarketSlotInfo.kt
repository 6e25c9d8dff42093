package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.currency.ShopEntry

/**
 * Each slot goes on the wire as its index int followed by its entry.
 */
data class PointMarketSlotInfo(
    val index: Int,
    val entry: ShopEntry,
)
