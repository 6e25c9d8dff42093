package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.currency.MarketCurrency
import java.util.UUID

/** A player's standing offer to buy [remainingCount] more of something, paid in [currency]. */
data class BuyOrder(
    val id: UUID,
    val type: BuyOrderType,
    val buyerUuid: UUID,
    val buyerName: String,
    val remainingCount: Int,
    val expiresAt: Long,
    val currency: MarketCurrency,
)
