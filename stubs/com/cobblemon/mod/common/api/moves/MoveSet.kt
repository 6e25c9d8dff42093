// Stand-in for Cobblemon's MoveSet: the four move slots of a Pokemon.
package com.cobblemon.mod.common.api.moves

class MoveSet {
    companion object { const val MOVE_COUNT = 4 }

    private val moves = arrayOfNulls<Move>(MOVE_COUNT)
    private var emit = true
    private val listeners = mutableListOf<() -> Unit>()

    /** The four slots in order, empty slots as null. */
    val movesWithNulls: List<Move?> get() = moves.toList()

    fun getMoves(): List<Move> = moves.filterNotNull()

    fun setMove(index: Int, move: Move?) {
        if (index !in 0 until MOVE_COUNT) return
        moves[index] = move
        update()
    }

    /** Puts the move in the first empty slot; false when all four are taken. */
    fun add(move: Move): Boolean {
        val i = moves.indexOfFirst { it == null }
        if (i < 0) return false
        setMove(i, move)
        return true
    }

    fun clear() { moves.fill(null); update() }

    /** Runs [action] without telling the listeners about each change. */
    fun doWithoutEmitting(action: () -> Unit) {
        val before = emit
        emit = false
        try { action() } finally { emit = before }
    }

    /** Tells the listeners the set changed (unless inside [doWithoutEmitting]). */
    fun update() { if (emit) listeners.forEach { it() } }

    fun observe(listener: () -> Unit) { listeners.add(listener) }
}
