package com.braronix.cobblemarket.market

import java.util.UUID

data class BanInfo(
    val playerUuid: UUID,
    val playerName: String,
    val bannedBy: String,
    val bannedAt: Long,
    val expiresAt: Long?,
    val reason: String
) {
    /**
     * Permanent exactly when expiresAt is null; no time check is made here.
     */
    fun isPermanent() = expiresAt == null
}
