/*
 * Asks the server for previews of an auction and a buy order written straight into their saved
 * states, and checks the answers against the values stored. Alice's caught eevee goes into an
 * auction that bob has bid on, and bob opens an item buy order. Bob and carol then request the
 * previews, and alice asks for an id that matches nothing. The states are filled before any
 * request, so each preview can only come from what the states hold.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.market.AuctionListing
import com.braronix.cobblemarket.market.AuctionState
import com.braronix.cobblemarket.market.AuctionType
import com.braronix.cobblemarket.market.BuyOrder
import com.braronix.cobblemarket.market.BuyOrderState
import com.braronix.cobblemarket.market.BuyOrderType
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import java.util.UUID
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ObjectPreviewTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `an auction and a buy order held in the states answer their previews, and an unknown id answers nothing`() {
        writeConfig(dir, "Dev")
        val host = StandInHost(dir)
        val server = host.start()
        host.joinClient("Dev")
        val (alice, bob, carol) = listOf("alice", "bob", "carol").map { host.join(it) }
        val eevee = host.catchPokemon(alice, "eevee", 20)
        // The expiry is one day from now, so neither entry has lapsed while the requests run.
        val day = 86_400_000L + System.currentTimeMillis()
        val auctionId = UUID.randomUUID()
        // The auction starts at 100 and has risen to 150 after a single bid from bob. The preview
        // further down should give a bid count of 1 and a listing price of 150, the current price
        // rather than the starting one.
        AuctionState.get(server).addAuction(AuctionListing(auctionId, AuctionType.POKEMON, alice.uuid, "alice", "eevee", false, day,
            pokemonNbt = eevee.saveToNBT(server.registryAccess()), startingPrice = 100, currentPrice = 150, bids = listOf(bob.uuid), currentBidderName = "bob"))
        val orderId = UUID.randomUUID()
        BuyOrderState.get(server).addOrder(BuyOrder(orderId, BuyOrderType.ITEM, bob.uuid, "bob", 5, day, MarketCurrency.PRIMARY,
            itemId = "minecraft:diamond", totalCount = 8))

        // The kind string picks which state is searched, and the id is sent as text.
        host.send(bob, RequestObjectPreviewPayload("auction", auctionId.toString()))
        val auction = bob.got<ObjectPreviewPayload>().single()
        // The listing was stored with the bare name "eevee", but the preview answers with the
        // namespaced species id.
        assertEquals("cobblemon:eevee" to true, auction.speciesId to auction.isPokemon)
        // The level 20 was set when the eevee was caught. The price 150 is the current price, not
        // the starting price of 100.
        assertEquals(20 to 150, auction.listing!!.level to auction.listing!!.price)
        assertEquals(listOf(100, 150, 1), auction.auction!!.let { listOf(it.startingPrice, it.currentPrice, it.bidCount) })

        host.send(carol, RequestObjectPreviewPayload("buyorder", orderId.toString()))
        val order = carol.got<ObjectPreviewPayload>().single()
        // A buy order for items gives no Pokémon flag and reports the item id with its total count
        // of 8.
        assertEquals(Triple(false, "minecraft:diamond", 8), Triple(order.isPokemon, order.itemId, order.count))

        // A random id matches no auction, so alice receives no preview payload at all rather than
        // an empty one.
        host.send(alice, RequestObjectPreviewPayload("auction", UUID.randomUUID().toString()))
        assertTrue(alice.got<ObjectPreviewPayload>().isEmpty())
        host.stop()
    }
}
