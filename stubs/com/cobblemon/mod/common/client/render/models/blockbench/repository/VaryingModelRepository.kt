// Stand-in for Cobblemon's model repository: the models loaded by species (none unless registered; a species
// without one gets an empty model, as no model files are loaded here).
package com.cobblemon.mod.common.client.render.models.blockbench.repository

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import net.minecraft.resources.ResourceLocation

object VaryingModelRepository {
    val posers: MutableMap<ResourceLocation, PosableModel> = HashMap()

    fun getPoser(name: ResourceLocation, state: PosableState): PosableModel = posers.getOrPut(name) { PosableModel() }
}
