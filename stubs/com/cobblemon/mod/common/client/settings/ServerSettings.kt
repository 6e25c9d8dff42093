// Stand-in for Cobblemon's ServerSettings: the server's settings as the client knows them (the intrinsic
// size range of Pokémon, the range the size categories split).
package com.cobblemon.mod.common.client.settings

import com.cobblemon.mod.common.pokemon.PokemonSizeCategory

object ServerSettings {
    var pokemonIntrinsicSizeMin: Float = PokemonSizeCategory.MIN_SCALE
    var pokemonIntrinsicSizeMax: Float = PokemonSizeCategory.MAX_SCALE
}
