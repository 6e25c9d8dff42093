package com.braronix.cobblemarket.command

class `MarketCommands$rewardsLabelList$$inlined$sortedByDescending$1`<T> : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int {
        // Swapping the arguments sorts by value from highest to lowest; equal values compare as 0.
        return compareValues(b.value, a.value)
    }
}
