// Stand-in for Cobblemon's client copy of the server settings: the bounds of a Pokémon's intrinsic size,
// here the span of the size categories.
package com.cobblemon.mod.common.client.settings

import com.cobblemon.mod.common.pokemon.PokemonSizeCategory

object ServerSettings {
    val pokemonIntrinsicSizeMin: Float = PokemonSizeCategory.MIN_SCALE
    val pokemonIntrinsicSizeMax: Float = PokemonSizeCategory.MAX_SCALE
}
