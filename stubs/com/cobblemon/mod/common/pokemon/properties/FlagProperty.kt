// Stand-in for Cobblemon's FlagProperty: a named flag a Pokemon carries among its custom properties.
package com.cobblemon.mod.common.pokemon.properties

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty
import com.cobblemon.mod.common.pokemon.Pokemon

class FlagProperty(val key: String, val isNegated: Boolean) : CustomPokemonProperty {
    override fun asString(): String = if (isNegated) "$key=false" else key

    override fun apply(pokemon: Pokemon) {
        pokemon.customProperties.removeIf { it is FlagProperty && it.key == key }
        if (!isNegated) pokemon.customProperties.add(this)
    }

    override fun matches(pokemon: Pokemon): Boolean =
        pokemon.customProperties.any { it is FlagProperty && it.key == key } != isNegated
}
