package com.braronix.cobblemarket.currency

/** Display snapshot for an NPC row. */
data class CustomShopNpcMeta(
    val typeId: String,
    val customName: String = "",
    val species: String = "",
    val aspects: String = "",
)
