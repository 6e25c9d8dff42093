// Stand-in for Cobblemon's TeraTypes: one Tera type per elemental type, plus stellar.
package com.cobblemon.mod.common.api.types.tera

import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.api.types.ElementalTypes
import net.minecraft.resources.ResourceLocation

object TeraTypes : Iterable<TeraType> {
    private val byId = LinkedHashMap<ResourceLocation, TeraType>()

    init {
        (ElementalTypes.all().map { it.name } + "stellar").forEach { name ->
            val id = ResourceLocation.fromNamespaceAndPath("cobblemon", name)
            byId[id] = TeraType(id)
        }
    }

    fun get(id: ResourceLocation): TeraType? = byId[id]

    override fun iterator(): Iterator<TeraType> = byId.values.iterator()

    /** The Tera type of the same name as [type]. */
    fun forElementalType(type: ElementalType): TeraType = byId.getValue(ResourceLocation.fromNamespaceAndPath("cobblemon", type.name))
}
