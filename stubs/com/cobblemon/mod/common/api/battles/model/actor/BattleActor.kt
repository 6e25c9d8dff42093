// Stand-in for Cobblemon's BattleActor: one participant of a battle (a player, a wild Pokemon, an NPC),
// its Pokémon and its side.
package com.cobblemon.mod.common.api.battles.model.actor

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import java.util.UUID

open class BattleActor(
    val uuid: UUID,
    val type: ActorType,
    val pokemonList: List<BattlePokemon> = emptyList(),
    val side: BattleSide = BattleSide(),
) {
    /** The players this actor stands for: itself when it is a player. */
    val playerUUIDs: Iterable<UUID> get() = if (type == ActorType.PLAYER) listOf(uuid) else emptyList()
}
