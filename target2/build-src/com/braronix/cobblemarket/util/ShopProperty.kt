package com.braronix.cobblemarket.util

import com.cobblemon.mod.common.api.properties.CustomPokemonPropertyType
import com.cobblemon.mod.common.pokemon.properties.FlagProperty

/** 标记精灵是否在市场上架中 */
object ShopProperty : CustomPokemonPropertyType<FlagProperty> {
    /**
     * The key is namespaced so it does not clash with other Pokémon property keys.
     */
    override val keys = setOf("cobblemarket:shop")
    override val needsKey: Boolean get() = true
    /**
     * Parses against the single key in keys, so keys must keep exactly that one entry.
     */
    override fun fromString(value: String?) = flagValueOf(keys.first(), value)
    override fun examples() = ONLY_SETTABLE_EXAMPLES
}
