package com.braronix.cobblemarket.util

import com.cobblemon.mod.common.pokemon.Pokemon
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.ChatFormatting
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentSerialization
import net.minecraft.network.chat.MutableComponent

object PokemonNickname {

    /**
     * Any decode or parse failure is swallowed and gives null, like a missing or empty "Nickname"
     * string does.
     */
    fun fromNbt(nbt: CompoundTag?): String? {
        if (nbt == null) {
            return null
        }
        return runCatching {
            val json = nbt.getString("Nickname")
            if (json.isEmpty()) {
                return@runCatching null
            }
            // The stored nickname is a JSON text component, not plain text, so it is decoded and
            // flattened to its string form.
            ComponentSerialization.CODEC
                .decode(JsonOps.INSTANCE, JsonParser.parseString(json))
                .result().orElse(null)?.getFirst()?.string
        }.getOrNull().cleaned()
    }

    fun from(pokemon: Pokemon): String? = runCatching { pokemon.nickname?.string }.getOrNull().cleaned()

    /**
     * Strips every "§" character, then trims; a result that is empty becomes null. For example,
     * "§a Bob " becomes "a Bob".
     */
    private fun String?.cleaned(): String? {
        if (this == null) {
            return null
        }
        val trimmed = replace("§", "").trim()
        if (trimmed.isEmpty()) {
            return null
        }
        return trimmed
    }

    /**
     * A null or blank nickname returns the given name unchanged; otherwise the nickname is
     * appended in white parentheses.
     */
    fun withNickname(name: Component, nickname: String?): Component {
        if (nickname.isNullOrBlank()) {
            return name
        }
        return Component.literal("")
            .append(name)
            .append(
                Component.translatable("cobblemarket.chat.nickname_paren", Component.literal(nickname))
                    .withStyle(ChatFormatting.WHITE)
            )
    }
}
