// Stand-in for Cobblemon's model repository and its asset variations: the models loaded by species (none unless registered; a species
// without one gets an empty model, as no model files are loaded here).
package com.cobblemon.mod.common.client.render.models.blockbench.repository

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import net.minecraft.resources.ResourceLocation

object VaryingModelRepository {
    val posers: MutableMap<ResourceLocation, PosableModel> = HashMap()

    /** Each species' model variations (which aspects pick which model), as the species' asset files list them. */
    val variations: MutableMap<ResourceLocation, SpeciesAssetResolver> = HashMap()

    fun getPoser(name: ResourceLocation, state: PosableState): PosableModel = posers.getOrPut(name) { PosableModel() }
}

/** A species' model variations. */
class SpeciesAssetResolver(val variations: List<ModelAssetVariation>)

/** One model variation: the aspects that select it and the model it uses. */
class ModelAssetVariation(val aspects: Set<String>, val poser: ResourceLocation? = null)
