package com.braronix.cobblemarket.util

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.nbt.CompoundTag

/**
 * 宝可梦的超极巨化因子 / 极巨化等级状态 —— 读取 Cobblemon 的 `gmaxFactor` 与 `dmaxLevel`。
 */
object PokemonDynamax {
    /** 状态快照:超极巨化因子 [gmaxFactor] 与极巨化等级 [dmaxLevel]。 */
    data class Info(val gmaxFactor: Boolean, val dmaxLevel: Int) {
        /** 是否有任何状态(有超极巨化因子 或 极巨化等级 > 0)。 */
        val hasAny: Boolean get() = gmaxFactor || dmaxLevel > 0

        companion object {
            /** 无状态(含读取失败)的统一出口。 */
            val NONE = Info(gmaxFactor = false, dmaxLevel = 0)
        }
    }

    /** 读在线 Pokemon 对象的状态快照。 */
    fun from(pokemon: Pokemon): Info = Info(pokemon.gmaxFactor, pokemon.dmaxLevel)

    /**
     * 读 NBT 快照的状态(`GmaxFactor`/`DmaxLevel` 键),缺失的键按无状态处理。
     * 读取失败返回 NONE。
     */
    fun fromNbt(nbt: CompoundTag?): Info {
        if (nbt == null) return Info.NONE
        // Any exception while reading falls back to NONE, so a malformed tag never propagates.
        return runCatching {
            // Absent key reads as false rather than relying on getBoolean's default.
            val gmax = nbt.contains("GmaxFactor") && nbt.getBoolean("GmaxFactor")
            // Missing DmaxLevel defaults to 0, which hasAny treats as no state.
            val dyn = if (nbt.contains("DmaxLevel")) nbt.getInt("DmaxLevel") else 0
            Info(gmax, dyn)
        }.getOrDefault(Info.NONE)
    }
}
