package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.currency.MarketCurrency
import java.util.UUID
import net.minecraft.nbt.CompoundTag

/**
 * One auction: [species] is the species for a Pokémon auction and the item id for an item auction. A Pokémon
 * auction holds the Pokémon's save in [pokemonNbt] and a summary in [extraData] (`speciesId`, `aspects`, ...);
 * an item auction holds the stack in [itemNbt] and [count]. [bids] are the bidders, oldest first; the last one holds
 * the [currentPrice], which the auction keeps from them until it settles.
 */
data class AuctionListing(
    val id: UUID,
    val type: AuctionType,
    val sellerUuid: UUID,
    val sellerName: String,
    val species: String,
    val shiny: Boolean,
    val endsAt: Long,
    val pokemonNbt: CompoundTag? = null,
    val extraData: Map<String, Any> = emptyMap(),
    val itemNbt: CompoundTag? = null,
    val count: Int = 1,
    val startingPrice: Int = 0,
    val minIncrement: Int = 1,
    val currentPrice: Int = startingPrice,
    val bids: List<UUID> = emptyList(),
    val currentBidderName: String = "",
    val currency: MarketCurrency = MarketCurrency.PRIMARY,
    val level: Int = 0,
    val createdAt: Long = 0L,
    val displayNbt: CompoundTag? = null,
) {
    /** The bidder holding the current price; null before the first bid. */
    val currentBidderUuid: UUID? get() = bids.lastOrNull()
}
