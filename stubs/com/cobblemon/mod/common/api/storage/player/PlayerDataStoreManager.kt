// Stand-in for Cobblemon's PlayerDataStoreManager: each player's Pokédex, kept while the process runs.
package com.cobblemon.mod.common.api.storage.player

import com.cobblemon.mod.common.api.pokedex.PokedexManager
import java.util.UUID

class PlayerDataStoreManager {
    private val pokedex = HashMap<UUID, PokedexManager>()

    fun getPokedexData(playerId: UUID): PokedexManager = pokedex.getOrPut(playerId) { PokedexManager() }
}
