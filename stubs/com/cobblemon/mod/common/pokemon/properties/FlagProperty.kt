// Stand-in for Cobblemon's FlagProperty: a named flag a Pokemon carries among its custom properties.
package com.cobblemon.mod.common.pokemon.properties

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty

class FlagProperty(val key: String, val isNegated: Boolean) : CustomPokemonProperty {
    override fun asString(): String = if (isNegated) "$key=false" else key
}
