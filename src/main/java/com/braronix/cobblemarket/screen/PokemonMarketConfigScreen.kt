/*
 * Sets up the operator config screen for the Pokémon market by giving MarketConfigScreenBase its
 * entries: two toggles, one of them listed as guarded, and four numeric fields. Each entry pairs a
 * translation key with the name of a config value.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.network.chat.Component

class PokemonMarketConfigScreen : MarketConfigScreenBase(Component.translatable("cobblemarket.op.pokemon_market_config")) {

    override val toggleDefs = listOf(
        "cobblemarket.op.scfg_pokemon_market_enabled" to "pokemonMarketEnabled",
        "cobblemarket.op.scfg_egg_trading" to "eggTrading",
    )

    // Toggles the base screen treats as guarded
    override val guardedToggles = setOf("eggTrading")

    override val numDefs = listOf(
        NumDef("cobblemarket.op.scfg_pokemon_fee", false) to "pokemonFee",
        NumDef("cobblemarket.op.scfg_max_pokemon", true) to "maxPokemonListings",
        NumDef("cobblemarket.op.scfg_listing_days", true) to "listingDays",
        NumDef("cobblemarket.op.scfg_pending_days", true) to "pendingDays",
    )
}
