package com.braronix.cobblemarket.market

/** What an auction sells: a Pokémon or an item stack. */
enum class AuctionType { POKEMON, ITEM }
