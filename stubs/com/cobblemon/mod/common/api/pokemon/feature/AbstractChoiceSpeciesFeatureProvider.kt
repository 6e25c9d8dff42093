// Stand-in for Cobblemon's AbstractChoiceSpeciesFeatureProvider: a feature chosen from a list of values,
// each value shown as an aspect by substituting it into aspectFormat.
package com.cobblemon.mod.common.api.pokemon.feature

import com.cobblemon.mod.common.util.substitute

abstract class AbstractChoiceSpeciesFeatureProvider<T : SpeciesFeature>(
    val keys: List<String>,
    val default: String?,
    val choices: List<String>,
    val aspectFormat: String = "{{choice}}",
) : SpeciesFeatureProvider<T> {
    fun aspectOf(choice: String): String = aspectFormat.substitute("choice", choice)

    /** Every aspect this feature can show, one per choice. */
    fun getAllAspects(): List<String> = choices.map { aspectOf(it) }

    abstract fun valueOf(feature: SpeciesFeature): String?

    override fun aspectsOf(feature: SpeciesFeature): Set<String>? {
        if (feature.name !in keys) return null
        return valueOf(feature)?.takeIf { it in choices }?.let { setOf(aspectOf(it)) }
    }
}

/** The plain text-choice provider whose feature is a [StringSpeciesFeature]. */
class ChoiceSpeciesFeatureProvider(keys: List<String>, default: String?, choices: List<String>, aspectFormat: String = "{{choice}}") :
    AbstractChoiceSpeciesFeatureProvider<StringSpeciesFeature>(keys, default, choices, aspectFormat) {
    override fun valueOf(feature: SpeciesFeature): String? = (feature as? StringSpeciesFeature)?.value
}
