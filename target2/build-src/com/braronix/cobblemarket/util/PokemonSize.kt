package com.braronix.cobblemarket.util

import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.PokemonSizeCategory
import net.minecraft.nbt.CompoundTag

object PokemonSize {
    const val ALPHA = "ALPHA"

    fun from(pokemon: Pokemon): String {
        // Alpha takes priority over the scale-based size category.
        return if (pokemon.isAlpha) {
            ALPHA
        } else {
            pokemon.sizeCategory.name
        }
    }

    fun fromNbt(nbt: CompoundTag?): String {
        // A null or empty tag gives "", not a size category.
        if (nbt == null || nbt.isEmpty) {
            return ""
        }
        if (nbt.getBoolean("Alpha")) {
            return ALPHA
        }
        // A missing "ScaleModifier" counts as scale 1.0.
        val modifier = if (nbt.contains("ScaleModifier")) {
            nbt.getFloat("ScaleModifier")
        } else {
            1.0f
        }
        return PokemonSizeCategory.fromScale(modifier).name
    }
}
