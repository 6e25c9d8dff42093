package com.braronix.cobblemarket.market

import java.util.UUID

/**
 * One row per ban change; null durationMs and beforeDurationMs stand for no expiry or none
 * recorded.
 */
data class BanChangeRow(
    val timestamp: Long,
    val operator: String,
    val targetName: String,
    val targetUuid: UUID,
    val actionKey: String,
    val durationMs: Long?,
    val reason: String,
    val originalBanner: String,
    val beforeDurationMs: Long?
)
