// Stand-in for Cobblemon's Move: one known move of a Pokemon, with its remaining PP.
package com.cobblemon.mod.common.api.moves

class Move(val template: MoveTemplate, var currentPp: Int) {
    val name: String get() = template.name
}
