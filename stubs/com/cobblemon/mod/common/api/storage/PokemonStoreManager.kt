// Stand-in for Cobblemon's PokemonStoreManager: each player's party and PC, made on first use.
package com.cobblemon.mod.common.api.storage

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.api.storage.pc.PCStore
import java.util.UUID
import net.minecraft.server.level.ServerPlayer

class PokemonStoreManager {
    private val parties = HashMap<UUID, PlayerPartyStore>()
    private val pcs = HashMap<UUID, PCStore>()

    fun getPC(player: ServerPlayer): PCStore = pcs.getOrPut(player.uuid) { PCStore(player.uuid) }

    /** The party of the player [uuid] if it was made already (the client's synced view reads it). */
    fun partyIfPresent(uuid: UUID): PlayerPartyStore? = parties[uuid]

    /** The player's party; what it cannot hold goes to the player's PC. */
    fun getParty(player: ServerPlayer): PlayerPartyStore =
        parties.getOrPut(player.uuid) { PlayerPartyStore(player.uuid) { getPC(player) } }
}
