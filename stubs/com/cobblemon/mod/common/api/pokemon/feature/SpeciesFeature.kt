// Stand-in for Cobblemon's SpeciesFeature: a named feature value a Pokemon carries.
package com.cobblemon.mod.common.api.pokemon.feature

interface SpeciesFeature {
    val name: String
}
