// Stand-in for Cobblemon's Learnset: the moves a species or form can learn, by source.
package com.cobblemon.mod.common.api.pokemon.moves

import com.cobblemon.mod.common.api.moves.MoveTemplate

class Learnset {
    val levelUpMoves: MutableMap<Int, MutableList<MoveTemplate>> = sortedMapOf()
    val tmMoves: MutableList<MoveTemplate> = mutableListOf()
    val eggMoves: MutableList<MoveTemplate> = mutableListOf()
    val tutorMoves: MutableList<MoveTemplate> = mutableListOf()
    val evolutionMoves: MutableList<MoveTemplate> = mutableListOf()
    val formChangeMoves: MutableList<MoveTemplate> = mutableListOf()

    /** Level-up moves learnt at or below [level], latest last. */
    fun getLevelUpMovesUpTo(level: Int): Set<MoveTemplate> =
        levelUpMoves.entries.filter { it.key <= level }.flatMap { it.value }.toCollection(LinkedHashSet())
}
