package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.market.AuctionListing
import com.braronix.cobblemarket.market.AuctionType
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.PokemonDynamax
import com.braronix.cobblemarket.util.PokemonNickname
import com.braronix.cobblemarket.util.PokemonOT
import com.braronix.cobblemarket.util.PokemonSize
import com.braronix.cobblemarket.util.PokemonTags
import com.braronix.cobblemarket.util.PokemonTera

import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer

fun auctionToEntry(listing: AuctionListing, server: MinecraftServer): AuctionEntry {
    val poke = listing.type == AuctionType.POKEMON
    // A stored speciesKey takes precedence over species. A non-String value there throws on the
    // cast rather than falling back.
    val speciesLabel = if (poke) (listing.extraData["speciesKey"] as String? ?: listing.species) else listing.species
    // Stats are skipped when the hover chart is off, so those entries carry no stat keys.
    val stats = if (poke && CobbleMarketConfig.hoverStatsChart)
        MarketNetwork.cachedStats(listing.id, listing.pokemonNbt, server) else null
    // Computed only for Pokémon, which is what makes the dyn!! below non-null.
    val dyn = if (poke) PokemonDynamax.fromNbt(listing.pokemonNbt) else null
    // The right-hand map wins on duplicate keys, so the resolved "moves" and "teraType" replace
    // the raw listing values they were built from. The six stat keys appear only when stats is
    // non-null.
    val extraData = if (poke) listing.extraData + mapOf(
        "size" to PokemonSize.fromNbt(listing.pokemonNbt),
        "moves" to MoveText.resolve(listing.extraData["moves"] as String?, listing.pokemonNbt),
        "teraType" to PokemonTera.resolve(listing.extraData["teraType"] as String?, listing.pokemonNbt),
        "gmaxFactor" to dyn!!.gmaxFactor.toString(),
        "dmaxLevel" to dyn.dmaxLevel.toString(),
        "ot" to PokemonOT.fromNbt(listing.pokemonNbt, server),
        "illegal" to PokemonTags.hasInNbt(listing.pokemonNbt, "cobblemarket:illegal").toString(),
        "nickname" to (PokemonNickname.fromNbt(listing.pokemonNbt) ?: "")
    ) + (stats?.let {
        // Stat array order: HP, Atk, Def, Spe, SpDef, SpAtk
        mapOf(
            "statsHp" to it[0].toString(),
            "statsAtk" to it[1].toString(),
            "statsDef" to it[2].toString(),
            "statsSpe" to it[3].toString(),
            "statsSpDef" to it[4].toString(),
            "statsSpAtk" to it[5].toString()
        )
    } ?: emptyMap()) else listing.extraData
    // Item and display NBT are sent only for ITEM listings and are null otherwise.
    return AuctionEntry(
        id = listing.id,
        type = listing.type.name,
        sellerUuid = listing.sellerUuid,
        sellerName = listing.sellerName,
        speciesLabel = speciesLabel,
        level = listing.level,
        shiny = listing.shiny,
        count = listing.count,
        extraData = extraData,
        startingPrice = listing.startingPrice,
        minIncrement = listing.minIncrement,
        currentPrice = listing.currentPrice,
        currentBidderUuid = listing.currentBidderUuid,
        currentBidderName = listing.currentBidderName,
        bidCount = listing.bids.size,
        endsAt = listing.endsAt,
        createdAt = listing.createdAt,
        itemNbt = if (listing.type == AuctionType.ITEM) listing.itemNbt else null,
        currency = listing.currency.name,
        displayNbt = if (listing.type == AuctionType.ITEM) listing.displayNbt else null
    )
}
