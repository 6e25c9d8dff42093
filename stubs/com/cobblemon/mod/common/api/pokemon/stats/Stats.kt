// Stand-in for Cobblemon's Stats: the six permanent stats (plus the battle-only ones).
package com.cobblemon.mod.common.api.pokemon.stats

import net.minecraft.resources.ResourceLocation

enum class Stats(override val showdownId: String, override val type: Stat.Type) : Stat {
    HP("hp", Stat.Type.PERMANENT),
    ATTACK("atk", Stat.Type.PERMANENT),
    DEFENCE("def", Stat.Type.PERMANENT),
    SPECIAL_ATTACK("spa", Stat.Type.PERMANENT),
    SPECIAL_DEFENCE("spd", Stat.Type.PERMANENT),
    SPEED("spe", Stat.Type.PERMANENT),
    ACCURACY("accuracy", Stat.Type.BATTLE_ONLY),
    EVASION("evasion", Stat.Type.BATTLE_ONLY);

    override val identifier: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemon", name.lowercase())

    companion object {
        val PERMANENT: Set<Stat> = entries.filter { it.type == Stat.Type.PERMANENT }.toSet()
    }
}
