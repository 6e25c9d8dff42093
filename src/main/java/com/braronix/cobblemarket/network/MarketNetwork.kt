package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.market.ItemMarketState
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.platform.sendToPlayer
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

/** Asks the player's client to play one of the mod's sounds. */
fun sendSound(player: ServerPlayer, soundId: String) = sendToPlayer(player, PlaySoundPayload(soundId))

@JvmName("sendSoundExt")
fun ServerPlayer.sendSound(soundId: String) = sendSound(this, soundId)

fun sendResultSound(player: ServerPlayer, success: Boolean = true) =
    sendSound(player, if (success) "result_success" else "result_fail")

/** Tells the player how many returns (Pokémon and items) wait for them and whether money does. */
fun sendPendingReturns(player: ServerPlayer, server: MinecraftServer, silent: Boolean) {
    val market = MarketState.get(server)
    val count = market.getPendingReturns(player.uuid).size + ItemMarketState.get(server).getPendingReturns(player.uuid).size
    sendToPlayer(player, PendingReturnsPayload(count, market.getPendingBalance(player.uuid) > 0, silent))
}

/** The market switches every client needs, as the config holds them now. */
fun marketStatePayload() = MarketStatePayload(
    CobbleMarketConfig.marketEnabled,
    CobbleMarketConfig.pokemonMarketEnabled,
    CobbleMarketConfig.itemMarketEnabled,
    CobbleMarketConfig.auctionEnabled,
    CobbleMarketConfig.auctionPokemonEnabled,
    CobbleMarketConfig.auctionItemEnabled,
    CobbleMarketConfig.buyOrderEnabled,
    CobbleMarketConfig.buyOrderPokemonEnabled,
    CobbleMarketConfig.buyOrderItemEnabled,
    CobbleMarketConfig.hoverStatsChart,
    CobbleMarketConfig.photoEnabled,
    CobbleMarketConfig.photoCaptureEnabled,
    CobbleMarketConfig.teleportEnabled,
)

/** Reads a VarInt-counted list of strings, refusing a count past [max] (named [label] in the error). */
fun readBoundedStrings(buf: FriendlyByteBuf, max: Int, label: String): List<String> {
    val n = buf.readVarInt()
    if (n !in 0..max) throw IllegalArgumentException("$label count out of range: $n")
    return List(n) { buf.readUtf() }
}
