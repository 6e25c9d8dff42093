package com.braronix.cobblemarket.finance

// Orders pairs by their Long value, largest first.
class CreditLimitRankComparator<T> : Comparator<Pair<T, Long>> {
    /**
     * Arguments are swapped to sort descending; equal values compare as zero, keeping their
     * relative order under stable sorts.
     */
    override fun compare(a: Pair<T, Long>, b: Pair<T, Long>) = compareValues(b.second, a.second)
}
