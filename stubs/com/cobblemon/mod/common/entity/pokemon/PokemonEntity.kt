// Stand-in for Cobblemon's PokemonEntity: a Pokémon standing in the world.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity

class PokemonEntity(val pokemon: Pokemon, uuid: UUID = UUID.randomUUID()) : LivingEntity(TYPE, uuid, pokemon.species.name) {
    companion object {
        val TYPE: EntityType<PokemonEntity> = EntityType.register("cobblemon:pokemon")
    }
}
