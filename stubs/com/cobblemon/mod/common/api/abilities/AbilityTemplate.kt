// Stand-in for Cobblemon's AbilityTemplate: a registered ability by its lowercase id name.
package com.cobblemon.mod.common.api.abilities

import com.cobblemon.mod.common.api.Priority

class AbilityTemplate(val name: String) {
    /** The key of the ability name's translation. */
    val displayName: String get() = "cobblemon.ability.$name"

    fun create(forced: Boolean = false, priority: Priority = Priority.NORMAL): Ability = Ability(this, forced)
    override fun toString(): String = name
}
