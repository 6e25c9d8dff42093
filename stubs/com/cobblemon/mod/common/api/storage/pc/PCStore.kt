// Stand-in for Cobblemon's PCStore: a player's PC, 30 boxes of 30 slots.
package com.cobblemon.mod.common.api.storage.pc

import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID

class PCStore(val uuid: UUID) : Iterable<Pokemon> {
    private val slots = arrayOfNulls<Pokemon>(BOXES * BOX_SIZE)

    fun getFirstAvailablePosition(): PCPosition? =
        slots.indexOfFirst { it == null }.takeIf { it >= 0 }?.let { PCPosition(it / BOX_SIZE, it % BOX_SIZE) }

    /** Puts [pokemon] in the first free slot; false when the PC is full. */
    fun add(pokemon: Pokemon): Boolean {
        val pos = getFirstAvailablePosition() ?: return false
        slots[pos.box * BOX_SIZE + pos.slot] = pokemon
        pokemon.storeOwner = uuid
        return true
    }

    /** Takes [pokemon] out; false when it is not here. */
    fun remove(pokemon: Pokemon): Boolean {
        val i = slots.indexOf(pokemon).takeIf { it >= 0 } ?: return false
        slots[i] = null
        pokemon.storeOwner = null
        return true
    }

    override fun iterator(): Iterator<Pokemon> = slots.filterNotNull().iterator()

    companion object {
        const val BOXES = 30
        const val BOX_SIZE = 30
    }
}
