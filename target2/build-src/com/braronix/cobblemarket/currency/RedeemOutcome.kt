package com.braronix.cobblemarket.currency

/** Result of a redeem attempt. */
sealed class RedeemOutcome {
    data class Success(val amount: Long, val balanceAfter: Long) : RedeemOutcome()
    /**
     * Carries no data, so callers learn only which way the redeem failed.
     */
    object Invalid : RedeemOutcome()
    object Locked : RedeemOutcome()
    object Throttled : RedeemOutcome()
}
