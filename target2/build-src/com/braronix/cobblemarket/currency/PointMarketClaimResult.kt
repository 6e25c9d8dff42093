package com.braronix.cobblemarket.currency

import com.cobblemon.mod.common.pokemon.Pokemon

sealed interface PointMarketClaimResult {
    /**
     * Counts and flags describe one claim attempt; items and shinyPokemon default to empty, so a
     * claim without them still succeeds.
     */
    data class Success(
        val delivered: Int,
        val leftBehind: Boolean,
        val hadRemaining: Boolean,
        val items: List<ClaimedItem> = emptyList(),
        val shinyPokemon: List<Pokemon> = emptyList(),
    ) : PointMarketClaimResult

    data class Failure(val error: PointMarketError) : PointMarketClaimResult
}
