/*
 * Compares option items by their label in natural ascending order.
 */
package com.braronix.cobblemarket.screen

import kotlin.comparisons.compareValues

// 按 label 升序排列选项
internal class OptionItemsByLabel1 : Comparator<PointsMarketScreen.OptionItem> {
    /**
     * Identical labels compare as zero; no secondary key breaks the tie.
     */
    override fun compare(a: PointsMarketScreen.OptionItem, b: PointsMarketScreen.OptionItem): Int =
        compareValues(a.label, b.label)
}
