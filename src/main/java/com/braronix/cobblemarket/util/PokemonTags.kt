/*
 * Manages the mod's marker flags on Pokémon, which are stored as FlagProperty entries under
 * namespaced keys such as the shop and illegal keys. register adds the two custom properties to
 * Cobblemon's global property list. The other methods check, add or remove a flag on a live
 * Pokemon, or check for it in saved NBT.
 */
package com.braronix.cobblemarket.util

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.properties.FlagProperty
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.Tag

object PokemonTags {
    const val SHOP = "cobblemarket:shop"
    const val ILLEGAL = "cobblemarket:illegal"

    val REMOVABLE_TAGS = mapOf(
        "illegal" to ILLEGAL,
    )

    fun register() {
        val properties = CustomPokemonProperty.properties
        // The none checks stop repeated register calls from adding duplicate entries.
        if (properties.none { SHOP in it.keys }) {
            properties.add(ShopProperty)
        }
        if (properties.none { ILLEGAL in it.keys }) {
            properties.add(IllegalProperty)
        }
    }

    fun has(pokemon: Pokemon, key: String): Boolean =
        pokemon.customProperties.any { it is FlagProperty && it.key == key }

    fun hasInNbt(nbt: CompoundTag?, key: String): Boolean {
        if (nbt == null) {
            return false
        }
        return runCatching {
            // Saved flags are read as a string list under PokemonData. A key matches only by exact
            // equality, and any read error counts as the flag being absent.
            val list = nbt.getList("PokemonData", Tag.TAG_STRING.toInt())
            (0 until list.size).any { list.getString(it) == key }
        }.getOrDefault(false)
    }

    fun add(pokemon: Pokemon, key: String) {
        // Returning early when the flag is already there means this method adds at most one flag
        // per key.
        if (has(pokemon, key)) {
            return
        }
        pokemon.customProperties.add(FlagProperty(key, false))
    }

    fun remove(pokemon: Pokemon, key: String) {
        // Removes every matching flag, including duplicates.
        pokemon.customProperties.removeIf { it is FlagProperty && it.key == key }
    }
}
