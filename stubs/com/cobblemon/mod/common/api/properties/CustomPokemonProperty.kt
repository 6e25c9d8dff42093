// Stand-in for Cobblemon's CustomPokemonProperty: a property carried by a Pokemon, and the registry of property types.
package com.cobblemon.mod.common.api.properties

interface CustomPokemonProperty {
    /** The text form this property is saved and parsed as ("key" or "key=value"). */
    fun asString(): String

    companion object {
        /** Registered property types; a saved property is parsed back by the type that claims its key. */
        val properties: MutableList<CustomPokemonPropertyType<*>> = mutableListOf()

        /** Parses "key" or "key=value" through the registered type claiming that key; null when none does. */
        fun parse(text: String): CustomPokemonProperty? {
            val key = text.substringBefore('=')
            val value = if ('=' in text) text.substringAfter('=') else null
            val type = properties.firstOrNull { key in it.keys } ?: return null
            return type.fromString(value)
        }
    }
}
