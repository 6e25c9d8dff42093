// Stand-in for Cobblemon's SpeciesFeatureProvider: builds and reads one kind of species feature.
package com.cobblemon.mod.common.api.pokemon.feature

interface SpeciesFeatureProvider<T : SpeciesFeature> {
    /** The aspects a Pokemon carrying [feature] shows, or null when the feature is not this provider's. */
    fun aspectsOf(feature: SpeciesFeature): Set<String>?
}
