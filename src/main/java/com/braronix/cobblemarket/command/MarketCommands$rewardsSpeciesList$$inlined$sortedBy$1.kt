/*
 * Orders species by the path of their resource identifier in ascending natural String order; equal
 * paths compare as zero.
 */
package com.braronix.cobblemarket.command

import com.cobblemon.mod.common.pokemon.Species

class `MarketCommands$rewardsSpeciesList$$inlined$sortedBy$1`<T> : Comparator<Species> {
    override fun compare(a: Species, b: Species): Int {
        return compareValues(a.resourceIdentifier.path, b.resourceIdentifier.path)
    }
}
