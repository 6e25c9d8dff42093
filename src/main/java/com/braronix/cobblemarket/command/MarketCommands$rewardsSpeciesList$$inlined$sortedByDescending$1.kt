/*
 * Orders pairs by their Int second component, largest first; the first component never affects the
 * order.
 */
package com.braronix.cobblemarket.command

class `MarketCommands$rewardsSpeciesList$$inlined$sortedByDescending$1`<T> : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int {
        return compareValues(b.second, a.second)
    }
}
