// Stand-in for Cobblemon's CobblemonStatProvider: the stats of one kind (permanent or battle-only).
package com.cobblemon.mod.common.pokemon.stat

import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.pokemon.stats.Stats

object CobblemonStatProvider {
    fun ofType(type: Stat.Type): List<Stat> = Stats.entries.filter { it.type == type }
}
