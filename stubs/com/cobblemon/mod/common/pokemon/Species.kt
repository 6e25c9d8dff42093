// Stand-in for Cobblemon's Species: id, types, base stats, abilities, learnset, forms, features, labels and behaviour.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.abilities.PotentialAbility
import com.cobblemon.mod.common.api.pokemon.moves.Learnset
import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.pokemon.ai.PokemonBehaviour
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation

class Species(
    val name: String,
    val resourceIdentifier: ResourceLocation,
    val nationalPokedexNumber: Int,
    val primaryType: ElementalType,
    val secondaryType: ElementalType?,
    val baseStats: Map<Stat, Int>,
    val abilities: List<PotentialAbility>,
    val moves: Learnset,
    /** Male share 0..1, or -1 for a genderless species. */
    val maleRatio: Float = 0.5f,
    otherForms: List<FormData> = emptyList(),
    val features: Set<String> = emptySet(),
    val labels: Set<String> = emptySet(),
    val behaviour: PokemonBehaviour = PokemonBehaviour(),
    val implemented: Boolean = true,
) {
    val standardForm: FormData = FormData()

    /** The alternate forms; empty when the species has only its standard form. */
    val forms: List<FormData> = otherForms

    init {
        standardForm.species = this
        forms.forEach { it.species = this }
    }

    /** The species name as translatable text ("cobblemon.species.<showdown id>.name"), a new component each time. */
    val translatedName: MutableComponent
        get() = Component.translatable(translationKey)

    /** The key of the species name's translation. */
    val translationKey: String get() = "${resourceIdentifier.namespace}.species.${showdownId()}.name"

    /** The genders the species comes in, from its male share. */
    val possibleGenders: Set<Gender> get() = when {
        maleRatio < 0f -> setOf(Gender.GENDERLESS)
        maleRatio == 0f -> setOf(Gender.FEMALE)
        maleRatio >= 1f -> setOf(Gender.MALE)
        else -> setOf(Gender.MALE, Gender.FEMALE)
    }

    /** Whether the species has a Gigantamax form. */
    fun canGmax(): Boolean = forms.any { "gmax" in it.aspects }

    fun showdownId(): String = name.lowercase().replace(Regex("[^a-z0-9]"), "")

    /** The form whose aspects the Pokemon all shows, the one matching most aspects winning; otherwise the standard form. */
    fun getForm(aspects: Set<String>): FormData =
        forms.filter { it.aspects.isNotEmpty() && aspects.containsAll(it.aspects) }.maxByOrNull { it.aspects.size } ?: standardForm

    override fun toString(): String = resourceIdentifier.toString()
}
