// Stand-in for Cobblemon's NPCBattleActor: an NPC trainer in a battle.
package com.cobblemon.mod.common.entity.npc

import com.cobblemon.mod.common.api.battles.model.actor.ActorType
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon

class NPCBattleActor(val npc: NPCEntity, pokemonList: List<BattlePokemon> = emptyList()) :
    BattleActor(npc.uuid, ActorType.NPC, pokemonList)
