// Stand-in for Cobblemon's Marks: the registered marks by id (Cobblemon loads them from data; none here
// unless registered).
package com.cobblemon.mod.common.api.mark

import net.minecraft.resources.ResourceLocation

object Marks {
    private val byId = LinkedHashMap<ResourceLocation, Mark>()

    fun register(id: ResourceLocation): Mark = byId.getOrPut(id) { Mark(id) }

    fun getByIdentifier(id: ResourceLocation): Mark? = byId[id]

    fun all(): Collection<Mark> = byId.values
}
