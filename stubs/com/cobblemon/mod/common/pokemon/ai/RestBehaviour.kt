// Stand-in for Cobblemon's species behaviour data: whether and when a species rests.
package com.cobblemon.mod.common.pokemon.ai

/** Times of day (ticks 0..23999) as ranges. */
class TimeRange(val ranges: List<IntRange>)

class RestBehaviour(
    val canSleep: Boolean = false,
    val times: TimeRange = TimeRange(listOf(12000..23999)),
    val drowsyChance: Float = 0f,
)

class PokemonBehaviour(val resting: RestBehaviour = RestBehaviour())
