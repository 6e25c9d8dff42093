// Stand-in for Cobblemon's PokedexManager: what a player knows of each species (seen or caught).
package com.cobblemon.mod.common.api.pokedex

import net.minecraft.resources.ResourceLocation

class PokedexManager {
    val speciesRecords = LinkedHashMap<ResourceLocation, PokedexEntryProgress>()

    /** Raises what is known of [species] to [progress]; knowledge never goes back. */
    fun record(species: ResourceLocation, progress: PokedexEntryProgress) {
        val old = speciesRecords[species]
        if (old == null || old < progress) speciesRecords[species] = progress
    }

    fun getKnowledgeForSpecies(species: ResourceLocation): PokedexEntryProgress =
        speciesRecords[species] ?: PokedexEntryProgress.UNREGISTERED
}
