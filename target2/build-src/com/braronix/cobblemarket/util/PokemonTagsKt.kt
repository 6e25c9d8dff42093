@file:JvmName("PokemonTagsKt")

package com.braronix.cobblemarket.util

import com.cobblemon.mod.common.pokemon.properties.FlagProperty

private val ONLY_SETTABLE_EXAMPLES = setOf("yes")

/** Accepts an absent value or "true"/"yes" (case-insensitive) and always yields an unset flag;
 * any other value yields null. */
internal fun flagValueOf(key: String, value: String?): FlagProperty? {
    // Comparison is case-insensitive; the value never sets the flag, which is always created
    // unset.
    if (value != null && value.lowercase() !in listOf("true", "yes")) {
        return null
    }
    return FlagProperty(key, false)
}
