package com.braronix.cobblemarket.screen

import kotlin.Pair
import kotlin.comparisons.compareValues

class TierStatsComparator<T> : Comparator<Pair<*, Double>> {
    /**
     * Arguments are swapped so pairs with larger second values sort first.
     */
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int = compareValues(b.second, a.second)
}
