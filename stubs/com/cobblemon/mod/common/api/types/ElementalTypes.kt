// Stand-in for Cobblemon's ElementalTypes: the registry of the eighteen types.
package com.cobblemon.mod.common.api.types

/**
 * Types hold only a name; Cobblemon's also carry display name, hue and texture index.
 */
object ElementalTypes {
    private val byName = LinkedHashMap<String, ElementalType>()
    private fun register(name: String) = ElementalType(name).also { byName[name] = it }

    val NORMAL = register("normal")
    val FIRE = register("fire")
    val WATER = register("water")
    val GRASS = register("grass")
    val ELECTRIC = register("electric")
    val ICE = register("ice")
    val FIGHTING = register("fighting")
    val POISON = register("poison")
    val GROUND = register("ground")
    val FLYING = register("flying")
    val PSYCHIC = register("psychic")
    val BUG = register("bug")
    val ROCK = register("rock")
    val GHOST = register("ghost")
    val DRAGON = register("dragon")
    val DARK = register("dark")
    val STEEL = register("steel")
    val FAIRY = register("fairy")

    fun all(): List<ElementalType> = byName.values.toList()
}
