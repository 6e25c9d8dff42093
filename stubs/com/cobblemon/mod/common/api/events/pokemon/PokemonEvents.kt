// Stand-in for Cobblemon's Pokémon events: a capture, an egg hatching, a fossil revived, an evolution.
package com.cobblemon.mod.common.api.events.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.server.level.ServerPlayer

class PokemonCapturedEvent(val pokemon: Pokemon, val player: ServerPlayer)

interface HatchEggEvent {
    class Post(val player: ServerPlayer, val pokemon: Pokemon) : HatchEggEvent
}

class FossilRevivedEvent(val pokemon: Pokemon, val player: ServerPlayer?)

class EvolutionCompleteEvent(val pokemon: Pokemon)
