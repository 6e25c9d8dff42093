// Stand-in for Cobblemon's ClientParty: the client's synced copy of its player's party. The integrated server
// runs in the same process here, so the copy is the server's party of the client's player itself.
package com.cobblemon.mod.common.client.storage

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.client.Minecraft

class ClientParty : Iterable<Pokemon> {
    private fun store() = Minecraft.getInstance().player?.let { Cobblemon.storage.partyIfPresent(it.uuid) }

    operator fun get(slot: Int): Pokemon? = store()?.get(slot)

    override fun iterator(): Iterator<Pokemon> = store()?.iterator() ?: emptyList<Pokemon>().iterator()
}
