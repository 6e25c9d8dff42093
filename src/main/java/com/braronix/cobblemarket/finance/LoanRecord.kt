package com.braronix.cobblemarket.finance

import java.util.UUID

/** A loan: [principal] still owed, growing by [dailyRate] of it for each full day since [createdAt] until it is closed. */
data class LoanRecord(
    val id: Long,
    val playerUuid: UUID,
    val principal: Long,
    val dailyRate: Double,
    val createdAt: Long,
    val status: LoanStatus,
) {
    /** The interest the loan has run up from its start to [now]; a closed loan runs up none. */
    fun interestSince(now: Long): Long {
        if (status == LoanStatus.CLOSED) return 0L
        val days = ((now - createdAt) / DAY_MS).coerceAtLeast(0L)
        return (principal * dailyRate * days).toLong()
    }

    companion object {
        const val DAY_MS = 24 * 60 * 60_000L
    }
}
