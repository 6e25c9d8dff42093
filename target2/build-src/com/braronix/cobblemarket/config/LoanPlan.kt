package com.braronix.cobblemarket.config

/**
 * 一档贷款套餐：分几期还、手续费率。
 */
data class LoanPlan(
    val periods: Int,
    val feeRate: Double,
)
