package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

object CelebrationNetwork {

    /**
     * All three payload types must be registered before any send call, otherwise the packets
     * cannot be encoded.
     */
    fun register() {
        registerS2CType(PokemonCelebrationPayload.ID, PokemonCelebrationPayload.CODEC)
        registerS2CType(ItemCelebrationPayload.ID, ItemCelebrationPayload.CODEC)
        registerS2CType(CardCelebrationPayload.ID, CardCelebrationPayload.CODEC)
    }

    fun send(player: ServerPlayer, speciesId: String, aspects: List<String>, shiny: Boolean, source: CelebrationSource, heldItemNbt: String = "", heldItemVisible: Boolean = true) {
        sendToPlayer(player, PokemonCelebrationPayload(speciesId, aspects, shiny, source.name, heldItemNbt, heldItemVisible))
    }

    fun sendItem(player: ServerPlayer, itemNbt: CompoundTag, count: Int, source: CelebrationSource) {
        sendToPlayer(player, ItemCelebrationPayload(itemNbt, count, source.name))
    }

    /**
     * If the player is offline, getPlayer returns null and nothing is sent; there is no queue or
     * retry.
     */
    fun sendItem(server: MinecraftServer, uuid: UUID, itemNbt: CompoundTag, count: Int, source: CelebrationSource) {
        val player = server.playerList.getPlayer(uuid) ?: return
        sendItem(player, itemNbt, count, source)
    }

    fun sendCard(player: ServerPlayer, kind: String) {
        sendToPlayer(player, CardCelebrationPayload(kind))
    }

    /**
     * Keys in extraData override the arguments: speciesId replaces species when present, and
     * aspects is a comma-separated string. For example, "a,,b" gives [a, b] and a missing key
     * gives an empty list.
     */
    fun sendFromEntry(player: ServerPlayer, species: String, shiny: Boolean, extraData: Map<String, String>, source: CelebrationSource) {
        val speciesId = extraData["speciesId"] ?: species
        val aspects = (extraData["aspects"] ?: "").split(",").filter { it.isNotEmpty() }
        val heldItemNbt = extraData["heldItemNbt"] ?: ""
        // Only the exact string "false" hides the held item; a missing key or any other value
        // leaves it visible.
        val heldItemVisible = extraData["heldItemVisible"] != "false"
        send(player, speciesId, aspects, shiny, source, heldItemNbt, heldItemVisible)
    }

    fun sendFromEntry(server: MinecraftServer, uuid: UUID, species: String, shiny: Boolean, extraData: Map<String, String>, source: CelebrationSource) {
        val player = server.playerList.getPlayer(uuid) ?: return
        sendFromEntry(player, species, shiny, extraData, source)
    }
}
