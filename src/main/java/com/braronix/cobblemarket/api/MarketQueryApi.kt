/*
 * Builds read-only summaries of market listings and auctions for each species from MarketState and
 * AuctionState. Species names are matched after normalization: the text after the first colon,
 * lowercased. For example, "cobblemon:Pikachu" and "pikachu" give the same key. prices reads the
 * active listings once, grouping them by shiny flag and then currency, and keeps the lowest price
 * and a count for each group. Its result is keyed by the caller's original strings. auctionCounts
 * is keyed by normalized names instead.
 */
package com.braronix.cobblemarket.api

import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.market.AuctionState
import com.braronix.cobblemarket.market.AuctionType
import com.braronix.cobblemarket.market.MarketState
import net.minecraft.server.MinecraftServer

/**
 * 面向其它 Mod 的只读行情入口。
 *
 * - 寄售：按 **币种 + 是否闪光** 展示在售最低价（已过期挂单不计入）。
 * - 拍卖：仅统计进行中的宝可梦拍卖数量。
 */
object MarketQueryApi {
    /**
     * listingCount counts every unexpired listing in this currency for the species and shiny flag,
     * not only those at lowestPrice.
     */
    data class PriceEntry(
        val currency: MarketCurrency,
        val lowestPrice: Int,
        val listingCount: Int,
        /** 上述最低价挂单对应的等级（同币种同价时取先出现的一条）。 */
        val lowestLevel: Int,
    )

    data class SpeciesPrice(
        /** 该物种在售非闪最低价（按币种分项展示）。 */
        val normal: List<PriceEntry>,
        /** 该物种在售闪光最低价（按币种分项展示）。 */
        val shiny: List<PriceEntry>,
    ) {
        val isEmpty: Boolean get() = normal.isEmpty() && shiny.isEmpty()

        /**
         * Each list holds at most one entry per currency, so the first match is the only one.
         */
        fun entry(currency: MarketCurrency, shiny: Boolean): PriceEntry? =
            (if (shiny) this.shiny else normal).firstOrNull { it.currency == currency }
    }

    data class AuctionCount(
        val normalCount: Int,
        val shinyCount: Int,
    )

    /**
     * Shared result for species that have no unexpired listings.
     */
    private val EMPTY = SpeciesPrice(emptyList(), emptyList())

    /** 单物种查询（内部委托批量查询）。 */
    fun price(server: MinecraftServer, species: String): SpeciesPrice =
        prices(server, listOf(species))[species] ?: EMPTY

    /**
     * 批量查询物种最低市场价；一次扫描挂单。
     *
     * 按币种分别统计，跨币种不折算。
     */
    fun prices(server: MinecraftServer, species: Collection<String>): Map<String, SpeciesPrice> {
        if (species.isEmpty()) return emptyMap()
        // Requested strings that normalize to the same key, such as "Eevee" and "mod:eevee", share
        // one computed SpeciesPrice.
        val wanted = species.associateWith { normalizeSpecies(it) }
        val wantedKeys = wanted.values.toSet()
        val now = System.currentTimeMillis()
        val normalByKey = mutableMapOf<String, MutableMap<MarketCurrency, PriceEntry>>()
        val shinyByKey = mutableMapOf<String, MutableMap<MarketCurrency, PriceEntry>>()
        for (listing in MarketState.get(server).activeListings) {
            // Listings still in activeListings but at or past expiresAt are skipped.
            if (listing.expiresAt <= now) continue
            val key = normalizeSpecies(listing.speciesName)
            if (key !in wantedKeys) continue
            val bucket = (if (listing.isShiny) shinyByKey else normalByKey)
                .getOrPut(key) { mutableMapOf() }
            val existing = bucket[listing.currency]
            // Ties keep the existing entry, so the level comes from the first listing seen at that
            // price. For example, listings priced 500, 300 and 300 give lowestPrice 300 and
            // listingCount 3, with the level of the first 300 listing.
            bucket[listing.currency] = if (existing != null && listing.price >= existing.lowestPrice) {
                existing.copy(listingCount = existing.listingCount + 1)
            } else {
                PriceEntry(listing.currency, listing.price, (existing?.listingCount ?: 0) + 1, listing.level)
            }
        }
        // Entries are ordered by the currency's enum declaration order, giving a stable order
        // across calls.
        val byNormalized = wantedKeys.associateWith { key ->
            SpeciesPrice(
                normal = normalByKey[key]?.values?.sortedBy { it.currency.ordinal } ?: emptyList(),
                shiny = shinyByKey[key]?.values?.sortedBy { it.currency.ordinal } ?: emptyList(),
            )
        }
        // Maps results back to the caller's original strings.
        return wanted.mapValues { (_, normalized) -> byNormalized[normalized] ?: EMPTY }
    }

    /**
     * 批量统计进行中的宝可梦拍卖数量（仅统计 POKEMON 类型）。
     */
    fun auctionCounts(server: MinecraftServer, species: Collection<String>): Map<String, AuctionCount> {
        if (species.isEmpty()) return emptyMap()
        val wantedKeys = species.map { normalizeSpecies(it) }.toSet()
        val result = mutableMapOf<String, AuctionCount>()
        // Only POKEMON auctions are counted, each added to the shiny or the normal tally.
        for (auction in AuctionState.get(server).activeAuctions) {
            if (auction.type != AuctionType.POKEMON) continue
            val key = normalizeSpecies(auction.species)
            if (key !in wantedKeys) continue
            val existing = result[key] ?: AuctionCount(0, 0)
            result[key] = if (auction.shiny) {
                existing.copy(shinyCount = existing.shinyCount + 1)
            } else {
                existing.copy(normalCount = existing.normalCount + 1)
            }
        }
        // Keys are normalized names, not the caller's strings. A species with no matching auction
        // is absent rather than given zero counts.
        return result
    }

    /**
     * A name without a colon is only lowercased.
     */
    private fun normalizeSpecies(raw: String): String =
        raw.substringAfter(':').lowercase()
}
