package com.braronix.cobblemarket.finance

/**
 * Origin of a loan: counter borrowing, or financing a Pokémon or item purchase.
 */
enum class LoanSource { COUNTER, POKEMON_BUY, ITEM_BUY }
