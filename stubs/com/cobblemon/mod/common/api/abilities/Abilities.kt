// Stand-in for Cobblemon's Abilities: the registry of ability templates by id name.
package com.cobblemon.mod.common.api.abilities

object Abilities {
    private val byName = LinkedHashMap<String, AbilityTemplate>()

    /** Returns the registered template of [name], registering it on first use (species data names them). */
    internal fun register(name: String): AbilityTemplate = byName.getOrPut(name.lowercase()) { AbilityTemplate(name.lowercase()) }

    fun get(name: String): AbilityTemplate? = byName[name.lowercase()]

    fun all(): Collection<AbilityTemplate> = byName.values

    init {
        listOf("overgrow", "chlorophyll", "blaze", "solarpower", "torrent", "raindish", "static", "lightningrod",
            "runaway", "adaptability", "anticipation", "immunity", "thickfat", "gluttony", "flashfire", "drought",
            "snowcloak", "snowwarning", "shielddust", "compoundeyes", "friendguard", "intimidate", "moxie",
            "toughclaws", "megalauncher").forEach { register(it) }
    }
}
