/*
 * Plays auctions of Pokémon and held items between joined players and checks money, parties,
 * pending returns and the payloads the server pushes at each step. Auctions are created through
 * the create payloads, their end is pulled forward by rewriting the stored auction in
 * AuctionState, and host ticks then let the server settle them. Refused actions are checked by the
 * success flag and raw message of the last result. Config values a test changes are restored in
 * finally, and one test restarts the host on the same directory to check a bid auction survives.
 */
package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.AddPokemonBlacklistPayload
import com.braronix.cobblemarket.network.AdminBanPayload
import com.braronix.cobblemarket.network.AuctionDurationsPayload
import com.braronix.cobblemarket.network.AuctionEventPayload
import com.braronix.cobblemarket.network.AuctionListDataPayload
import com.braronix.cobblemarket.network.AuctionSettleSoundPayload
import com.braronix.cobblemarket.network.AuctionWarnSoundPayload
import com.braronix.cobblemarket.network.CreateItemAuctionPayload
import com.braronix.cobblemarket.network.CreatePokemonAuctionPayload
import com.braronix.cobblemarket.network.ForceCancelAuctionPayload
import com.braronix.cobblemarket.network.MarketNoticePayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PlaceBidPayload
import com.braronix.cobblemarket.network.RequestAuctionDurationsPayload
import com.braronix.cobblemarket.network.RequestAuctionListPayload
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import com.cobblemon.mod.common.Cobblemon
import java.nio.file.Path
import java.util.UUID
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AuctionTest {
    @TempDir lateinit var dir: Path
    private lateinit var host: StandInHost
    private lateinit var admin: ServerPlayer

    @BeforeEach
    fun start() {
        writeConfig(dir, "Dev")
        host = StandInHost(dir)
        host.start()
        admin = host.joinClient("Dev")
    }

    private fun last(p: ServerPlayer) = p.got<MarketResultPayload>().last().let { it.success to it.message.raw() }
    /**
     * Sums stack sizes over every inventory slot whose item id path matches.
     */
    private fun count(p: ServerPlayer, item: String) = p.inventory.items.filter { BuiltInRegistries.ITEM.getKey(it.item).path == item }.sumOf { it.count }
    /**
     * Lists the species paths of the player's Cobblemon party.
     */
    private fun party(p: ServerPlayer) = Cobblemon.storage.getParty(p).map { it.species.resourceIdentifier.path }
    private fun auctions() = AuctionState.get(host.server).activeAuctions

    /** [p] catches [species] and auctions it from [start] in steps of 100 for the first duration; the auction's id. */
    private fun auction(p: ServerPlayer, species: String, start: Int = 100, duration: Int = 0, step: Int = 100): UUID {
        // The species is caught into the party first; duration is an index into the offered
        // durations, so 1 picks 1440 minutes and 4 lies past the end of the four offered.
        host.send(p, CreatePokemonAuctionPayload(host.catchPokemon(p, species).uuid, start, step, duration, "PRIMARY"))
        // A refused creation returns the seller's earlier active auction if there is one,
        // otherwise a fixed UUID, so refusal tests need no null check.
        return auctions().lastOrNull { it.sellerUuid == p.uuid }?.id ?: UUID(0, 0)
    }

    /** Moves the end of auction [id] to [msFromNow] from now, as time passing would. */
    private fun endIn(id: UUID, msFromNow: Long = 0) {
        val state = AuctionState.get(host.server)
        // The copy keeps the same id, so adding it replaces the stored auction and the new endsAt
        // takes effect at the next settle check.
        state.addAuction(state.getAuction(id)!!.copy(endsAt = System.currentTimeMillis() + msFromNow))
    }

    @Test
    fun `alice auctions a Pokemon, bob bids, carol outbids him and wins it, an unsold one goes back and the admin force-cancels another`() {
        val (alice, bob, carol) = listOf("alice", "bob", "carol").map { host.join(it) }
        host.give(bob, "gold_ingot", 500)
        host.give(carol, "gold_ingot", 500)
        // After asking for the PRIMARY list, bob receives the auction events checked below.
        host.send(bob, RequestAuctionListPayload("PRIMARY"))
        val pika = auction(alice, "pikachu")
        // Auctioning the Pokémon takes it out of alice's party.
        assertTrue(party(alice).isEmpty())
        host.send(bob, PlaceBidPayload(pika, 100))
        host.send(carol, PlaceBidPayload(pika, 150))
        // The lowest next bid is the current 100 plus the step of 100, so 150 is refused and 200
        // is named.
        assertEquals(false to "cobblemarket.auction.bid_too_low[200 item.minecraft.gold_ingot]", last(carol))
        host.send(carol, PlaceBidPayload(pika, 200))
        // bob's 100 is refunded, so he is back at 500, while carol's 200 is held, leaving 300.
        assertEquals(500 to 300, count(bob, "gold_ingot") to count(carol, "gold_ingot"), "bob refunded, carol's bid held")
        // One update on creation with no bids, then one per accepted bid.
        assertEquals(listOf("update" to 0, "update" to 1, "update" to 2), bob.got<AuctionEventPayload>().map { it.event to it.entry!!.bidCount })
        endIn(pika)
        // Twenty ticks let the server settle the auction whose end now lies in the past.
        host.tick(20)
        assertEquals(listOf("pikachu"), party(carol))
        // 200 less a 5% fee of 10 leaves 190 for alice.
        assertEquals(190, count(alice, "gold_ingot"), "the price less the 5% fee")
        assertEquals(listOf(pika), alice.got<AuctionSettleSoundPayload>().map { it.auctionId })
        assertEquals("remove", bob.got<AuctionEventPayload>().last().event)

        val eevee = auction(alice, "eevee")
        endIn(eevee)
        host.tick(20)
        // With no bid the unsold eevee goes to alice's pending returns.
        assertEquals(listOf(eevee), MarketState.get(host.server).getPendingReturns(alice.uuid).map { it.id })

        val bulba = auction(alice, "bulbasaur")
        host.send(bob, PlaceBidPayload(bulba, 100))
        host.send(bob, ForceCancelAuctionPayload(bulba))
        // bob lacks the auction node, so his force-cancel leaves the auction in place.
        assertEquals(listOf(bulba), auctions().map { it.id }, "bob has no auction node")
        host.send(admin, ForceCancelAuctionPayload(bulba))
        assertTrue(auctions().isEmpty())
        // The force-cancel refunds bob's bid of 100, bringing him back to 500.
        assertEquals(500, count(bob, "gold_ingot"))
        // The cancelled Pokémon joins the returns after eevee, in that order.
        assertEquals(listOf(eevee, bulba), MarketState.get(host.server).getPendingReturns(alice.uuid).map { it.id })
        host.stop()
    }

    @Test
    fun `an auction of the held stack settles the same way, and the durations are the configured ones`() {
        val alice = host.join("alice")
        val bob = host.join("bob")
        host.give(alice, "diamond", 5)
        host.give(bob, "gold_ingot", 100)
        host.send(alice, RequestAuctionDurationsPayload())
        // The offered durations are in minutes, followed by the server's minimum step of 100.
        assertEquals(AuctionDurationsPayload(listOf(720, 1440, 2880, 4320), 100), alice.got<AuctionDurationsPayload>().single())
        // Auctions 4 of the 5 diamonds held, starting at 40 with a step of 100 and duration index
        // 1.
        host.send(alice, CreateItemAuctionPayload("minecraft:diamond", CompoundTag(), 4, 40, 100, 1, "PRIMARY"))
        assertEquals(1, count(alice, "diamond"))
        host.send(bob, RequestAuctionListPayload(""))
        val entry = bob.got<AuctionListDataPayload>().single().entries.single()
        // Index 1 is 1440 minutes, so the auction lasts 1440 × 60000 = 86400000 ms.
        assertEquals(listOf<Any?>("ITEM", 4, 1440 * 60_000L), listOf(entry.type, entry.count, entry.endsAt - entry.createdAt))
        host.send(bob, PlaceBidPayload(entry.id, 40))
        endIn(entry.id)
        host.tick(20)
        // bob gets the 4 diamonds and keeps 100 − 40 = 60 gold.
        assertEquals(4 to 60, count(bob, "diamond") to count(bob, "gold_ingot"))
        // 40 less the 5% fee of 2 leaves 38 for alice.
        assertEquals(38, count(alice, "gold_ingot"))
        // alice is told how many items sold, here 4.
        assertEquals(4, alice.got<MarketNoticePayload>().single().count)
        host.stop()
    }

    @Test
    fun `an auction is refused off the offered durations, under the server's step, past the seller's maximum, by the rules and bans of a listing, or with its part closed`() {
        val alice = host.join("alice")
        val bob = host.join("bob")
        auction(alice, "pikachu", duration = 4)
        assertEquals(false to "cobblemarket.auction.bad_duration", last(alice))
        auction(alice, "pikachu", step = 50)
        // A step of 50 is under the server's minimum of 100.
        assertEquals(false to "cobblemarket.auction.min_increment[100]", last(alice))
        auction(alice, "pikachu", start = 0)
        // A starting price of 0 is refused as a bad price.
        assertEquals(false to "cobblemarket.market.bad_price", last(alice))
        host.send(admin, AddPokemonBlacklistPayload("eevee"))
        auction(alice, "eevee")
        // Only the key's prefix is checked, because the message carries arguments.
        assertTrue(last(alice).second.startsWith("cobblemarket.blacklist.blocked"), last(alice).second)
        host.send(admin, AdminBanPayload("bob", "1d", "spam"))
        auction(bob, "pikachu")
        assertTrue(last(bob).second.startsWith("cobblemarket.ban.title"), last(bob).second)
        // With a cap of 1, the first pikachu auction goes through and the bulbasaur one is
        // refused.
        CobbleMarketConfig.maxAuctionsPerPlayer = 1
        CobbleMarketConfig.auctionItemEnabled = false
        try {
            auction(alice, "pikachu")
            auction(alice, "bulbasaur")
            assertEquals(false to "cobblemarket.auction.max_auctions[1]", last(alice))
            host.give(alice, "diamond")
            host.send(alice, CreateItemAuctionPayload("minecraft:diamond", CompoundTag(), 1, 100, 100, 0, "PRIMARY"))
            assertEquals(false to "cobblemarket.market.disabled", last(alice))
        } finally {
            CobbleMarketConfig.maxAuctionsPerPlayer = 3
            CobbleMarketConfig.auctionItemEnabled = true
        }
        // Of all the attempts in this test only one auction was created.
        assertEquals(1, auctions().size)
        host.stop()
    }

    @Test
    fun `a bid is refused to the seller and beyond what the bidder carries, a late bid moves the end, the last seconds knock, and an absent winner finds the goods in the returns after a restart`() {
        val alice = host.join("alice")
        var bob = host.join("bob")
        host.give(bob, "gold_ingot", 50)
        val pika = auction(alice, "pikachu", start = 100)
        host.send(alice, PlaceBidPayload(pika, 100))
        // The seller cannot bid on her own auction.
        assertEquals(false to "cobblemarket.market.own_listing", last(alice))
        host.send(bob, PlaceBidPayload(pika, 100))
        // bob carries only 50, short of the bid of 100.
        assertEquals(false to "cobblemarket.market.not_enough[100 item.minecraft.gold_ingot]", last(bob))
        host.give(bob, "gold_ingot", 50)
        endIn(pika, 5_000)
        // A bid placed with 5 s left moves the end.
        host.send(bob, PlaceBidPayload(pika, 100))
        val ends = AuctionState.get(host.server).getAuction(pika)!!.endsAt - System.currentTimeMillis()
        // The late bid puts the end 110 to 120 s from now.
        assertTrue(ends in 110_000..120_000, "the anti-snipe seconds from now: $ends")
        endIn(pika, 2_500)
        // With 2.5 s left, the ticks send bob one warning with a knock of 3.
        host.tick(20)
        assertEquals(listOf(pika to 3), bob.got<AuctionWarnSoundPayload>().map { it.auctionId to it.knock })

        host.stop()
        // A new host on the same directory reloads the saved state; bob is not rejoined, so he is
        // absent when the auction ends.
        host = StandInHost(dir)
        host.start()
        host.join("alice")
        val saved = AuctionState.get(host.server).getAuction(pika)!!
        // The reloaded auction keeps bob as bidder at a price of 100 and a level of 5.
        assertEquals(listOf<Any?>(bob.uuid, "bob", 5, 100), listOf(saved.currentBidderUuid, saved.currentBidderName, saved.level, saved.currentPrice))
        endIn(pika)
        host.tick(20)
        // With the winner offline, the Pokémon goes to bob's pending returns.
        assertEquals(listOf(pika), MarketState.get(host.server).getPendingReturns(bob.uuid).map { it.id })
        // Rejoining gives a new player object, so bob is a var.
        bob = host.join("bob")
        // Joining does not move the won Pokémon into bob's party; it stays in the returns.
        assertTrue(party(bob).isEmpty())
        host.stop()
    }
}
