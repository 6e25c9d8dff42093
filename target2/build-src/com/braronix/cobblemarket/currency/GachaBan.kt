package com.braronix.cobblemarket.currency

/**
 * Data class equality compares species and aspects, in list order.
 */
data class GachaBan(
    val species: String,
    val aspects: List<String> = emptyList(),
)
