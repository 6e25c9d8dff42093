/*
 * Orders option items by comparing their labels in natural order.
 */
package com.braronix.cobblemarket.screen

import kotlin.comparisons.compareValues

// 按 label 升序排列选项
internal class OptionItemsByLabel2 : Comparator<PointsMarketScreen.OptionItem> {
    /**
     * Returns zero for equal labels; there is no tie-breaking field.
     */
    override fun compare(a: PointsMarketScreen.OptionItem, b: PointsMarketScreen.OptionItem): Int =
        compareValues(a.label, b.label)
}
