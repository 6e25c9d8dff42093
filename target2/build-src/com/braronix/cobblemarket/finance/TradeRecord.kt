package com.braronix.cobblemarket.finance

import java.util.UUID

/**
 * One trade entry; countedAmount is kept separately from the raw amount.
 */
data class TradeRecord(
    val amount: Long,
    val at: Long,
    val counterpartyUuid: UUID,
    val countedAmount: Long
)
