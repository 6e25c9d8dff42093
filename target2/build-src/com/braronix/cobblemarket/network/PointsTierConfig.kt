package com.braronix.cobblemarket.network

/**
 * Prices are whole cents, e.g. 1299 for 12.99; an empty icon means none was set.
 */
data class PointsTierConfig(
    val name: String,
    val priceCents: Long,
    val points: Long,
    val qr: String,
    val icon: String = "",
)
