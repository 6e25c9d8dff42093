package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.currency.ShopEntry

/** One entry of the shop snapshot listing: a name plus its [ShopEntry]. */
data class ShopSnapshotInfo(
    val name: String,
    val entry: ShopEntry,
)
