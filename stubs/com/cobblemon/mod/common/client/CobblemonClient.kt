// Stand-in for Cobblemon's client object: the client's view of the player's Pokémon storage.
package com.cobblemon.mod.common.client

import com.cobblemon.mod.common.client.storage.ClientStorageManager

object CobblemonClient {
    val storage = ClientStorageManager()
}
