// Stand-in for Cobblemon's MoveTemplate: a move's registered data (id name, type, power, PP).
package com.cobblemon.mod.common.api.moves

import com.cobblemon.mod.common.api.types.ElementalType
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

class MoveTemplate(
    val name: String,
    val elementalType: ElementalType,
    val power: Double,
    val pp: Int,
) {
    /** The move name as translatable text ("cobblemon.move.<name>"), a new component each time. */
    val displayName: MutableComponent get() = Component.translatable("cobblemon.move.$name")

    fun create(): Move = Move(this, pp)
    override fun toString(): String = name
}
