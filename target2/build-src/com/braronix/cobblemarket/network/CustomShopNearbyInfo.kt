package com.braronix.cobblemarket.network

/**
 * Summary of one nearby NPC and the custom shop it is bound to.
 *
 * @param uuid entity UUID string.
 * @param typeId entity type registry id.
 * @param customName entity's custom name.
 * @param distance block distance from the player.
 * @param boundShopId id of the bound shop.
 * @param boundShopName display name of the bound shop.
 * @param species 宝可梦种族键；默认空。
 * @param aspects 变体 token 串；默认空。
 */
data class CustomShopNearbyInfo(
    val uuid: String,
    val typeId: String,
    val customName: String,
    val distance: Int,
    val boundShopId: String,
    val boundShopName: String,
    val species: String = "",
    val aspects: String = ""
)
