// Stand-in for Cobblemon's MoveTemplate: a move's registered data (id name, type, power, PP).
package com.cobblemon.mod.common.api.moves

import com.cobblemon.mod.common.api.types.ElementalType

class MoveTemplate(
    val name: String,
    val elementalType: ElementalType,
    val power: Double,
    val pp: Int,
) {
    fun create(): Move = Move(this, pp)
    override fun toString(): String = name
}
