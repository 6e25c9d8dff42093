package com.braronix.cobblemarket.network

/**
 * Summary of one nearby custom shop NPC, without binding info.
 *
 * @param species 同 [CustomShopNearbyInfo.species]；默认 `""`。
 * @param aspects 同 [CustomShopNearbyInfo.aspects]；默认 `""`。
 */
data class CustomShopNpcInfo(
    val uuid: String,
    val typeId: String,
    val customName: String,
    val distance: Int,
    val species: String = "",
    val aspects: String = ""
)
