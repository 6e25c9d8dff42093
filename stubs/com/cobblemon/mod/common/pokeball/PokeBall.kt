// Stand-in for Cobblemon's PokeBall: a kind of ball, by its id.
package com.cobblemon.mod.common.pokeball

import net.minecraft.resources.ResourceLocation

class PokeBall(val name: ResourceLocation) {
    override fun toString(): String = name.toString()
}
