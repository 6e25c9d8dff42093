/*
 * Checks the admin player overview and the ID card built from saved states. The first host writes
 * a ban to disk and records a market listing, an auction, a buy order, an overdue loan with a
 * purple card, and points for bob while he is offline. Bob then joins briefly with 5 gold and
 * leaves, which leaves an inventory snapshot. A second host reads it all back. A player without
 * the node gets no overview. The owner gets a row for each player the server has seen, online or
 * not, and the ID card row leaves out peek marks.
 */
package com.braronix.cobblemarket.overview

import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.PointsState
import com.braronix.cobblemarket.finance.FinanceState
import com.braronix.cobblemarket.finance.LoanRecord
import com.braronix.cobblemarket.finance.LoanStatus
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.market.AuctionListing
import com.braronix.cobblemarket.market.AuctionState
import com.braronix.cobblemarket.market.AuctionType
import com.braronix.cobblemarket.market.BuyOrder
import com.braronix.cobblemarket.market.BuyOrderState
import com.braronix.cobblemarket.market.BuyOrderType
import com.braronix.cobblemarket.market.ListingStatus
import com.braronix.cobblemarket.market.MarketListing
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.network.IdCardDataPayload
import com.braronix.cobblemarket.network.PlayerOverviewPayload
import com.braronix.cobblemarket.network.RequestIdCardDataPayload
import com.braronix.cobblemarket.network.RequestPlayerOverviewPayload
import com.braronix.cobblemarket.peek.PeekMarkState
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtIo
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PlayerOverviewTest {
    @TempDir lateinit var dir: Path

    /**
     * One day in milliseconds, as the loan code defines it. It sets ban, listing and loan times.
     */
    private val day = LoanRecord.DAY_MS

    /** A ban on [name] as the ban list keeps it on disk (the ban commands are not in the build yet). */
    private fun writeBan(name: String, until: Long) {
        val ban = CompoundTag().apply {
            // The ban expires one day after the test starts, and the overview must report that
            // time as banUntil.
            putString("name", name); putString("by", "Dev"); putLong("at", 0L); putLong("expires", until); putString("reason", "spam")
        }
        Files.createDirectories(dir.resolve("world/data"))
        NbtIo.writeCompressed(CompoundTag().apply { put("data", CompoundTag().apply { put(playerId(name).toString(), ban) }) },
            dir.resolve("world/data/cobblemarket_bans.dat"))
    }

    @Test
    fun `the overview shows every known player, online and offline, as the saved states hold them, and the ID card without marks`() {
        writeConfig(dir, "Dev")
        val now = System.currentTimeMillis()
        writeBan("bob", now + day)
        var host = StandInHost(dir)
        val server = host.start()
        val bob = playerId("bob")
        // The states are given playerId("bob") before bob ever joins, so his row can only come
        // from the saved data.
        MarketState.get(server).addListing(MarketListing(UUID.randomUUID(), bob, "bob", CompoundTag(), "cobblemon:pikachu", 10,
            false, 100, now, now + day, ListingStatus.ACTIVE, emptyMap(), MarketCurrency.PRIMARY))
        AuctionState.get(server).addAuction(AuctionListing(UUID.randomUUID(), AuctionType.POKEMON, bob, "bob", "cobblemon:eevee", true, now + day))
        BuyOrderState.get(server).addOrder(BuyOrder(UUID.randomUUID(), BuyOrderType.ITEM, bob, "bob", 3, now + day, MarketCurrency.POINTS))
        // The loan of 1000 at 0.01 was taken two days and a minute ago and is overdue. The test
        // expects 20 in interest, which is 1000 × 0.01 × 2 days.
        FinanceState.get(server).addLoan(LoanRecord(1L, bob, 1000L, 0.01, now - 2 * day - 60_000, LoanStatus.OVERDUE))
        FinanceState.get(server).grantCard(bob, black = false)
        PointsState.get(server).addBalance(bob, 7L)
        val dev = host.join("Dev")
        // Dev puts a mark with reason "self" on himself. It must show in the overview row but not
        // on the ID card.
        PeekMarkState.get(server).set(playerId("Dev"), dev, "self")
        val bobOnline = host.join("bob")
        // The 5 gold is added while bob is online, so the snapshot taken when he leaves holds it.
        bobOnline.inventory.add(ItemStack(Items.GOLD_INGOT, 5))
        host.leave(bobOnline)
        host.stop()

        // Restarting makes the overview read every state from disk instead of from memory.
        host = StandInHost(dir)
        host.start()
        val owner = host.join("Dev")
        val alice = host.join("alice")
        host.send(alice, RequestPlayerOverviewPayload())
        assertTrue(alice.got<PlayerOverviewPayload>().isEmpty(), "no overview without the node")

        host.send(owner, RequestPlayerOverviewPayload())
        val rows = owner.got<PlayerOverviewPayload>().single().rows.associateBy { it.name }
        assertEquals(setOf("Dev", "alice", "bob"), rows.keys)
        val b = rows.getValue("bob")
        // Bob is offline, so his gold balance of 5 comes from the snapshot.
        assertEquals(listOf(false, true, 5L), listOf(b.online, b.fromSnapshot, b.balance))
        // The pikachu listing counts as a Pokémon listing, leaving item listings at 0.
        assertEquals(listOf(1, 0, 1, 1), listOf(b.pokemonListings, b.itemListings, b.activeAuctions, b.openBuyOrders))
        assertEquals(listOf(1000L, 20L, 7L), listOf(b.debt, b.debtInterest, b.pointsBalance))
        // grantCard with black = false gives the purple card and not the black one.
        assertEquals(listOf(true, true, true, false), listOf(b.overdue, b.purpleCard, b.banned, b.blackCard))
        assertEquals(now + day, b.banUntil)
        assertEquals("self", rows.getValue("Dev").marks.single().reason)
        assertTrue(rows.getValue("alice").online)

        host.send(owner, RequestIdCardDataPayload())
        val card = owner.got<IdCardDataPayload>().single().row!!
        // The ID card is the requester's own row, and the "self" mark is left off it.
        assertEquals(listOf("Dev", 0), listOf(card.name, card.marks.size))
        host.stop()
    }
}
