package com.braronix.cobblemarket.finance

import com.braronix.cobblemarket.config.CobbleMarketConfig
import java.util.UUID

/**
 * A loan: [principal] still owed, growing by [dailyRate] of it for each full day since [createdAt] until it is closed.
 * Taken on a plan, it is paid back with its [fee] in [periods] equal parts, one due at the end of each day from
 * [createdAt]; [repaid] is what has come back so far. Once a part is late the loan is overdue; its fee doubles
 * ([feeDoubled]) after the configured days, and after more it turns to bad debt. [repayMethod] is how the last payment was made.
 */
data class LoanRecord(
    val id: Long,
    val playerUuid: UUID,
    val principal: Long,
    val dailyRate: Double,
    val createdAt: Long,
    val status: LoanStatus,
    val periods: Int = 1,
    val fee: Long = 0L,
    val repaid: Long = 0L,
    val source: LoanSource = LoanSource.COUNTER,
    val feeDoubled: Boolean = false,
    val repayMethod: RepayMethod? = null,
) {
    /** The interest the loan has run up from its start to [now]; a closed loan runs up none. */
    fun interestSince(now: Long): Long {
        if (status == LoanStatus.CLOSED) return 0L
        val days = ((now - createdAt) / DAY_MS).coerceAtLeast(0L)
        return (principal * dailyRate * days).toLong()
    }

    /** One period's part: the principal and the plan's fee split evenly, rounded up. */
    val installment: Long get() = (principal + fee + periods - 1) / periods

    /** The periods paid in full so far. */
    val paidPeriods: Int get() = (repaid / installment.coerceAtLeast(1)).toInt().coerceAtMost(periods)

    /** When the next part is due (the last period's end once all parts are paid and a doubled fee is left). */
    val dueAt: Long get() = createdAt + (paidPeriods + 1).coerceAtMost(periods) * DAY_MS

    /** What is left to pay at [now]: principal, fee (twice over once doubled) and interest, less what came back. */
    fun owed(now: Long): Long = (principal + fee * (if (feeDoubled) 2 else 1) + interestSince(now) - repaid).coerceAtLeast(0L)

    /** Full days the due part has been late at [now]; negative while it is not due. */
    fun daysLate(now: Long): Long = if (now <= dueAt) -1L else (now - dueAt) / DAY_MS

    /**
     * The loan as it stands at [now]: late parts make it overdue, the fee doubles after
     * `overdueFeeDoubleDays` and it turns to bad debt (for good) after `overdueBadDebtDays`; paid up, it is active again.
     */
    fun at(now: Long): LoanRecord {
        if (status == LoanStatus.CLOSED || status == LoanStatus.BAD_DEBT) return this
        val late = daysLate(now)
        return copy(
            status = when {
                late < 0 -> LoanStatus.ACTIVE
                late >= CobbleMarketConfig.overdueBadDebtDays -> LoanStatus.BAD_DEBT
                else -> LoanStatus.OVERDUE
            },
            feeDoubled = feeDoubled || late >= CobbleMarketConfig.overdueFeeDoubleDays,
        )
    }

    companion object {
        const val DAY_MS = 24 * 60 * 60_000L
    }
}
