package com.braronix.cobblemarket.util

import net.minecraft.core.RegistryAccess
import net.minecraft.nbt.CompoundTag

object PokemonStats {

    /**
     * 将宝可梦实体的 NBT 转换为六维数组：[maxHealth, attack, defence, speed, specialDefence, specialAttack]
     * 失败时返回 null。先经 PokemonLoader 反序列化，再读取 Pokemon 对象的各项能力值。
     */
    fun fromNbt(registryAccess: RegistryAccess, nbt: CompoundTag?): IntArray? {
        if (nbt == null) return null
        // runCatching turns any exception from PokemonLoader or a stat getter into null, so
        // callers see one failure value.
        return runCatching {
            val pokemon = PokemonLoader.fromNbt(registryAccess, nbt)
            // Positions follow the KDoc order, with specialDefence before specialAttack rather
            // than after attack.
            intArrayOf(
                pokemon.maxHealth,
                pokemon.attack,
                pokemon.defence,
                pokemon.speed,
                pokemon.specialDefence,
                pokemon.specialAttack
            )
        }.getOrNull()
    }
}
