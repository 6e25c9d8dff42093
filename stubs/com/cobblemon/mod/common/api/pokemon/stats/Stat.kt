// Stand-in for Cobblemon's Stat: a stat with its id, showdown id and kind.
package com.cobblemon.mod.common.api.pokemon.stats

import net.minecraft.resources.ResourceLocation

interface Stat {
    val identifier: ResourceLocation
    val showdownId: String
    val type: Type

    enum class Type { PERMANENT, BATTLE_ONLY }
}
