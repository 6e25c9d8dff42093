package com.braronix.cobblemarket.currency

import java.util.UUID

/**
 * A points redemption code.
 * expiresAt = null for permanent.
 */
data class PointCode(
    val code: String,
    val amount: Long,
    val totalUses: Int,
    var remainingUses: Int,
    val expiresAt: Long?,
    val createdAt: Long,
    val createdBy: String,
    /** Player the code is bound to, if any. */
    val boundPlayer: UUID?,
    /** Name of [boundPlayer] (null = nobody bound). */
    val boundPlayerName: String?,
    val redemptions: MutableList<PointRedemption>
) {
    /**
     * Strictly after: at now == expiresAt the code is still valid. A null expiresAt never expires.
     */
    fun isExpired(now: Long): Boolean = expiresAt != null && now > expiresAt
    /**
     * Uses <= 0 rather than == 0, so a count driven below zero still reads as exhausted.
     */
    fun isExhausted(): Boolean = remainingUses <= 0
    fun isUsable(now: Long): Boolean = !isExhausted() && !isExpired(now)
}
