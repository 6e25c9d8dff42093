// Stand-in for Cobblemon's Nature: raises one stat by 10% and lowers another (neutral when both are null).
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.pokemon.stats.Stat
import net.minecraft.resources.ResourceLocation

class Nature(val name: ResourceLocation, val increasedStat: Stat?, val decreasedStat: Stat?) {
    /** The multiplier this nature applies to [stat]. */
    fun modifier(stat: Stat): Double = when {
        increasedStat == decreasedStat -> 1.0
        stat == increasedStat -> 1.1
        stat == decreasedStat -> 0.9
        else -> 1.0
    }

    /** The key of the nature name's translation. */
    val displayName: String get() = "cobblemon.nature.${name.path}"

    override fun toString(): String = name.toString()
}
