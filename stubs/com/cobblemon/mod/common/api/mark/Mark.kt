// Stand-in for Cobblemon's Mark: a mark a Pokémon can carry, by its id.
package com.cobblemon.mod.common.api.mark

import net.minecraft.resources.ResourceLocation

class Mark(val identifier: ResourceLocation) {
    override fun toString(): String = identifier.toString()
}
