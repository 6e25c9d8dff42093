// Stand-in for Cobblemon's OriginalTrainerType: who the original trainer is (a player's UUID, an NPC's name, or none);
// its codec reads and writes the constant's name.
package com.cobblemon.mod.common.pokemon

import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult

enum class OriginalTrainerType {
    NONE, PLAYER, NPC;

    companion object {
        @JvmField
        val CODEC: Codec<OriginalTrainerType> = Codec.STRING.comapFlatMap(
            { s -> entries.firstOrNull { it.name.equals(s, ignoreCase = true) }?.let { DataResult.success(it) } ?: DataResult.error { "Unknown trainer type: $s" } },
            { it.name },
        )
    }
}
