package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.currency.CustomShopMode

/**
 * Field order matters: the payload decoder builds this positionally, so reordering same-typed
 * fields would silently swap values.
 */
data class CustomShopAdminInfo(
    val id: String,
    val name: String,
    val type: String,
    val enabled: Boolean,
    val pokemonCount: Int,
    val itemCount: Int,
    val npcCount: Int,
    val npcs: List<CustomShopNpcInfo>,
    val currency: String = "PRIMARY",
    val mode: String = CustomShopMode.NORMAL.id,
    val claimHours: Int = 24,
    val cooldownHours: Int = 0,
    val itemCooldownHours: Int = 0,
    val purpleCardShopDiscount: Double = -1.0,
    val blackCardShopDiscount: Double = -1.0,
    val gachaPrice: Long = 0L,
    val allowTenPull: Boolean = false
)
