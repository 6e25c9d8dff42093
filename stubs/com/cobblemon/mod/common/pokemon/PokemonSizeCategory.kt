// Stand-in for the Pokemon size category: five equal bands of the scale modifier over 0.5..1.5.
package com.cobblemon.mod.common.pokemon

enum class PokemonSizeCategory {
    TINY, SMALL, AVERAGE, LARGE, HUGE;

    companion object {
        const val MIN_SCALE = 0.5f
        const val MAX_SCALE = 1.5f

        fun fromScale(scale: Float): PokemonSizeCategory {
            val step = (MAX_SCALE - MIN_SCALE) / entries.size
            val index = ((scale - MIN_SCALE) / step).toInt()
            return entries[index.coerceIn(0, entries.size - 1)]
        }
    }
}
