package com.braronix.cobblemarket.network

/** Shop tier cost display info: name, price in cents, points and an icon
 *  file (empty string by default). */
data class ShopTierInfo(
    val name: String,
    val priceCents: Long,
    val points: Long,
    val iconFile: String = "",
)
