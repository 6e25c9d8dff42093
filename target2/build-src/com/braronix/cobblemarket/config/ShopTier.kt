package com.braronix.cobblemarket.config

/**
 * 一档礼包：付费所得积分。
 *
 * [qr] / [icon] 是可选字段，默认为空字符串。
 */
data class ShopTier(
    val name: String,
    val priceCents: Long,
    val points: Long,
    val qr: String = "",
    val icon: String = "",
)
