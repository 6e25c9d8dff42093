// Stand-in for Cobblemon's ElementalType: a Pokemon/move type named by its lowercase id ("fire").
package com.cobblemon.mod.common.api.types

class ElementalType(val name: String) {
    override fun toString(): String = name
}
