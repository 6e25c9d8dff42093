package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.PointsAuditLogger
import com.braronix.cobblemarket.event.TransactionCategory
import com.braronix.cobblemarket.event.TransactionHistory
import com.braronix.cobblemarket.event.TransactionRecord
import com.braronix.cobblemarket.event.TransactionType
import com.braronix.cobblemarket.finance.FinanceState
import com.braronix.cobblemarket.util.PokemonLoader
import com.braronix.cobblemarket.util.RecordDetail
import com.braronix.cobblemarket.util.SpeciesText
import java.util.Locale
import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer

/**
 * A player-market record in the trade history, as the points shop writes its own: the seller's listing (ADD) or its
 * cancel (CANCEL) of the Pokémon saved in [pokemonNbt] or [count] of the stack saved in [itemNbt] at [price], or, with a
 * [buyerUuid], a settled trade (PURCHASE) of [price] in all, [sellerGot] of it reaching the seller. A trade also writes
 * the points ledger's two rows when it was in POINTS, and counts in both sides' trade volume.
 */
fun recordMarketTrade(server: MinecraftServer, type: TransactionType, sellerUuid: UUID, sellerName: String, buyerUuid: UUID?, buyerName: String,
                      currency: MarketCurrency, price: Long, pokemonNbt: CompoundTag?, itemNbt: CompoundTag?, count: Int, sellerGot: Long = 0) {
    val pokemon = pokemonNbt?.let { runCatching { PokemonLoader.fromNbt(server.registryAccess(), it) }.getOrNull() }
    val detail = if (pokemonNbt != null && pokemon != null) RecordDetail.pokemon(pokemonNbt, server, emptyMap(), pokemon.level, pokemon.shiny)
        else itemNbt?.let { RecordDetail.item(it, count, server.registryAccess()) }.orEmpty()
    TransactionHistory.get(server).addRecord(
        TransactionRecord(
            System.currentTimeMillis(), type, if (pokemonNbt != null) TransactionCategory.POKEMON else TransactionCategory.ITEM,
            sellerUuid, sellerName, buyerUuid, buyerName, pokemon?.let { SpeciesText.translationKey(it.species) } ?: itemNbt?.getString("id").orEmpty(),
            price.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), 0, detail, currency,
            pokemon?.let { "cobblemon.type." + it.primaryType.name.lowercase(Locale.ROOT) }.orEmpty(), buyerUuid != null, itemNbt = itemNbt,
        )
    )
    if (buyerUuid == null) return
    if (currency == MarketCurrency.POINTS) {
        val goods = "${pokemon?.species?.resourceIdentifier ?: itemNbt?.getString("id").orEmpty()} x$count"
        PointsAuditLogger.logMarketTrade(server, buyerUuid, buyerName, sellerUuid, sellerName, price, sellerGot, "玩家交易：$goods", "Player trade: $goods")
    }
    FinanceState.get(server).recordTrade(sellerUuid, buyerUuid, price, System.currentTimeMillis())
}
