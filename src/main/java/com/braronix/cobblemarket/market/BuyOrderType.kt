package com.braronix.cobblemarket.market

/** What a buy order asks for: a Pokémon or an item. */
enum class BuyOrderType { POKEMON, ITEM }
