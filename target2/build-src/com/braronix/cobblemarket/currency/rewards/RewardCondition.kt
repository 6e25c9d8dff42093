package com.braronix.cobblemarket.currency.rewards

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species

data class RewardCondition(
    val species: List<String> = emptyList(),
    val namespace: String? = null,
    val aspects: List<String> = emptyList(),
    val variantAspects: List<String> = emptyList(),
    val labels: List<String> = emptyList(),
    val shiny: Boolean? = null,
    val alpha: Boolean? = null,
    val ht: Boolean? = null,
    val minPerfectIvs: Int = 0,
    val levelMin: Int? = null,
    val levelMax: Int? = null,
    val excludeSpecies: List<String> = emptyList(),
    val excludeNamespace: List<String> = emptyList(),
    val excludeLabels: List<String> = emptyList(),
    val excludeAspects: List<String> = emptyList(),
    val excludeVariantAspects: List<String> = emptyList()
) {
    /**
     * Exclusion lists are left out of this check, so a condition with only excludes still counts
     * as a fallback.
     */
    val isFallback: Boolean
        get() = species.isEmpty() &&
            namespace == null &&
            aspects.isEmpty() &&
            variantAspects.isEmpty() &&
            labels.isEmpty() &&
            shiny == null &&
            alpha == null &&
            ht == null &&
            minPerfectIvs <= 0 &&
            levelMin == null &&
            levelMax == null

    /**
     * formAspectUnion is accepted but none of the checks below read it.
     */
    fun matches(pokemon: Pokemon, formAspectUnion: Set<String>): Boolean {
        val identifier = pokemon.species.resourceIdentifier.toString()

        // Exclusions run before the positive filters and reject outright, so an excluded species
        // fails even when it is also listed in species.
        if (excludeSpecies.isNotEmpty() && identifier in excludeSpecies) return false
        // The namespace is the part of the identifier before ':', for example "cobblemon" for
        // "cobblemon:pikachu".
        if (excludeNamespace.isNotEmpty() && identifier.substringBefore(':') in excludeNamespace) return false
        if (excludeLabels.isNotEmpty() && excludeLabels.any { it in pokemon.species.labels }) return false
        if (excludeAspects.isNotEmpty() && excludeAspects.any { it in pokemon.aspects }) return false
        if (excludeVariantAspects.isNotEmpty() && excludeVariantAspects.any { it in pokemon.aspects }) return false

        if (species.isNotEmpty() && identifier !in species) return false
        if (namespace != null && !namespaceMatches(identifier, namespace)) return false
        // Every listed aspect must be present, unlike variantAspects and labels below.
        if (aspects.isNotEmpty() && !pokemon.aspects.containsAll(aspects)) return false
        // Variant aspects and labels only need one match each
        if (variantAspects.isNotEmpty() && variantAspects.none { it in pokemon.aspects }) return false
        if (labels.isNotEmpty() && labels.none { it in pokemon.species.labels }) return false
        if (shiny != null && pokemon.shiny != shiny) return false
        if (alpha != null && pokemon.isAlpha() != alpha) return false
        // A Pokemon counts as hyper trained when any stat has a stored value of 0 or more, so
        // negative entries are treated as untrained.
        if (ht != null && pokemon.ivs.hyperTrainedIVs.values.any { it >= 0 } != ht) return false
        // Zero or a negative value turns this check off.
        if (minPerfectIvs > 0 && perfectIvCount(pokemon) < minPerfectIvs) return false
        if (levelMin != null && pokemon.level < levelMin) return false
        if (levelMax != null && pokemon.level > levelMax) return false

        return true
    }

    private fun namespaceMatches(speciesId: String, namespace: String): Boolean {
        return speciesId.substringBefore(':') == namespace
    }

    /**
     * Any change to a field, including list order, gives a different fingerprint, so equal rule
     * sets listed in a different order do not match.
     */
    fun fingerprint(): String {
        return buildString {
            appendPart("species", species.joinToString(","))
            appendPart("namespace", namespace ?: "")
            appendPart("aspects", aspects.joinToString(","))
            appendPart("variantAspects", variantAspects.joinToString(","))
            appendPart("labels", labels.joinToString(","))
            appendPart("shiny", shiny?.toString().orEmpty())
            appendPart("alpha", alpha?.toString().orEmpty())
            appendPart("ht", ht?.toString().orEmpty())
            appendPart("minPerfectIvs", minPerfectIvs.toString())
            // A missing bound is written as empty, for example "5.." when only levelMin is 5.
            appendPart("level", "${levelMin ?: ""}..${levelMax ?: ""}")
            appendPart("excludeSpecies", excludeSpecies.joinToString(","))
            appendPart("excludeNamespace", excludeNamespace.joinToString(","))
            appendPart("excludeLabels", excludeLabels.joinToString(","))
            appendPart("excludeAspects", excludeAspects.joinToString(","))
            appendPart("excludeVariantAspects", excludeVariantAspects.joinToString(","))
        }
    }

    // Writes name=length:value; so that adjacent values cannot run together
    private fun StringBuilder.appendPart(name: String, value: String) {
        append(name)
        append('=')
        append(value.length)
        append(':')
        append(value)
        append(';')
    }

    companion object {
        private val IV_STATS = listOf(
            Stats.HP,
            Stats.ATTACK,
            Stats.DEFENCE,
            Stats.SPECIAL_ATTACK,
            Stats.SPECIAL_DEFENCE,
            Stats.SPEED
        )

        /**
         * Collects the aspects of the standard form and of every listed form into one set, with
         * duplicates merged.
         */
        fun formAspectUnion(species: Species): Set<String> {
            return buildSet {
                addAll(species.standardForm.aspects)
                species.forms.forEach { addAll(it.aspects) }
            }
        }

        fun perfectIvCount(pokemon: Pokemon): Int {
            val hyperTrained = pokemon.ivs.hyperTrainedIVs
            // A hyper-trained value takes the place of the natural IV, so a stat hyper trained to
            // 31 counts as perfect even if its IV is lower.
            return IV_STATS.count { stat -> (hyperTrained[stat] ?: pokemon.ivs[stat]) == 31 }
        }
    }
}
