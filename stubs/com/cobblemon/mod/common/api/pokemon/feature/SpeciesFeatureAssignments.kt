// Stand-in for Cobblemon's SpeciesFeatureAssignments: features given to species by data outside the species files.
package com.cobblemon.mod.common.api.pokemon.feature

import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.resources.ResourceLocation

object SpeciesFeatureAssignments {
    private val assignments = LinkedHashMap<ResourceLocation, MutableSet<String>>()

    fun assign(species: ResourceLocation, feature: String) { assignments.getOrPut(species) { LinkedHashSet() }.add(feature) }

    fun getFeatures(species: Species): Set<String> = assignments[species.resourceIdentifier] ?: emptySet()

    /**
     * These assignments are fixed at first use, while Cobblemon reads them from data files on
     * reload.
     */
    init {
        assign(ResourceLocation.fromNamespaceAndPath("cobblemon", "vulpix"), "region_bias")
        assign(ResourceLocation.fromNamespaceAndPath("cobblemon", "vulpix"), "snow_coat")
    }
}
