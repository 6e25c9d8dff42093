// Stand-in for Cobblemon's CobblemonEvents: the gameplay events the mod subscribes to.
package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent
import com.cobblemon.mod.common.api.events.pokemon.EvolutionCompleteEvent
import com.cobblemon.mod.common.api.events.pokemon.FossilRevivedEvent
import com.cobblemon.mod.common.api.events.pokemon.HatchEggEvent
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent
import com.cobblemon.mod.common.api.reactive.EventObservable

/**
 * This stub declares only five events; Cobblemon's CobblemonEvents has many more.
 */
object CobblemonEvents {
    val POKEMON_CAPTURED = EventObservable<PokemonCapturedEvent>()
    val HATCH_EGG_POST = EventObservable<HatchEggEvent.Post>()
    val FOSSIL_REVIVED = EventObservable<FossilRevivedEvent>()
    val EVOLUTION_COMPLETE = EventObservable<EvolutionCompleteEvent>()
    val BATTLE_VICTORY = EventObservable<BattleVictoryEvent>()
}
