// Stand-in for Cobblemon's client object: the client's view of the player's Pokémon storage and Pokédex.
package com.cobblemon.mod.common.client

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokedex.PokedexManager
import com.cobblemon.mod.common.client.storage.ClientStorageManager
import net.minecraft.client.Minecraft

object CobblemonClient {
    val storage = ClientStorageManager()

    /** The client player's Pokédex: the integrated server runs in this process, so it is the server's record itself. */
    val clientPokedexData: PokedexManager
        get() = Minecraft.getInstance().player?.let { Cobblemon.playerDataManager.getPokedexData(it.uuid) } ?: PokedexManager()
}
