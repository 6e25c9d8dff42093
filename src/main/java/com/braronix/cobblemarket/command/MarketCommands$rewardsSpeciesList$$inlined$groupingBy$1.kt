/*
 * Supplies a Kotlin Grouping over the given species, keyed by the namespace of each species'
 * resource identifier, so counting or folding it gives results per namespace.
 */
package com.braronix.cobblemarket.command

import com.cobblemon.mod.common.pokemon.Species

class `MarketCommands$rewardsSpeciesList$$inlined$groupingBy$1`(
    private val source: Iterable<Species>
) : Grouping<Species, String> {
    override fun sourceIterator(): Iterator<Species> = source.iterator()

    override fun keyOf(element: Species): String = element.resourceIdentifier.namespace
}
