// Stand-in for Cobblemon's main object: here only its Pokémon storage (parties and PCs).
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.storage.PokemonStoreManager

object Cobblemon {
    val storage = PokemonStoreManager()
}
