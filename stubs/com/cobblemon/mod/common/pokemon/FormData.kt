// Stand-in for Cobblemon's FormData: one form of a species, picked by its aspects; unset data falls back to the species.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.abilities.PotentialAbility
import com.cobblemon.mod.common.api.pokemon.moves.Learnset
import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.types.ElementalType

class FormData(
    val name: String = "Normal",
    val aspects: List<String> = emptyList(),
    private val ownBaseStats: Map<Stat, Int>? = null,
    private val ownPrimaryType: ElementalType? = null,
    private val ownSecondaryType: ElementalType? = null,
    private val ownAbilities: List<PotentialAbility>? = null,
    private val ownMoves: Learnset? = null,
) {
    lateinit var species: Species
        internal set

    val baseStats: Map<Stat, Int> get() = ownBaseStats ?: species.baseStats
    val primaryType: ElementalType get() = ownPrimaryType ?: species.primaryType
    val secondaryType: ElementalType? get() = if (ownPrimaryType != null) ownSecondaryType else species.secondaryType
    val abilities: List<PotentialAbility> get() = ownAbilities ?: species.abilities
    /** The form's learnset; the very species learnset object when the form has none of its own. */
    val moves: Learnset get() = ownMoves ?: species.moves

    override fun toString(): String = name
}
