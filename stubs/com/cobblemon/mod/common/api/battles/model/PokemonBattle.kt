// Stand-in for Cobblemon's PokemonBattle: two sides of actors, and what kind of battle they make.
package com.cobblemon.mod.common.api.battles.model

import com.cobblemon.mod.common.api.battles.model.actor.ActorType
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor

class PokemonBattle(val side1: List<BattleActor>, val side2: List<BattleActor>) {
    val actors: List<BattleActor> get() = side1 + side2

    private fun List<BattleActor>.allOf(type: ActorType) = isNotEmpty() && all { it.type == type }
    private fun playersAgainst(type: ActorType) =
        (side1.allOf(ActorType.PLAYER) && side2.allOf(type)) || (side2.allOf(ActorType.PLAYER) && side1.allOf(type))

    /** Players against players. */
    val isPvP: Boolean get() = playersAgainst(ActorType.PLAYER)
    /** Players against wild Pokemon. */
    val isPvW: Boolean get() = playersAgainst(ActorType.WILD)
    /** Players against NPC trainers. */
    val isPvN: Boolean get() = playersAgainst(ActorType.NPC)
}
