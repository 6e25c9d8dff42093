// Stand-in for Cobblemon's CustomPokemonPropertyType: a named kind of custom property that parses from text.
package com.cobblemon.mod.common.api.properties

interface CustomPokemonPropertyType<T : CustomPokemonProperty> {
    val keys: Iterable<String>
    val needsKey: Boolean
    fun fromString(value: String?): T?
    fun examples(): Collection<String>
}
