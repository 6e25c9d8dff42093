// Stand-in for Cobblemon's SpeciesFeatures: the feature providers loaded from data, by feature name.
package com.cobblemon.mod.common.api.pokemon.feature

object SpeciesFeatures {
    private val resourceFeatures = LinkedHashMap<String, SpeciesFeatureProvider<*>>()

    fun register(name: String, provider: SpeciesFeatureProvider<*>) { resourceFeatures[name] = provider }

    fun getResourceFeature(name: String): SpeciesFeatureProvider<*>? = resourceFeatures[name]

    fun getFeatures(): Map<String, SpeciesFeatureProvider<*>> = resourceFeatures

    /**
     * These three providers are fixed in code, while Cobblemon reads its feature providers from
     * data files on reload.
     */
    init {
        register("wing_pattern", ChoiceSpeciesFeatureProvider(listOf("wing_pattern"), "meadow",
            listOf("meadow", "polar", "tundra", "continental", "garden", "elegant", "icy_snow", "modern", "marine", "archipelago",
                "high_plains", "sandstorm", "river", "monsoon", "savanna", "sun", "ocean", "jungle", "fancy", "poke_ball"),
            "{{choice}}-pattern"))
        register("snow_coat", ChoiceSpeciesFeatureProvider(listOf("snow_coat"), null, listOf("plain", "frosted"), "coat-{{choice}}"))
        register("region_bias", ChoiceSpeciesFeatureProvider(listOf("region_bias"), "none", listOf("none", "alola", "galar"), "region-bias-{{choice}}"))
    }
}
