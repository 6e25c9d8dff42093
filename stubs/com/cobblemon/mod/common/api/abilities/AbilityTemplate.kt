// Stand-in for Cobblemon's AbilityTemplate: a registered ability by its lowercase id name.
package com.cobblemon.mod.common.api.abilities

class AbilityTemplate(val name: String) {
    fun create(forced: Boolean = false): Ability = Ability(this, forced)
    override fun toString(): String = name
}
