package com.braronix.cobblemarket.currency

/**
 * With both defaults the count is fixed at 1.
 */
data class GachaItemTemplate(
    val minCount: Int = 1,
    val maxCount: Int = 1,
)
