// Stand-in for Cobblemon's PokedexEntryProgress: how far a species is known, in order.
package com.cobblemon.mod.common.api.pokedex

enum class PokedexEntryProgress { UNREGISTERED, ENCOUNTERED, CAUGHT }
