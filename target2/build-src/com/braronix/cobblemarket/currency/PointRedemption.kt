package com.braronix.cobblemarket.currency

import java.util.UUID

/** 某个兑换码的一次兑换记录。 */
data class PointRedemption(
    val playerUuid: UUID,
    val playerName: String,
    val at: Long
)
