package com.braronix.cobblemarket.market

import java.util.UUID

/** One auction: [species] is the species for a Pokémon auction and the item id for an item auction. */
data class AuctionListing(
    val id: UUID,
    val type: AuctionType,
    val sellerUuid: UUID,
    val sellerName: String,
    val species: String,
    val shiny: Boolean,
    val endsAt: Long,
)
