// Stand-in for Cobblemon's IVs and EVs: per-stat values kept in a map, each clamped to its range.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import net.minecraft.nbt.CompoundTag
import kotlin.random.Random

abstract class PokemonStatValues(private val max: Int) : Iterable<Map.Entry<Stat, Int>> {
    private val values = LinkedHashMap<Stat, Int>()

    operator fun get(stat: Stat): Int? = values[stat]
    open operator fun set(stat: Stat, value: Int) { values[stat] = value.coerceIn(0, max) }
    override fun iterator(): Iterator<Map.Entry<Stat, Int>> = values.entries.iterator()

    fun saveToNBT(nbt: CompoundTag): CompoundTag {
        values.forEach { (stat, v) -> nbt.putInt(stat.showdownId, v) }
        return nbt
    }

    fun loadFromNBT(nbt: CompoundTag) {
        values.clear()
        Stats.PERMANENT.forEach { stat -> if (nbt.contains(stat.showdownId)) set(stat, nbt.getInt(stat.showdownId)) }
    }
}

class IVs : PokemonStatValues(MAX_VALUE) {
    /** Hyper-trained values by stat; they take the place of the natural IV in stats. */
    val hyperTrainedIVs: MutableMap<Stat, Int> = LinkedHashMap()

    /** The IV the stats use: the hyper-trained value when there is one. */
    fun getEffectiveBattleIV(stat: Stat): Int = hyperTrainedIVs[stat] ?: get(stat) ?: 0

    companion object {
        const val MAX_VALUE = 31
        fun createRandomIVs(): IVs = IVs().also { ivs -> Stats.PERMANENT.forEach { ivs[it] = Random.nextInt(MAX_VALUE + 1) } }
    }
}

class EVs : PokemonStatValues(MAX_STAT_VALUE) {
    companion object {
        const val MAX_STAT_VALUE = 252
        const val MAX_TOTAL_VALUE = 510
        fun createEmpty(): EVs = EVs().also { evs -> Stats.PERMANENT.forEach { evs[it] = 0 } }
    }

    /** Sets the value, lowered so the six together stay within [MAX_TOTAL_VALUE]. */
    override fun set(stat: Stat, value: Int) {
        val others = sumOf { if (it.key == stat) 0 else it.value }
        super.set(stat, value.coerceAtMost(MAX_TOTAL_VALUE - others))
    }
}
