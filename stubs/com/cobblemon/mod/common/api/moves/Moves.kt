// Stand-in for Cobblemon's Moves: the registry of move templates by lowercase id name.
package com.cobblemon.mod.common.api.moves

import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.api.types.ElementalTypes

object Moves {
    private val byName = LinkedHashMap<String, MoveTemplate>()

    private fun register(name: String, type: ElementalType, power: Double, pp: Int) =
        MoveTemplate(name, type, power, pp).also { byName[name] = it }

    /**
     * This stub registers a fixed set of 38 moves in code, while Cobblemon's Moves loads its
     * templates from data, so any other name gives null from getByName.
     */
    init {
        register("tackle", ElementalTypes.NORMAL, 40.0, 35)
        register("scratch", ElementalTypes.NORMAL, 40.0, 35)
        register("growl", ElementalTypes.NORMAL, 0.0, 40)
        register("tailwhip", ElementalTypes.NORMAL, 0.0, 30)
        register("quickattack", ElementalTypes.NORMAL, 40.0, 30)
        register("bodyslam", ElementalTypes.NORMAL, 85.0, 15)
        register("rest", ElementalTypes.PSYCHIC, 0.0, 5)
        register("snore", ElementalTypes.NORMAL, 50.0, 15)
        register("hyperbeam", ElementalTypes.NORMAL, 150.0, 5)
        register("protect", ElementalTypes.NORMAL, 0.0, 10)
        register("vinewhip", ElementalTypes.GRASS, 45.0, 25)
        register("razorleaf", ElementalTypes.GRASS, 55.0, 25)
        register("solarbeam", ElementalTypes.GRASS, 120.0, 10)
        register("leechseed", ElementalTypes.GRASS, 0.0, 10)
        register("sludgebomb", ElementalTypes.POISON, 90.0, 10)
        register("ember", ElementalTypes.FIRE, 40.0, 25)
        register("flamethrower", ElementalTypes.FIRE, 90.0, 15)
        register("fireblast", ElementalTypes.FIRE, 110.0, 5)
        register("dragonclaw", ElementalTypes.DRAGON, 80.0, 15)
        register("airslash", ElementalTypes.FLYING, 75.0, 15)
        register("watergun", ElementalTypes.WATER, 40.0, 25)
        register("surf", ElementalTypes.WATER, 90.0, 15)
        register("hydropump", ElementalTypes.WATER, 110.0, 5)
        register("icebeam", ElementalTypes.ICE, 90.0, 10)
        register("powdersnow", ElementalTypes.ICE, 40.0, 25)
        register("thundershock", ElementalTypes.ELECTRIC, 40.0, 30)
        register("thunderbolt", ElementalTypes.ELECTRIC, 90.0, 15)
        register("thunder", ElementalTypes.ELECTRIC, 110.0, 10)
        register("irontail", ElementalTypes.STEEL, 100.0, 15)
        register("bite", ElementalTypes.DARK, 60.0, 25)
        register("crunch", ElementalTypes.DARK, 80.0, 15)
        register("shadowball", ElementalTypes.GHOST, 80.0, 15)
        register("psychic", ElementalTypes.PSYCHIC, 90.0, 10)
        register("moonblast", ElementalTypes.FAIRY, 95.0, 15)
        register("earthquake", ElementalTypes.GROUND, 100.0, 10)
        register("rockslide", ElementalTypes.ROCK, 75.0, 10)
        register("closecombat", ElementalTypes.FIGHTING, 120.0, 5)
        register("bugbuzz", ElementalTypes.BUG, 90.0, 10)
    }

    fun getByName(name: String): MoveTemplate? = byName[name.lowercase()]
    fun all(): Collection<MoveTemplate> = byName.values
    fun getByNameOrDummy(name: String): MoveTemplate = getByName(name) ?: MoveTemplate(name.lowercase(), ElementalTypes.NORMAL, 0.0, 1)
}
