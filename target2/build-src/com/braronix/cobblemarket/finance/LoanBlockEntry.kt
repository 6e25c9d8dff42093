package com.braronix.cobblemarket.finance

import java.util.UUID

data class LoanBlockEntry(
    val playerUuid: UUID,
    val playerName: String,
    val blockedBy: String,
    val blockedAt: Long,
    val expiresAt: Long?,
    val reason: String,
) {
    /**
     * A null expiresAt never expires; an entry whose expiry equals now already counts as expired.
     */
    fun expired(now: Long): Boolean = expiresAt != null && expiresAt <= now
}
