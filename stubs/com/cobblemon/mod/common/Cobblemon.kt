// Stand-in for Cobblemon's main object: its player data manager and its Pokémon storage (parties and PCs).
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.storage.PokemonStoreManager
import com.cobblemon.mod.common.api.storage.player.PlayerDataStoreManager

object Cobblemon {
    val playerDataManager = PlayerDataStoreManager()
    val storage = PokemonStoreManager()
}
