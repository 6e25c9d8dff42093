// Stand-in for Cobblemon's BattleSide: the Pokémon active on one side of a battle.
package com.cobblemon.mod.common.api.battles.model.actor

import com.cobblemon.mod.common.battles.pokemon.ActiveBattlePokemon

class BattleSide(val activePokemon: List<ActiveBattlePokemon> = emptyList())
