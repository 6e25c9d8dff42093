// Stand-in for Cobblemon's PokeBalls: the balls a Pokémon can be caught in, by id.
package com.cobblemon.mod.common.api.pokeball

import com.cobblemon.mod.common.pokeball.PokeBall
import net.minecraft.resources.ResourceLocation

object PokeBalls {
    private val byId = listOf("poke_ball", "great_ball", "ultra_ball", "master_ball", "premier_ball", "luxury_ball", "heal_ball", "friend_ball")
        .associate { ResourceLocation.fromNamespaceAndPath("cobblemon", it).let { id -> id to PokeBall(id) } }

    val POKE_BALL: PokeBall = byId.getValue(ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_ball"))

    fun getPokeBall(id: ResourceLocation): PokeBall? = byId[id]

    fun all(): Collection<PokeBall> = byId.values
}
