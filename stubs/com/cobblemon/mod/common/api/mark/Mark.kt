// Stand-in for Cobblemon's Mark: a mark a Pokémon can carry, by its id.
package com.cobblemon.mod.common.api.mark

import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation

class Mark(val identifier: ResourceLocation) {
    /** The mark's display name: a translatable text keyed by its id. */
    val name: MutableComponent get() = Component.translatable("cobblemon.mark.${identifier.namespace}.${identifier.path}")

    /** The mark's icon. */
    val texture: ResourceLocation get() = ResourceLocation.fromNamespaceAndPath(identifier.namespace, "textures/gui/mark/${identifier.path}.png")

    override fun toString(): String = identifier.toString()
}
