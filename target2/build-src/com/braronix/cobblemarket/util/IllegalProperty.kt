package com.braronix.cobblemarket.util

import com.cobblemon.mod.common.api.properties.CustomPokemonPropertyType
import com.cobblemon.mod.common.pokemon.properties.FlagProperty

/**
 * Flag property `cobblemarket:illegal`, used to mark a Pokémon as illegal.
 */
object IllegalProperty : CustomPokemonPropertyType<FlagProperty> {
    override val keys = setOf("cobblemarket:illegal")
    override val needsKey = true

    override fun fromString(value: String?): FlagProperty? {
        return flagValueOf(keys.first(), value)
    }

    override fun examples(): Set<String> = ONLY_SETTABLE_EXAMPLES
}
