/*
 * Holds one Pokémon listing and turns it into an NBT compound and back, so it can live in saved
 * data. toTag writes each field under a fixed key, and fromTag reads the same keys back in the
 * constructor's order. Status and currency are stored as name strings. They come back through
 * ListingStatus.valueOf and MarketCurrency.fromStored.
 */
package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.currency.MarketCurrency
import java.util.UUID
import net.minecraft.nbt.CompoundTag

/** A Pokémon listing of the market (also the form a Pokémon takes while it waits in pending returns). */
data class MarketListing(
    val id: UUID,
    val sellerUuid: UUID,
    val sellerName: String,
    val pokemonNbt: CompoundTag,
    val speciesName: String,
    val level: Int,
    val isShiny: Boolean,
    val price: Int,
    val listedAt: Long,
    val expiresAt: Long,
    val status: ListingStatus,
    val attributes: Map<String, String>,
    val currency: MarketCurrency,
) {
    fun toTag(): CompoundTag = CompoundTag().apply {
        putUUID("id", this@MarketListing.id)
        putUUID("seller", sellerUuid)
        putString("sellerName", sellerName)
        put("pokemon", pokemonNbt)
        putString("species", speciesName)
        putInt("level", level)
        putBoolean("shiny", isShiny)
        putInt("price", price)
        putLong("listedAt", listedAt)
        putLong("expiresAt", expiresAt)
        // Stored by enum name. fromTag's ListingStatus.valueOf throws on any name that is not a
        // current constant, so renaming a constant breaks loading of listings saved under the old
        // name.
        putString("status", status.name)
        // Attributes become a nested compound with one string tag per map entry. fromTag rebuilds
        // the map from that compound's keys.
        put("attributes", CompoundTag().also { a -> attributes.forEach { (k, v) -> a.putString(k, v) } })
        putString("currency", currency.name)
    }

    companion object {
        fun fromTag(c: CompoundTag): MarketListing {
            val a = c.getCompound("attributes")
            return MarketListing(
                c.getUUID("id"), c.getUUID("seller"), c.getString("sellerName"), c.getCompound("pokemon"),
                c.getString("species"), c.getInt("level"), c.getBoolean("shiny"), c.getInt("price"),
                c.getLong("listedAt"), c.getLong("expiresAt"), ListingStatus.valueOf(c.getString("status")),
                a.allKeys.associateWith { a.getString(it) }, MarketCurrency.fromStored(c.getString("currency")),
            )
        }
    }
}
