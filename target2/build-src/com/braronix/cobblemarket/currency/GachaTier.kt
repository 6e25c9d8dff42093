package com.braronix.cobblemarket.currency

/**
 * One weighted tier of gacha prizes, with its own [shinyChance] and display [color].
 */
data class GachaTier(
    val id: String,
    val name: String,
    val kind: GachaTierKind = GachaTierKind.POKEMON,
    val weight: Int = 1,
    val shinyChance: Float = 0f,
    val speciesPicks: List<GachaSpeciesPick> = emptyList(),
    val labels: List<String> = emptyList(),
    val items: List<GachaItemPick> = emptyList(),
    /** Optional shop-style pokemon template; null when unset. */
    val template: ShopPokemonSpec? = null,
    /** Rarity sources for this tier; empty by default. */
    val sources: List<GachaSource> = emptyList(),
    /** Chance that the awarded Pokemon is alpha; 0 by default. */
    val alphaChance: Float = 0f,
    /** Optional shop-style item template; null when unset. */
    val itemTemplate: GachaItemTemplate? = null,
    /** Whether landing this tier is announced; false by default. */
    val announce: Boolean = false,
    val color: Int = 0,
)
