package com.braronix.cobblemarket.network

/**
 * Optional fields default to "" or 0, so callers can leave them out.
 */
data class PointOrderInfo(
    val orderNo: String,
    val tierName: String,
    val payCents: Long,
    val points: Long,
    val status: String,
    val expireAt: Long,
    val playerName: String = "",
    val paidAt: Long = 0L,
    val createdAt: Long = 0L,
    val voidReason: String = "",
)
