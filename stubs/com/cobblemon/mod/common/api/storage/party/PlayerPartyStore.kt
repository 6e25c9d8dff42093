// Stand-in for Cobblemon's PlayerPartyStore: a player's six party slots; a Pokémon added to a full
// party goes to the player's PC.
package com.cobblemon.mod.common.api.storage.party

import com.cobblemon.mod.common.api.storage.pc.PCStore
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID

class PlayerPartyStore(val uuid: UUID, private val overflow: () -> PCStore) : Iterable<Pokemon> {
    private val slots = arrayOfNulls<Pokemon>(6)

    fun getFirstAvailablePosition(): PartyPosition? = slots.indexOfFirst { it == null }.takeIf { it >= 0 }?.let(::PartyPosition)

    /** Puts [pokemon] in the first free slot, else in the PC; false when neither has room. */
    fun add(pokemon: Pokemon): Boolean {
        val pos = getFirstAvailablePosition() ?: return overflow().add(pokemon)
        slots[pos.slot] = pokemon
        pokemon.storeOwner = uuid
        return true
    }

    /** The Pokémon in party slot [slot] (0..5), or null. */
    operator fun get(slot: Int): Pokemon? = slots.getOrNull(slot)

    /** Takes [pokemon] out; false when it is not here. */
    fun remove(pokemon: Pokemon): Boolean {
        val i = slots.indexOf(pokemon).takeIf { it >= 0 } ?: return false
        slots[i] = null
        pokemon.storeOwner = null
        return true
    }

    override fun iterator(): Iterator<Pokemon> = slots.filterNotNull().iterator()
}
