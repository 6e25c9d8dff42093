package com.braronix.cobblemarket.currency

/** A species with optional aspects and optional per-pick weight and shiny chance. */
data class GachaSpeciesPick(
    val species: String,
    val aspects: List<String> = emptyList(),
    val weight: Int? = null,
    val shinyChance: Float? = null,
)
