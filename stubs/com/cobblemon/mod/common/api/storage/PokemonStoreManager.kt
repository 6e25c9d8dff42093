// Stand-in for Cobblemon's PokemonStoreManager: each player's party and PC, loaded on first use from
// `<world>/pokemon/<uuid>.dat` of the running server and written back by `save` (when the player leaves).
package com.cobblemon.mod.common.api.storage

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.api.storage.pc.PCStore
import com.cobblemon.mod.common.pokemon.Pokemon
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.NbtIo
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.server.ServerLifecycleHooks

class PokemonStoreManager {
    private var server: MinecraftServer? = null
    private val parties = HashMap<UUID, PlayerPartyStore>()
    private val pcs = HashMap<UUID, PCStore>()

    fun getPC(player: ServerPlayer): PCStore = load(player.uuid).let { pcs.getValue(player.uuid) }

    /** The party of the player [uuid] if it was made already (the client's synced view reads it). */
    fun partyIfPresent(uuid: UUID): PlayerPartyStore? = parties[uuid]

    /** The player's party; what it cannot hold goes to the player's PC. */
    fun getParty(player: ServerPlayer): PlayerPartyStore = load(player.uuid).let { parties.getValue(player.uuid) }

    /** Writes the player's party and PC to the world folder. */
    fun save(player: ServerPlayer) {
        val uuid = player.uuid
        val file = file(uuid) ?: return
        val party = parties[uuid] ?: return
        val root = CompoundTag()
        root.put("party", ListTag().apply { party.forEach { add(it.saveToNBT(player.server.registryAccess())) } })
        root.put("pc", ListTag().apply { pcs.getValue(uuid).forEach { add(it.saveToNBT(player.server.registryAccess())) } })
        Files.createDirectories(file.parent)
        NbtIo.writeCompressed(root, file)
    }

    private fun file(uuid: UUID): Path? = server?.worldDir()?.resolve("pokemon")?.resolve("$uuid.dat")

    private fun load(uuid: UUID) {
        val current = ServerLifecycleHooks.currentServer
        if (current !== server) { parties.clear(); pcs.clear(); server = current }
        if (uuid in parties) return
        val pc = PCStore(uuid)
        val party = PlayerPartyStore(uuid) { pc }
        pcs[uuid] = pc
        parties[uuid] = party
        val file = file(uuid)?.takeIf { Files.exists(it) } ?: return
        val root = NbtIo.readCompressed(file)
        val registries = current!!.registryAccess()
        fun list(key: String) = root.getList(key, Tag.TAG_COMPOUND.toInt()).map { Pokemon.loadFromNBT(registries, it as CompoundTag) }
        list("party").forEach(party::add)
        list("pc").forEach(pc::add)
    }
}
