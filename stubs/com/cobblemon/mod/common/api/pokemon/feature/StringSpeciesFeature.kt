// Stand-in for Cobblemon's StringSpeciesFeature: a feature whose value is one text choice.
package com.cobblemon.mod.common.api.pokemon.feature

class StringSpeciesFeature(override val name: String, var value: String) : SpeciesFeature {
    override fun toString(): String = "$name=$value"
}
