// Stand-in for Cobblemon's Natures: the 25 natures by id.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Nature
import net.minecraft.resources.ResourceLocation

object Natures {
    private val all = LinkedHashMap<ResourceLocation, Nature>()

    private fun register(name: String, up: Stat?, down: Stat?): Nature {
        val id = ResourceLocation.fromNamespaceAndPath("cobblemon", name)
        return Nature(id, up, down).also { all[id] = it }
    }

    val HARDY = register("hardy", null, null)
    val LONELY = register("lonely", Stats.ATTACK, Stats.DEFENCE)
    val BRAVE = register("brave", Stats.ATTACK, Stats.SPEED)
    val ADAMANT = register("adamant", Stats.ATTACK, Stats.SPECIAL_ATTACK)
    val NAUGHTY = register("naughty", Stats.ATTACK, Stats.SPECIAL_DEFENCE)
    val BOLD = register("bold", Stats.DEFENCE, Stats.ATTACK)
    val DOCILE = register("docile", null, null)
    val RELAXED = register("relaxed", Stats.DEFENCE, Stats.SPEED)
    val IMPISH = register("impish", Stats.DEFENCE, Stats.SPECIAL_ATTACK)
    val LAX = register("lax", Stats.DEFENCE, Stats.SPECIAL_DEFENCE)
    val TIMID = register("timid", Stats.SPEED, Stats.ATTACK)
    val HASTY = register("hasty", Stats.SPEED, Stats.DEFENCE)
    val SERIOUS = register("serious", null, null)
    val JOLLY = register("jolly", Stats.SPEED, Stats.SPECIAL_ATTACK)
    val NAIVE = register("naive", Stats.SPEED, Stats.SPECIAL_DEFENCE)
    val MODEST = register("modest", Stats.SPECIAL_ATTACK, Stats.ATTACK)
    val MILD = register("mild", Stats.SPECIAL_ATTACK, Stats.DEFENCE)
    val QUIET = register("quiet", Stats.SPECIAL_ATTACK, Stats.SPEED)
    val BASHFUL = register("bashful", null, null)
    val RASH = register("rash", Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE)
    val CALM = register("calm", Stats.SPECIAL_DEFENCE, Stats.ATTACK)
    val GENTLE = register("gentle", Stats.SPECIAL_DEFENCE, Stats.DEFENCE)
    val SASSY = register("sassy", Stats.SPECIAL_DEFENCE, Stats.SPEED)
    val CAREFUL = register("careful", Stats.SPECIAL_DEFENCE, Stats.SPECIAL_ATTACK)
    val QUIRKY = register("quirky", null, null)

    /** A nature by its path ("adamant") or full id text ("cobblemon:adamant"). */
    fun getNature(name: String): Nature? =
        ResourceLocation.tryParse(if (':' in name) name else "cobblemon:$name")?.let { all[it] }

    fun getNature(identifier: ResourceLocation): Nature? = all[identifier]

    fun all(): Collection<Nature> = all.values

    fun getRandomNature(): Nature = all.values.random()
}
