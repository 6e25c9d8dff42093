package com.braronix.cobblemarket.util

import com.cobblemon.mod.common.pokemon.OriginalTrainerType
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.nbt.NbtOps
import net.minecraft.server.MinecraftServer
import net.minecraft.nbt.CompoundTag
import java.util.UUID

object PokemonOT {
    /**
     * Always returns a string; a missing tag, an unparsable type or any exception gives "".
     */
    fun fromNbt(nbt: CompoundTag?, server: MinecraftServer?): String {
        if (nbt == null) {
            return ""
        }
        return runCatching {
            val typeTag = nbt.get("PokemonOriginalTrainerType") ?: return@runCatching ""
            val type = OriginalTrainerType.CODEC.parse(NbtOps.INSTANCE, typeTag).result().orElse(null)
                ?: return@runCatching ""
            val raw = nbt.getString("PokemonOriginalTrainer")
            when (type) {
                // For players the stored value is a UUID, which is resolved to a name; NPC values
                // are used as stored.
                OriginalTrainerType.PLAYER -> playerName(raw, server)
                OriginalTrainerType.NPC -> raw
                OriginalTrainerType.NONE -> ""
            }
        }.getOrDefault("")
    }

    fun from(pokemon: Pokemon, server: MinecraftServer?): String {
        return runCatching {
            when (pokemon.originalTrainerType) {
                // A cached trainer name is preferred; the UUID lookup is only the fallback.
                OriginalTrainerType.PLAYER -> pokemon.originalTrainerName
                    ?: playerName(pokemon.originalTrainer ?: "", server)

                OriginalTrainerType.NPC -> pokemon.originalTrainerName ?: pokemon.originalTrainer ?: ""
                OriginalTrainerType.NONE -> ""
            }
        }.getOrDefault("")
    }

    /**
     * Without a server, or when the raw value is not a valid UUID, this gives "".
     */
    private fun playerName(rawUuid: String, server: MinecraftServer?): String {
        if (server == null) {
            return ""
        }
        val uuid = runCatching { UUID.fromString(rawUuid) }.getOrNull() ?: return ""
        // Online players are checked first; otherwise the profile cache is used, and an unknown
        // UUID gives "".
        server.playerList.getPlayer(uuid)?.name?.string?.let { return it }
        return server.profileCache?.get(uuid)?.orElse(null)?.name ?: ""
    }
}
