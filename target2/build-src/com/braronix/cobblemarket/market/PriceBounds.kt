package com.braronix.cobblemarket.market

/** 一条已匹配规则给出的价格下限与上限（均可空）。 */
data class PriceBounds(val min: Int?, val max: Int?) {
    /** 下限 > 上限的病态规则：构成空区间。 */
    val isEmptyRange: Boolean get() = min != null && max != null && min > max
}
