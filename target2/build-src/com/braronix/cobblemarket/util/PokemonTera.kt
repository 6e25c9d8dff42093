package com.braronix.cobblemarket.util

import com.cobblemon.mod.common.api.types.tera.TeraType
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtOps

object PokemonTera {
    fun fromNbt(pokemonNbt: CompoundTag?): String {
        if (pokemonNbt == null) {
            return ""
        }
        return runCatching {
            val typeTag = pokemonNbt.get("TeraType") ?: return@runCatching ""
            // The result is a translation key such as "cobblemon.type.fire"; an unparsable type
            // gives "".
            TeraType.BY_IDENTIFIER_CODEC
                .parse(NbtOps.INSTANCE, typeTag)
                .result()
                .orElse(null)
                ?.let { "cobblemon.type.${it.id.path}" }
                ?: ""
        }.getOrDefault("")
    }

    fun resolve(raw: String?, pokemonNbt: CompoundTag?): String {
        // A non-blank raw value wins; otherwise the value is read from the tag.
        return if (raw.isNullOrBlank()) fromNbt(pokemonNbt) else raw
    }
}
