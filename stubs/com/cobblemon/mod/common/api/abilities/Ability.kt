// Stand-in for Cobblemon's Ability: the ability a Pokemon has; forced when it is not one its form offers.
package com.cobblemon.mod.common.api.abilities

class Ability(val template: AbilityTemplate, val forced: Boolean) {
    val name: String get() = template.name
}
