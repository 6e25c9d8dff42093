package com.braronix.cobblemarket.finance

/**
 * How a repayment was made: manual, automatic, or early payoff.
 */
enum class RepayMethod { MANUAL, AUTO, EARLY }
