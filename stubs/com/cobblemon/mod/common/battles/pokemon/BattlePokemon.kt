// Stand-in for Cobblemon's BattlePokemon and ActiveBattlePokemon: a Pokémon in a battle, whether it
// fainted and whom it faced; and a side's active slot.
package com.cobblemon.mod.common.battles.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon

class BattlePokemon(val originalPokemon: Pokemon) {
    var faintedAt: Int? = null
    val facedOpponents = mutableSetOf<BattlePokemon>()
}

class ActiveBattlePokemon(val battlePokemon: BattlePokemon?)
