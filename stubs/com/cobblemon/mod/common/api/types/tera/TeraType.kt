// Stand-in for Cobblemon's TeraType: a Tera type named by its id ("cobblemon:fire"); codec by that id.
package com.cobblemon.mod.common.api.types.tera

import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation

class TeraType(val id: ResourceLocation) {
    /** The type's name as translatable text. */
    val displayName: MutableComponent get() = Component.translatable("cobblemon.type.${id.path}")

    override fun toString(): String = id.toString()

    companion object {
        @JvmField
        val BY_IDENTIFIER_CODEC: Codec<TeraType> = Codec.STRING.comapFlatMap(
            { s -> ResourceLocation.tryParse(s)?.let { TeraTypes.get(it) }?.let { DataResult.success(it) } ?: DataResult.error { "Unknown tera type: $s" } },
            { it.id.toString() },
        )
    }
}
