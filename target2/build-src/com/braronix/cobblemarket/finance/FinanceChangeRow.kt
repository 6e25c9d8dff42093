package com.braronix.cobblemarket.finance

import java.util.UUID

/**
 * Nullable durationMs, value and prevValue are left null when the action does not carry them.
 */
data class FinanceChangeRow(
    val timestamp: Long,
    val operator: String,
    val targetName: String,
    val targetUuid: UUID,
    val actionKey: String,
    val durationMs: Long?,
    val value: Long?,
    val prevValue: Long?,
    val cardKind: String,
    val reason: String,
)
