/*
 * Fills the market and auction states with hand-built entries, then queries the price and
 * auction-count API. The entries cover expired listings, shiny ones, a second currency, other
 * species, ended auctions and item auctions, so each filter shows in the expected numbers.
 */
package com.braronix.cobblemarket.api

import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.market.AuctionListing
import com.braronix.cobblemarket.market.AuctionState
import com.braronix.cobblemarket.market.AuctionType
import com.braronix.cobblemarket.market.ListingStatus
import com.braronix.cobblemarket.market.MarketListing
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MarketQueryApiTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `prices and auction counts come from the live listings and auctions, per currency and shininess`() {
        writeConfig(dir, "Dev")
        val server = StandInHost(dir).start()
        val now = System.currentTimeMillis()
        val market = MarketState.get(server)
        // Every listing is active and sold by bob; only the fields a case needs are changed.
        fun list(species: String, price: Int, level: Int, shiny: Boolean = false, currency: MarketCurrency = MarketCurrency.PRIMARY,
                 expiresAt: Long = now + 60_000) =
            market.addListing(MarketListing(UUID.randomUUID(), playerId("bob"), "bob", CompoundTag(), species, level, shiny, price,
                now, expiresAt, ListingStatus.ACTIVE, emptyMap(), currency))
        list("cobblemon:pikachu", 100, 5)
        list("cobblemon:pikachu", 80, 20)
        list("cobblemon:pikachu", 80, 30)
        // Already expired, so its price of 10 must not become the lowest.
        list("cobblemon:pikachu", 10, 1, expiresAt = now - 1)
        list("cobblemon:pikachu", 500, 50, shiny = true)
        list("cobblemon:pikachu", 3, 7, currency = MarketCurrency.POINTS)
        list("cobblemon:eevee", 1, 1)
        val auctions = AuctionState.get(server)
        fun auction(species: String, shiny: Boolean, type: AuctionType = AuctionType.POKEMON, endsAt: Long = now + 60_000) =
            auctions.addAuction(AuctionListing(UUID.randomUUID(), type, playerId("bob"), "bob", species, shiny, endsAt))
        auction("cobblemon:pikachu", false)
        auction("cobblemon:pikachu", true)
        auction("cobblemon:pikachu", true)
        auction("cobblemon:pikachu", false, endsAt = now - 1)
        auction("cobblemon:pikachu", false, type = AuctionType.ITEM)

        // Mixed-case species ids must still match. The primary entry is price 80 over 3 live
        // listings with level 20, from the level-20 listing at that price. Points form their own
        // entry.
        val price = MarketQueryApi.price(server, "Cobblemon:Pikachu")
        assertEquals(listOf(MarketQueryApi.PriceEntry(MarketCurrency.PRIMARY, 80, 3, 20), MarketQueryApi.PriceEntry(MarketCurrency.POINTS, 3, 1, 7)),
            price.normal)
        // The shiny listing is reported apart from the normal ones, never mixed into them.
        assertEquals(500, price.entry(MarketCurrency.PRIMARY, shiny = true)?.lowestPrice)
        // A species with no listings gives an empty result, not an error.
        assertTrue(MarketQueryApi.price(server, "mew").isEmpty)
        // Counts are keyed by the bare lower-case name and hold 1 normal and 2 shiny live Pokémon
        // auctions. The ended and item auctions are left out, and a species with none is left out
        // of the map.
        assertEquals(mapOf("pikachu" to MarketQueryApi.AuctionCount(1, 2)),
            MarketQueryApi.auctionCounts(server, listOf("PIKACHU", "mew")))
    }
}
