/*
 * Compares option items by their label in natural ascending order.
 */
package com.braronix.cobblemarket.screen

import kotlin.comparisons.compareValues

// 按 label 升序排列分组内的选项
internal class InnerOptionItemsByLabel : Comparator<PointsMarketScreen.OptionItem> {
    /**
     * Equal labels return zero, so the calling sort decides their relative order.
     */
    override fun compare(a: PointsMarketScreen.OptionItem, b: PointsMarketScreen.OptionItem): Int =
        compareValues(a.label, b.label)
}
