package com.braronix.cobblemarket.currency

/** 一条积分变动历史。 */
data class PointRecord(
    /** 变动的积分数量。 */
    val amount: Long,
    /** 变动后余额。 */
    val balanceAfter: Long,
    /** 变动时间（毫秒时间戳）。 */
    val at: Long
)
