package com.braronix.cobblemarket.util

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.core.RegistryAccess
import net.minecraft.nbt.CompoundTag

object PokemonLoader {
    /**
     * Thin wrapper; it passes the registry access through to the NBT load.
     */
    fun fromNbt(registryAccess: RegistryAccess, nbt: CompoundTag): Pokemon {
        return Pokemon.loadFromNBT(registryAccess, nbt)
    }
}
